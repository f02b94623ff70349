/*
 * Public entry points that let code outside this package build the package-private implementation
 * classes from a message; each call returns a new object and passes any EException from the
 * constructor to the caller.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.DeviceLocation;
import com.sellenia.engine.sdk.Event;
import com.sellenia.engine.sdk.sensor.TemperatureMeasurement;

/**
 * Factory methods for creating implementation objects from messages.
 */
public class ImplFactory {

    public static DeviceLocation createDeviceLocation(EMsg msg) throws EException
    {
        return new DeviceLocationImpl(msg);
    }

    public static TemperatureMeasurement createSensorMeasurement(EMsg msg) throws EException
    {
        return new TemperatureMeasurementImpl(msg);
    }

    public static Event createEvent(EMsg msg) throws EException
    {
        return new EventImpl(msg);
    }
}
