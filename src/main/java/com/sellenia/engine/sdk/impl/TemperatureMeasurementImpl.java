/*
 * Extracts one Celsius reading, its time and its reason code from a sensor message whose datatype
 * and datavalue arrays form parallel lists. The constructor throws EException rather than build an
 * object without a temperature.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EErrorCodes;
import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.sensor.TemperatureMeasurement;

class TemperatureMeasurementImpl implements TemperatureMeasurement {

    private final long mTimeStamp;
    private final int mReason;
    private final float mTemperature;

    TemperatureMeasurementImpl(EMsg msg) throws EException {
        mTimeStamp = msg.getLong("time");
        mReason = msg.getInt("reason");
        String[] dataType = msg.getStrings("datatype");
        String[] dataValue = msg.getStrings("datavalue");
        // NaN serves as the not-found marker, so a TEMP_C entry whose value parses to NaN is also
        // reported as unknown.
        float foundTemperature = Float.NaN;
        // Only indexes present in both arrays are scanned, and extra entries in the longer array
        // are ignored. The first TEMP_C entry wins, and an unparsable value fails at once rather
        // than moving on to a later entry.
        for (int i = 0; i < dataType.length && i < dataValue.length; i++) {
            if (!"TEMP_C".equals(dataType[i])) {
                continue;
            }
            try {
                foundTemperature = Float.parseFloat(dataValue[i]);
            } catch (NumberFormatException e) {
                throw new EException(dataType[i], EErrorCodes.ERROR_PROPERTY_TYPE);
            }
            break;
        }
        if (Float.isNaN(foundTemperature)) {
            throw new EException("datavalue", EErrorCodes.ERROR_PROPERTY_UNKNOWN);
        }
        mTemperature = foundTemperature;
    }

    @Override
    public float getTemperature() {
        return mTemperature;
    }

    @Override
    public int getReason() {
        return mReason;
    }

    @Override
    public String getReasonString() {
        return DeviceLocationImpl.getReasonString(mReason);
    }

    @Override
    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public String toString() {
        // Rounds to three decimals for display, for example 21.45678 becomes 21457 / 1000 =
        // 21.457.
        float temp = Math.round(mTemperature * 1000f) / 1000f;
        return "temp=" + temp + " reason=" + getReasonString() + " time=" + mTimeStamp;
    }
}
