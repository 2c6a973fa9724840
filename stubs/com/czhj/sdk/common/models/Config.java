// Stands in for com.czhj.sdk.common.models.Config of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common.models;

/** The library-wide settings the SDK's config hands down (SdkConfigManager.applyConfig). */
public class Config {

    private static final Config sInstance = new Config();

    private boolean debug;
    private boolean disableBootMark;
    private boolean oaidApiDisabled;
    private int disableUpOaid;
    private String logUrl;
    private int sendLogInterval;
    private int maxSendLogRecords;
    private boolean logEncrypted;

    public static Config sharedInstance() {
        return sInstance;
    }

    public synchronized void update(boolean debug, boolean disableBootMark, boolean oaidApiDisabled, int disableUpOaid,
                                    String logUrl, int sendLogInterval, int maxSendLogRecords, boolean logEncrypted) {
        this.debug = debug;
        this.disableBootMark = disableBootMark;
        this.oaidApiDisabled = oaidApiDisabled;
        this.disableUpOaid = disableUpOaid;
        this.logUrl = logUrl;
        this.sendLogInterval = sendLogInterval;
        this.maxSendLogRecords = maxSendLogRecords;
        this.logEncrypted = logEncrypted;
    }
}
