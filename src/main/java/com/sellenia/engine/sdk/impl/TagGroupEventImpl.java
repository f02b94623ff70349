/*
 * Represents a change to a tag group as an engine event. It carries the group id, read without a
 * default, and an action string that may be null. No device or location is involved, so newEvent
 * gets nulls before newTagGroupChangedEvent is called.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.event.TagGroupEvent;

class TagGroupEventImpl extends EngineEventImpl implements TagGroupEvent {

    private final long mTagGroupId;
    private final String mTagGroupAction;

    TagGroupEventImpl(EMsg msg) throws EException {
        super(msg);
        mTagGroupId = msg.getLong("taggroupid");
        // The action text is kept as received, and no value is checked here.
        mTagGroupAction = msg.get("action", null);
    }

    @Override
    public String getTagGroupAction() {
        return mTagGroupAction;
    }

    @Override
    public long getTagGroupId() {
        return mTagGroupId;
    }

    @Override
    protected void callListener(IEngineEventListener listener) {
        listener.newEvent(this, null, null);
        listener.newTagGroupChangedEvent(this);
    }

    @Override
    public String toString() {
        return super.toString()
                + " ["
                + " groupid=" + mTagGroupId
                + " action=" + mTagGroupAction
                + "]";
    }
}
