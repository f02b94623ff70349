/*
 * Immutable key and value pair that EMsg's iterator yields and the encoders read; the value is
 * held as given, not copied.
 */
package com.sellenia.common.sdk;

/**
 * Class for a message property.
 */
public class EMsgProperty {
    private final String mKey;
    private final Object mValue;

    public EMsgProperty(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }
}
