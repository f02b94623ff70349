package com.sellenia.engine.sdk.event;

import com.sellenia.engine.sdk.Device;

/**
 * Implemented by client applications to receive engine events. Every event reaches newEvent
 * first, then the callback of its type. Device and location are null when the event has none.
 *
 * @see AbstractEngineEventListener
 */
public interface IEngineEventListener {

    public void newEvent(EngineEvent eve, Device device, LocationEstimate loc);

    public void newScanEvent(ScanEvent eve, Device device, LocationEstimate loc);

    public void newMapEnteredEvent(MapEvent eve, Device device, LocationEstimate loc);

    public void newMapExitedEvent(MapEvent eve, Device device, LocationEstimate loc);

    public void newZoneEnteredEvent(ZoneEvent eve, Device device, LocationEstimate loc);

    public void newZoneExitedEvent(ZoneEvent eve, Device device, LocationEstimate loc);

    public void newSiteEnteredEvent(SiteEvent eve, Device device);

    public void newSiteExitedEvent(SiteEvent eve, Device device);

    public void newBatteryLowEvent(BatteryEvent eve, Device device);

    public void newBatteryHighEvent(BatteryEvent eve, Device device);

    public void newDeviceDeletedEvent(EngineEvent eve, Device device);

    public void newCommandsSentEvent(CommandsSentEvent eve, Device device);

    public void newDeviceInfoChangedEvent(DeviceInfoEvent eve, Device device);

    public void newActiveModelChangedEvent(ModelEvent eve);

    public void newTagGroupChangedEvent(TagGroupEvent eve);

    public void newTemperatureEvent(TemperatureEvent eve, Device device);

    /** Connection to the engine closed; the cause is null when the stream ended. */
    public void connectionClosed(Exception ex);
}
