package com.sellenia.engine.sdk.event;

/**
 * A device entered or left a site.
 */
public interface SiteEvent extends EngineEvent {

    /** Get MAC of the access point. */
    public String getApMac();

    /** Get model id of the site. */
    public long getModelId();

    /** Get site id. */
    public int getSiteId();

    /** Get site name. */
    public String getSiteName();

    /** Get IP address of the tag. */
    public String getTagIp();
}
