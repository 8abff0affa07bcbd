/*
 * Fetches a sharing token for a service from UCFCloudManager and shows it as a QR code. onCreate
 * reads the service and the current sharing-user count and states how many slots remain. onResume
 * posts generateAndShowQRCode, so a new token is requested each time the screen comes back. On rc
 * 0 the token is wrapped by UCFQRCode together with the device type and drawn by showQRCode;
 * otherwise an error dialog is shown.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class ServiceSharingToken extends UCFGenericActivity
{
	private UCFService service;
	private int sharingUsersSize;
	private String sharingQRCode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_sharing_token);

		Bundle bundle = getIntent().getExtras();

		// Stays zero when no extras arrive, which shows three free slots in the title.
		this.sharingUsersSize = 0;

		if (bundle != null)
		{
			this.service = UCFServiceManager.getInstance().getServiceById(bundle.getString("service_id"));
			// The title shows 3 minus this count; with one existing user it shows "2".
			this.sharingUsersSize = bundle.getInt("sharing_users_size");
		}

		((TextView) findViewById(R.id.content)).setText(String.format(getString(R.string.settings_service_sharing_token_title), String.valueOf(3 - this.sharingUsersSize)));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Posting lets onResume return before the cloud request starts.
		new Handler(Looper.getMainLooper()).postDelayed(() -> { generateAndShowQRCode(); }, 1);
	}

	private void generateAndShowQRCode()
	{
		UCFProgressDialog.getInstance().show(this);

		UCFCloudManager.getInstance(this).getServiceSharingToken(this.service.getId(), new ICloudManagerListener()
		{
			@Override
			public void onGetServiceSharingTokenResult(int rc, String token)
			{
				UCFProgressDialog.getInstance().dismiss();

				if (rc == 0)
				{
					// The encoded content depends on the device type as well as the token, and is
					// stored for showQRCode to read.
					sharingQRCode = UCFQRCode.createServiceSharingQRCode(service.getDevice().getDeviceType(), token);
					showQRCode();
				}
				else
					displayError(R.string.wizard_error_server_not_reachable);
			}
		});
	}

	private void showQRCode()
	{
		QRCodeWriter writer = new QRCodeWriter();
		ImageView imageView = findViewById(R.id.image_sharing_token);

		try
		{
			// The encode targets 512 by 512, the same size as the bitmap and the loops below.
			BitMatrix matrix = writer.encode(this.sharingQRCode, BarcodeFormat.QR_CODE, 512, 512);
			// RGB_565 has no alpha channel, which is enough for pure black and white.
			Bitmap bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);

			for (int x = 0; x < 512; x++)
			{
				for (int y = 0; y < 512; y++)
				{
					// Each set module is drawn as a black pixel and each clear one as a white
					// pixel.
					if (matrix.get(x, y))
						bmp.setPixel(x, y, Color.BLACK);
					else
						bmp.setPixel(x, y, Color.WHITE);
				}
			}

			imageView.setImageBitmap(bmp);
		}
		catch (WriterException e) { }
	}

	private void displayError(int resId)
	{
		new AlertDialog.Builder(this)
				.setMessage(resId)
				.setTitle(getString(R.string.error))
				.setPositiveButton(R.string.button_ok, null)
				.create()
				.show();
	}
}
