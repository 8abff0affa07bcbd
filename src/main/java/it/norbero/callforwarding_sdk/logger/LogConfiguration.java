/*
 * Holds the logger options: output type, log directory name, file saving time and count limits,
 * encryption with a public key resource, and a deep-log switch. Values are stored as given, with
 * no validation, and there are no setters, so they are fixed once constructed;
 * LogConfigurationBuilder supplies the defaults.
 */
package it.norbero.callforwarding_sdk.logger;

public final class LogConfiguration {

    /**
     * 60 * 60 = 3600, the default passed through to the file helper as the minimum file saving
     * time.
     */
    public static final int DEFAULT_MIN_FILE_SAVING_TIME = 60 * 60;
    public static final String DEFAULT_FILE_DIR_NAME = "alog";
    public static final int DEFAULT_MAX_FILE_COUNT = 2;
    private OutputType outputType;
    private String fileDirName;
    private int minFileSavingTime;
    private int maxFileCount;
    private boolean encryptionEnabled;
    /**
     * Resource id of the public key used when encryption is enabled; the builder defaults it to
     * -1.
     */
    private int publicKeyResId;
    private boolean deepLogEnabled;

    public enum OutputType {
        /**
         * STANDARD hands entries to the standard helper; FILE keeps them in memory and in files
         * and also collects logcat output.
         */
        STANDARD, FILE
    }

    public LogConfiguration(
            OutputType outputType,
            String fileDirName,
            int minFileSavingTime,
            int maxFileCount,
            boolean encryptionEnabled,
            int publicKeyResId,
            boolean deepLogEnabled) {

        this.outputType = outputType;
        this.fileDirName = fileDirName;
        this.minFileSavingTime = minFileSavingTime;
        this.maxFileCount = maxFileCount;
        this.encryptionEnabled = encryptionEnabled;
        this.publicKeyResId = publicKeyResId;
        this.deepLogEnabled = deepLogEnabled;
    }

    public OutputType getOutputType() {
        return outputType;
    }

    public String getFileDirName() {
        return fileDirName;
    }

    public int getMinFileSavingTime() {
        return minFileSavingTime;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public int getPublicKeyResId() {
        return publicKeyResId;
    }

    public boolean isDeepLogEnabled() {
        return deepLogEnabled;
    }
}
