/*
 * Represents a device entering or leaving a site as an engine event. It holds the access point
 * MAC, tag IP, site id and name, and model id. Site id and model id are read without a default,
 * while the string fields default to null. No location estimate is built, so listeners receive
 * null in its place.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.event.SiteEvent;

class SiteEventImpl extends EngineEventImpl implements SiteEvent {

    private final Device mDevice;
    private final String mApMac;
    private final String mTagIp;
    private final int mSiteId;
    private final String mSiteName;
    private final long mModelId;

    SiteEventImpl(EMsg msg) throws EException {
        super(msg);
        mDevice = new Device(msg);
        mApMac = msg.get("apmac", null);
        mTagIp = msg.get("tagip", null);
        mSiteId = msg.getInt("pressiteid");
        mSiteName = msg.get("pressitename", null);
        mModelId = msg.getLong("presmodelid");
    }

    @Override
    public String getApMac() {
        return mApMac;
    }

    @Override
    public long getModelId() {
        return mModelId;
    }

    @Override
    public int getSiteId() {
        return mSiteId;
    }

    @Override
    public String getSiteName() {
        return mSiteName;
    }

    @Override
    public String getTagIp() {
        return mTagIp;
    }

    @Override
    protected void callListener(IEngineEventListener listener) {
        // newEvent always comes before the specific site callback.
        listener.newEvent(this, mDevice, null);
        // Only SITEENTERED counts as entry; every other event type routed here calls the exit
        // callback.
        if ("SITEENTERED".equals(getEventType())) {
            listener.newSiteEnteredEvent(this, mDevice);
        } else {
            listener.newSiteExitedEvent(this, mDevice);
        }
    }

    @Override
    public String toString() {
        return super.toString()
                + " [apmac=" + mApMac
                + " tagip=" + mTagIp
                + " siteid=" + mSiteId
                + " sitename=" + mSiteName
                + " modelid=" + mModelId
                + "]";
    }

}
