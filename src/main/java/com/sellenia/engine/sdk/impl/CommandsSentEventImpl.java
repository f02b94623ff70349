/*
 * Wraps a commands-sent message as a device event and keeps its success flag as the raw string
 * from the message.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.CommandsSentEvent;
import com.sellenia.engine.sdk.event.IEngineEventListener;

class CommandsSentEventImpl extends DeviceEventImpl implements CommandsSentEvent {

    CommandsSentEventImpl(EMsg msg) throws EException {
        super(msg);
        mSuccess = msg.get("success", null);
    }

    /**
     * True only for the exact, case-sensitive value "TRUE"; a missing field or "true" gives false.
     */
    public boolean getSuccess() {
        return "TRUE".equals(mSuccess);
    }

    protected void callListener(IEngineEventListener l) {
        l.newEvent(this, getDevice(), null);
        l.newCommandsSentEvent(this, getDevice());
    }

    public String toString() {
        return super.toString()+ "[success="+mSuccess+"]";
    }

    private final String mSuccess;
}
