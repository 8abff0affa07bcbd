/*
 * Screen base that launches UCFQRCodeScannerActivity for a result. On success it stores the string
 * from the SCAN_RESULT extra and calls onQRCodeScanned, which subclasses override.
 */
package it.norbero.callforwarding_sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import it.norbero.callforwarding_sdk.logger.Log;

public class UCFQRCodeScanActivity extends UCFGenericActivity {

    protected String scannedQRCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void scanQRCode(){
        Intent QRCodeScannerIntent = new Intent (this, UCFQRCodeScannerActivity.class);
        startActivityForResult(QRCodeScannerIntent, 600);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Request 600 carries the scan. The callback is posted 100 ms later on a Handler bound to
        // this thread instead of running inside onActivityResult.
        if (requestCode == 600) {
            if (resultCode == RESULT_OK) {
                scannedQRCode = data.getStringExtra("SCAN_RESULT");
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    Log.d("Calling onQRCodeScanned");
                    onQRCodeScanned();
                }, 100);
            }
        } else if(resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    protected void onQRCodeScanned(){}
}
