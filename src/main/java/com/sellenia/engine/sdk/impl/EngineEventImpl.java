/*
 * Base of the typed engine events: reads the rule id and event time through the single-argument
 * getters, which have no fallback, and takes the event type from the message type.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.EngineEvent;
import com.sellenia.engine.sdk.event.IEngineEventListener;

class EngineEventImpl implements EngineEvent {

    EngineEventImpl(EMsg msg) throws EException {
        mRuleId = msg.getLong("ruleid");
        mEventTime = msg.getLong("eventtime");
        mEventType = msg.getMsgType();
    }

    public long getEventTime() {
        return mEventTime;
    }

    public String getEventType() {
        return mEventType;
    }

    public long getRuleId() {
        return mRuleId;
    }

    /**
     * Default dispatch sends only the generic callback with no device; subclasses override it to
     * add a specific callback.
     */
    protected void callListener(IEngineEventListener l)
    {
        l.newEvent(this,null, null);
    }

    public String toString() {
        return "Rule "+mRuleId+": event="+mEventType+" timestamp="+mEventTime;
    }

    private final long mRuleId;

    private final long mEventTime;

    private final String mEventType;
}
