/*
 * Holds a typed message: a type name plus named properties kept in insertion order, each a String,
 * a String[] or a byte[]. The add methods turn repeated string keys into arrays, and the typed
 * getters read values back, throwing for unknown keys or wrong types, while their default-value
 * variants swallow those errors. The iterator hands EMsgProperty objects to the encoder, and clone
 * copies arrays so the copy can be changed on its own.
 */
package com.sellenia.common.sdk;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class EMsg implements IMsg, Cloneable {
    /**
     * Insertion order is what the encoders and toString emit; through the add methods values are
     * only String, String[] or byte[].
     */
    private LinkedHashMap mProperties;
    private String mMsgType;

    public EMsg() {
        mMsgType = "OBJECT";
        mProperties = new LinkedHashMap();
    }

    public EMsg(String msgType) {
        mMsgType = msgType;
        mProperties = new LinkedHashMap();
    }

    @Override
    public Object clone() {
        EMsg clonedMsg;
        try {
            // super.clone copies the type and the map reference; the map is replaced below so the
            // two messages never share it.
            clonedMsg = (EMsg)super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
        clonedMsg.mProperties = new LinkedHashMap(); // fine, super values are immutable

        for (Iterator iter = mProperties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            // Arrays are copied one level deep, so changing an array in one message leaves the
            // other untouched.
            if (value instanceof byte[]) {
                value = ((byte[])value).clone();
            }
            else if (value instanceof String[]) {
                value = ((String[])value).clone();
            } // string is immutable
            clonedMsg.mProperties.put(key, value);
        }
        return clonedMsg;
    }

    public String getMsgType() {
        return mMsgType;
    }

    public void add(String key, String value) {
        // Null is stored as the empty string.
        if (value == null) {
            value = "";
        }
        // A second value for a key widens it to an array: add("k","a") then add("k","b") stores
        // {"a","b"}, and get("k") then fails with a type error, so use getStrings.
        if (mProperties.get(key) != null) { // special case -> multiple -> string[]
            String[] array = getStrings(key, null);
            String[] newArray = new String[array.length + 1];
            System.arraycopy(array, 0, newArray, 0, array.length);
            newArray[newArray.length - 1] = value;
            mProperties.put(key, newArray);
        }
        else {
            mProperties.put(key, value);
        }
    }

    public void add(String key, int value) {
        // Numbers are stored as their decimal string, so they encode and read back like any other
        // string.
        add(key, String.valueOf(value));
    }

    public void add(String key, long value) {
        add(key,Long.toString(value));
    }

    public void add(String key, float value) {
        add(key,Float.toString(value));
    }

    public void add(String key, byte[] value) {
        if (value == null) {
            value = new byte[0];
        }
        if (mProperties.get(key) != null) { // byte[] can't get-append thru this method
            throw new IllegalStateException("Key " + key + " already exists;" +
                                                      " can't append binary data!");
        }
        mProperties.put(key, value);
    }

    public void add(String key, String[] value) {
        if (value == null) {
            value = new String[0];
        }
        // This changes the caller's array in place, not a copy.
        for (int i = 0; i < value.length; i++) { // replace nulls with empty strings
            if(value[i] == null) {
                value[i] = "";
            }
        }

        // Existing values, single or array, come first, then the new elements: {"a"} plus
        // {"b","c"} gives {"a","b","c"}.
        if (mProperties.get(key) != null) {
            String[] array = getStrings(key, null);
            String[] newArray = new String[array.length + value.length];
            System.arraycopy(array, 0, newArray, 0, array.length);
            System.arraycopy(value, 0, newArray, array.length, value.length);
            mProperties.put(key, newArray);
        }
        else {
            // The caller's array is stored as is, so later changes to it show in this message.
            mProperties.put(key, value);
        }
    }

    public String get(String name) throws EException {
        Object obj = mProperties.get(name);
        if (obj == null) {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_UNKNOWN);
        }

        // A repeated key holds a String[] and a binary key a byte[], both rejected here.
        if (!(obj instanceof String)) {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_TYPE);
        }
        return (String)obj;
    }

    public Integer getInt(String name) throws EException {
        String v = get(name);
        // An empty value reads as 0, so add("n", (String) null) then getInt("n") yields 0; text
        // such as "abc" fails with a type error.
        if (v.equals("")) {
            v = "0";
        }

        try {
            return new Integer(v);
        }
        catch (NumberFormatException e) {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_TYPE);
        }
    }

    public Long getLong(String name) throws EException {
        String v = get(name);
        if (v.equals("")) {
            v = "0";
        }

        try {
            return new Long(v);
        }
        catch (NumberFormatException e) {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_TYPE);
        }
    }

    public Float getFloat(String name) throws EException {
        String v = get(name);
        if (v.equals("")) {
            v = "0";
        }
        try {
            return new Float(v);
        }
        catch (NumberFormatException e) {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_TYPE);
        }
    }

    public byte[] getBin(String name) throws EException {
        Object obj = mProperties.get(name);
        if (obj == null) {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_UNKNOWN);
        }

        if (!(obj instanceof byte[])) {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_TYPE);
        }
        return (byte[])obj;
    }

    public String[] getStrings(String name) throws EException {
        Object obj = mProperties.get(name);
        if (obj == null) {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_UNKNOWN);
        }

        // A single string is wrapped in a one-element array; an existing array is returned itself,
        // not copied.
        if (obj instanceof String[]) {
            return (String[])obj;
        }
        else if (obj instanceof String) {
            return new String[] { (String)obj };
        }
        else {
            throw new EException(name, EErrorCodes.ERROR_PROPERTY_TYPE);
        }
    }

    /**
     * Covers both a missing key and a wrong type; the same holds for the other default-value
     * getters.
     */
    public String get(String name, String defaultValue) {
        try {
            return get(name);
        }
        catch (EException e) {
            return defaultValue;
        }
    }

    public Integer getInt(String name, Integer defaultValue) {
        try {
            return getInt(name);
        }
        catch (EException e) {
            return defaultValue;
        }
    }

    public Long getLong(String name, Long defaultValue) {
        try {
            return getLong(name);
        }
        catch (EException e) {
            return defaultValue;
        }
    }

    public Float getFloat(String name, Float defaultValue) {
        try {
            return getFloat(name);
        }
        catch (EException e) {
            return defaultValue;
        }
    }

    public byte[] getBin(String name, byte[] defaultValue) {
        try {
            return getBin(name);
        }
        catch (EException e) {
            return defaultValue;
        }
    }

    public String[] getStrings(String name, String[] defaultValue) {
        try {
            return getStrings(name);
        }
        catch (EException e) {
            return defaultValue;
        }
    }

    public boolean isEmpty() {
        return mProperties.isEmpty();
    }

    public int size() {
        return mProperties.size();
    }

    /**
     * Unlike the getters, this is true whatever type the stored value has.
     */
    public boolean containsKey(String key) {
        return mProperties.containsKey(key);
    }

    /**
     * Yields one EMsgProperty per entry in insertion order; remove deletes the entry from this
     * message.
     */
    public Iterator iterator() {
        return new EMSGIterator(mProperties);
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("EMSG(" + mMsgType + "): ");
        for (Iterator iter = mProperties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            b.append((String)entry.getKey());
            b.append('=');
            Object value = entry.getValue();
            if (value instanceof byte[]) {
                byte[] bytes = (byte[])value;
                b.append("[");
                b.append(bytes.length);
                b.append("bytes:");
                // At most 20 bytes are shown, as signed decimals: three bytes 1, 2, 3 print as
                // [3bytes:1,2,3].
                int max = Math.min(20,bytes.length);
                for (int i = 0; i < max; i++) {
                    if (i > 0) {
                        b.append(',');
                    }
                    b.append(bytes[i]);
                }
                b.append(']');
            }
            else if (value instanceof String[]) {
                b.append('[');
                String[] strings = (String[])value;
                for (int i = 0; i < strings.length; i++) {
                    if (i > 0) {
                        b.append(',');
                    }
                    b.append(strings[i]);
                }
                b.append(']');
            }
            else {
                b.append(value);
            }

            if (iter.hasNext()) {
                b.append(", ");
            }
        }
        return b.toString();
    }

    private static class EMSGIterator implements Iterator {
        private final Iterator iter;

        EMSGIterator(LinkedHashMap map) {
            iter = map.entrySet().iterator();
        }

        public void remove() {
            iter.remove();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Object next() {
            Map.Entry entry = (Map.Entry)iter.next();
            return new EMsgProperty((String)entry.getKey(), entry.getValue());
        }
    }
}
