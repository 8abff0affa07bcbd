/*
 * Receives the content URI of the zipped log directory, delivered on the main thread.
 */
package it.norbero.callforwarding_sdk.logger;

import android.net.Uri;

public interface LogCallBack {

    void onLogZipFileGot(Uri uri);

}
