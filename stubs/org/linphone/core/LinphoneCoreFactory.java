// Stand-in for the SIP engine: the entry point that creates cores, configs, addresses and credentials.
package org.linphone.core;

import org.linphone.mediastream.MediastreamerAndroidContext;

public class LinphoneCoreFactory {

    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    private boolean debugEnabled;
    private String debugTag = "Linphone";
    private LinphoneLogHandler logHandler;

    private LinphoneCoreFactory() {
    }

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    /**
     * A core whose settings are factoryConfig overlaid by userConfig (written back to userConfig).
     * listener gets GlobalOn on the first iterate(). context (an android Context) becomes
     * MediastreamerAndroidContext's context.
     */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig,
                                           String factoryConfig, Object userdata, Object context)
            throws LinphoneCoreException {
        MediastreamerAndroidContext.setContext(context);
        return new LinphoneCore(listener, new LpConfig(userConfig, factoryConfig));
    }

    public LpConfig createLpConfig(String path) {
        return new LpConfig(path, null);
    }

    public LpConfig createLpConfigFromString(String text) {
        return LpConfig.fromString(text);
    }

    /** Parses e.g. sip:user@domain or "Name" <sip:user@domain>; a text without domain is refused. */
    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        LinphoneAddress parsed = LinphoneAddress.parse(address);
        if (parsed == null) throw new LinphoneCoreException("Cannot parse address " + address);
        return parsed;
    }

    /** realm and domain may be null (= any). */
    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm,
                                           String domain) {
        return new LinphoneAuthInfo(username, password, realm, domain);
    }

    /** With debug on, cores log their state changes to the log handler under tag. */
    public void setDebugMode(boolean enable, String tag) {
        debugEnabled = enable;
        debugTag = tag;
    }

    public void setLogHandler(LinphoneLogHandler handler) {
        logHandler = handler;
    }

    /** No log file is kept by this engine. */
    public void enableLogCollection(boolean enable) {
    }

    /**
     * The path is ignored here, whereas liblinphone's setLogCollectionPath sets the directory its
     * collected log files are written to.
     */
    public void setLogCollectionPath(String path) {
    }

    void log(int level, String message) {
        if (debugEnabled && logHandler != null) {
            logHandler.log("liblinphone", level, debugTag, message, null);
        }
    }
}
