package com.sellenia.common.sdk;

import java.util.Iterator;

/**
 * A message: a type and its properties, read by EMsgEncoder.
 */
public interface IMsg {

    /** Returns the message type, for example "TAG". */
    public String getMsgType();

    /** Returns an iterator over the EMsgProperty objects of the message, in insertion order. */
    public Iterator iterator();
}
