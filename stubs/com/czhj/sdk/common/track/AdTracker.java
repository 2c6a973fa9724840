// Stands in for com.czhj.sdk.common.track.AdTracker of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common.track;

/** One tracking URL to call for an event of a load (request_id), with how many times a failed call may be retried. */
public class AdTracker {

    public enum MessageType {
        TOBID_TRACKING_URL
    }

    private final MessageType messageType;
    private final String url;
    private final String event;
    private final String request_id;
    private final long timestamp;
    private String extInfo;
    private int retryNum;

    public AdTracker(MessageType messageType, String url, String event, String request_id) {
        this.messageType = messageType;
        this.url = url;
        this.event = event;
        this.request_id = request_id;
        this.timestamp = System.currentTimeMillis();
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getUrl() {
        return url;
    }

    public String getEvent() {
        return event;
    }

    public String getRequest_id() {
        return request_id;
    }

    /** When the tracker was made; retries stop once TrackManager's retry expiry has passed since then. */
    public long getTimestamp() {
        return timestamp;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public int getRetryNum() {
        return retryNum;
    }

    public void setRetryNum(int retryNum) {
        this.retryNum = retryNum;
    }
}
