package com.dratara.ontocheck.csdv;

/**
 * The status of a CSDV validation job, as CSDV returns it in JSON: the job's key, the status URL
 * to poll and delete, the data URL, and whether the job is complete.
 */
public class ValidationStatus {

    private static final String HTTP = "http://";

    private String key;
    private String status;
    private String data;
    private Boolean complete;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(final String data) {
        this.data = data;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(final Boolean complete) {
        this.complete = complete;
    }

    /**
     * @return true only when CSDV has reported the job complete
     */
    public boolean isComplete() {
        return Boolean.TRUE.equals(complete);
    }

    /**
     * Rewrites a leading {@code http://} of the status and data URLs to {@code https://}.
     */
    public void upgradeHttps() {
        status = upgrade(status);
        data = upgrade(data);
    }

    private static String upgrade(final String url) {
        return url != null && url.startsWith(HTTP) ? "https://" + url.substring(HTTP.length()) : url;
    }
}
