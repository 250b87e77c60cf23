/*
 * One eagerly built instance holds the SDK's runtime values: each setter stores its argument
 * unchecked, and each getter returns the last stored value. Strings start as "" and status as "0",
 * so reads made before anything is set never see null unless a setter stored one.
 */
package com.velrorex.oversea.sdk.config;

/**
 * Values of the running SDK: the game secret given to registerSDK, and what the init reply
 * sets (client id, versions, cdn, status, notice, maintenance time).
 */
public class SdkConfig {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * one object.
     */
    private static final SdkConfig instance = new SdkConfig();

    private String secret = "";
    private String client_id = "";
    /**
     * Stays "0" until setStatus is called.
     */
    private String status = "0";
    private String version = "";
    private String versionNum = "";
    private String cdn = "";
    private String resourceVersion = "";
    private String noticeUrl = "";
    /**
     * Is 0 until setMaintainTime is called.
     */
    private long maintainTime;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return instance;
    }

    /**
     * A constant, not a field; no setter changes it.
     */
    public String getSdk_version() {
        return "1.0.0";
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(String versionNum) {
        this.versionNum = versionNum;
    }

    public String getCdn() {
        return cdn;
    }

    public void setCdn(String cdn) {
        this.cdn = cdn;
    }

    public String getResourceVersion() {
        return resourceVersion;
    }

    public void setResourceVersion(String resourceVersion) {
        this.resourceVersion = resourceVersion;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        this.noticeUrl = noticeUrl;
    }

    public long getMaintainTime() {
        return maintainTime;
    }

    public void setMaintainTime(long maintainTime) {
        this.maintainTime = maintainTime;
    }
}
