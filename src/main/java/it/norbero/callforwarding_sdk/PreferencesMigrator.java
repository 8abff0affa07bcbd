package it.norbero.callforwarding_sdk;

import android.content.Context;

/**
 * Migration of settings stored by earlier versions. This app has no earlier settings to convert:
 * every migration is a no-op and no echo migration is ever needed.
 */
public class PreferencesMigrator {

    private Context mContext;

    public PreferencesMigrator(Context context) {
        mContext = context;
    }

    public void migrateRemoteProvisioningUriIfNeeded() {
    }

    public void migrateSharingServerUrlIfNeeded() {
    }

    public boolean isEchoMigratioNeeded() {
        return false;
    }

    public void doEchoMigration() {
    }
}
