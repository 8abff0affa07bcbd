/*
 * Shows the date and time of one missed call and, when the call carries a Base64 snapshot, the
 * decoded image. The call is looked up by the id passed under BUNDLE_MISSED_CALL_ID, which is how
 * MissedCalls opens this screen.
 */
package it.norbero.callforwarding_app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

public class MissedCall extends UCFGenericActivity implements ISipMessageReceivedListener
{
    private String missedCallId;

    private ImageView imgMissedCallSnapshot;
    private TextView tvContent;

    public static final String BUNDLE_MISSED_CALL_ID="missed_call_id";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missed_call);

        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            missedCallId = extras.getString(BUNDLE_MISSED_CALL_ID);
        }

        // When no missed call matches the id, the method returns before any view is filled, so the
        // screen shows only its bare layout.
        UCFMissedCall missedCall = UCFServiceManager.getInstance().getMissedCall(missedCallId);
        if(missedCall==null)
            return;

        tvContent = findViewById(R.id.content);
        tvContent.setText(missedCall.getMediumLocalDateTimeString());

        // The layout has separate landscape and portrait image views; the landscape one is used
        // when Compatibility.isDeviceMax() is true.
        imgMissedCallSnapshot = findViewById(Compatibility.isDeviceMax()?R.id.img_missed_call_snapshot_landscape:R.id.img_missed_call_snapshot_portrait);
        String snapshot64= missedCall.getBase64Snapshot();
        if(snapshot64 != null && !snapshot64.isEmpty()) {
            byte[] decodedString = Base64.decode(snapshot64, Base64.NO_WRAP);
            // If the decoded bytes are not an image, BitmapFactory returns null, which leaves the
            // view without a bitmap.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imgMissedCallSnapshot.setImageBitmap(decodedByte);
        }
    }



}
