/*
 * Turns an active-model change message into an engine event that holds the new model id, which is
 * read without a default. Listeners get newEvent with no device or location, then
 * newActiveModelChangedEvent.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.event.ModelEvent;

class ModelEventImpl extends EngineEventImpl implements ModelEvent {

    private final long mActiveModelId;

    ModelEventImpl(EMsg msg) throws EException {
        super(msg);
        mActiveModelId = msg.getLong("activemodelid");
    }

    @Override
    public long getActiveModelId() {
        return mActiveModelId;
    }

    @Override
    protected void callListener(IEngineEventListener listener) {
        // A model change has no device or location, so both are passed as null.
        listener.newEvent(this, null, null);
        listener.newActiveModelChangedEvent(this);
    }

    @Override
    public String toString() {
        return super.toString() + "[modelid=" + mActiveModelId + "]";
    }
}
