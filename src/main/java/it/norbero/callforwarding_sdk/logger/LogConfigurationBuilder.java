/*
 * Fluent builder for LogConfiguration: start from newBuilder(), override any option, then call
 * build(). Each setter returns the same builder instance, and build() copies the current values
 * into a new configuration, so one builder can produce several configurations.
 */
package it.norbero.callforwarding_sdk.logger;

public class LogConfigurationBuilder {
    private LogConfiguration.OutputType outputType;
    private String fileDirName;
    private int minFileSavingTime;
    private int maxFileCount;
    private boolean encryptionEnabled;
    private int publicKeyResId;
    private boolean deepLogEnabled;

    /**
     * Defaults are STANDARD output, the "alog" directory, a saving time of 3600, two files,
     * encryption off, key resource -1 and deep logging off.
     */
    private LogConfigurationBuilder() {
        this.outputType = LogConfiguration.OutputType.STANDARD;
        this.fileDirName = LogConfiguration.DEFAULT_FILE_DIR_NAME;
        this.minFileSavingTime = LogConfiguration.DEFAULT_MIN_FILE_SAVING_TIME;
        this.maxFileCount = LogConfiguration.DEFAULT_MAX_FILE_COUNT;
        this.encryptionEnabled = false;
        this.publicKeyResId = -1;
        this.deepLogEnabled = false;
    }

    /**
     * The constructor is private, so this is the only way to get a builder.
     */
    public static LogConfigurationBuilder newBuilder() {
        return new LogConfigurationBuilder();
    }

    public LogConfigurationBuilder outputType(LogConfiguration.OutputType outputType) {
        this.outputType = outputType;
        return this;
    }

    public LogConfigurationBuilder fileDirName(String fileDirName) {
        this.fileDirName = fileDirName;
        return this;
    }

    public LogConfigurationBuilder minFileSavingTime(int minFileSavingTime) {
        this.minFileSavingTime = minFileSavingTime;
        return this;
    }

    public LogConfigurationBuilder maxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
        return this;
    }

    public LogConfigurationBuilder encryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
        return this;
    }

    public LogConfigurationBuilder publicKeyResId(int publicKeyResId) {
        this.publicKeyResId = publicKeyResId;
        return this;
    }

    public LogConfigurationBuilder deepLogEnabled(boolean deepLogEnabled) {
        this.deepLogEnabled = deepLogEnabled;
        return this;
    }

    /**
     * Later setter calls do not change configurations already built, because the values are copied
     * here.
     */
    public LogConfiguration build() {
        return new LogConfiguration(outputType, fileDirName, minFileSavingTime, maxFileCount, encryptionEnabled, publicKeyResId, deepLogEnabled);
    }

}
