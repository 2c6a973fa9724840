/*
 * Immutable error value that adapters pass to the connector's load and show failure callbacks.
 */
package com.velrilio.sdk.base;

/**
 * 渠道 adapter 返回的错误：聚合错误码、渠道自身的错误码和描述
 */
public class WMAdapterError {
    private final int errorCode;
    private final String externalErrorCode;
    private final String message;

    public WMAdapterError(int errorCode, String message) {
        // The two-argument form stores an empty string as the channel's own code.
        this(errorCode, "", message);
    }

    public WMAdapterError(int errorCode, String externalErrorCode, String message) {
        this.errorCode = errorCode;
        this.externalErrorCode = externalErrorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getExternalErrorCode() {
        return externalErrorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Example: new WMAdapterError(1, "x", "timeout") prints {errorCode=1,
        // externalErrorCode='x', message='timeout'}.
        return "{" +
                "errorCode=" + errorCode +
                ", externalErrorCode='" + externalErrorCode + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
