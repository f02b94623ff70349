package com.sellenia.engine.sdk.sensor;

/**
 * Describes a temperature measurement received from Sensor device.
 */
public interface TemperatureMeasurement {

   /**
    * Time stamp of the received measurement.
    */
   public long getTimeStamp();

   /**
    * Reason code of the measurement.
    */
   public int getReason();

   /**
    * Human readable string describing the reason code
    */
   public String getReasonString();
   
   /**
    * The temperature value reported by Sensor device.
    */
   public float getTemperature();
}
