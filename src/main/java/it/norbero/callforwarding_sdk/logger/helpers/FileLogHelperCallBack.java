/*
 * Receives the path of a newly created zip archive of the log directory.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

public interface FileLogHelperCallBack {
    public void onLogDirZipped(String fileName);
}
