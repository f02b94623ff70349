package com.sellenia.engine.sdk.sensor;

import com.sellenia.engine.sdk.Device;

/**
 * Implemented by client applications to handle temperature measurement push from Sensor device.
 */
public interface ISensorMeasurementListener {

   /**
    * New measurement received.
    */
   public void newTemperatureMeasurement(TemperatureMeasurement tm, Device sensorDevice);
   
   /**
    * Connection closed to remote Sensor device.
    */
   public void connectionClosed(Exception cause);
}
