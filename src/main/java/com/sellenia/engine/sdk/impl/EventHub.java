/*
 * Fans engine messages out to two listener lists. For each message in a response, the deprecated
 * listeners first receive a flat EventImpl. The message type then picks a typed EngineEventImpl
 * subclass, whose own callListener decides which callbacks each current listener gets. Listeners
 * are called in registration order, and connection loss is reported to both lists.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.common.sdk.EResponse;
import com.sellenia.engine.sdk.IEventListener;
import com.sellenia.engine.sdk.event.IEngineEventListener;

import java.util.Iterator;
import java.util.LinkedList;

public final class EventHub {

    public final void addListener(IEngineEventListener l) {
        mListeners.add(l);
    }

    public final void addDeprecatedListener(IEventListener l) {
        mDeprecatedListeners.add(l);
    }

    /**
     * There is no way to remove a single listener; this empties both lists.
     */
    public final void removeAllListeners() {
        mListeners.clear();
        mDeprecatedListeners.clear();
    }

    public final void handleEventResponse(EResponse response) {
        EMsg[] msgs = response.get();
        // Messages are handled in array order, so listeners see events in the order the response
        // holds them.
        for(int i=0; i<msgs.length; i++)
        {
            EMsg msg = msgs[i];
            // An EException from any constructor abandons only the current message. If EventImpl
            // fails, no listener hears of it; if the typed event fails, the deprecated listeners
            // have already been told. The loop then moves on to the next message.
            try {
                // First call deprecated listeners
                deliverToDeprecatedListeners(new EventImpl(msg));
                // Now call listeners
                String msgType = msg.getMsgType();
                // Types not matched here, such as an unknown one, reach only the deprecated
                // listeners; entered and exited variants share one class, which tells them apart
                // by type.
                if (SCAN.equals(msgType)) {
                    deliverToListeners(new ScanEventImpl(msg));
                }
                else if (ZONEENTERED.equals(msgType) || ZONEEXITED.equals(msgType)) {
                    deliverToListeners(new ZoneEventImpl(msg));
                }
                else if (MAPENTERED.equals(msgType) || MAPEXITED.equals(msgType)) {
                    deliverToListeners(new MapEventImpl(msg));
                }
                else if (SITEENTERED.equals(msgType) || SITEEXITED.equals(msgType)) {
                    deliverToListeners(new SiteEventImpl(msg));
                }
                else if (DEVICEDELETED.equals(msgType)) {
                    deliverToListeners(new DeviceEventImpl(msg));
                }
                else if (COMMANDSSENT.equals(msgType)) {
                    deliverToListeners(new CommandsSentEventImpl(msg));
                }
                else if (BATTERYLOW.equals(msgType) || BATTERYHIGH.equals(msgType)) {
                    deliverToListeners(new BatteryEventImpl(msg));
                }
                else if (ACTIVEMODELCHANGED.equals(msgType)) {
                    deliverToListeners(new ModelEventImpl(msg));
                }
                else if (DEVICEINFOCHANGED.equals(msgType)) {
                    deliverToListeners(new DeviceInfoEventImpl(msg));
                }
                else if (TAGGROUPCHANGED.equals(msgType)) {
                    deliverToListeners(new TagGroupEventImpl(msg));
                }
                else if (TEMPERATURE.equals(msgType)) {
                    deliverToListeners(new TemperatureEventImpl(msg));
                }
            }
            catch(EException e) {} // Ignore invalid message
        }
    }

    /**
     * Current listeners are told before deprecated ones, the reverse of the order used for events.
     */
    public final void connectionClosed(Exception e)
    {
        Iterator it = mListeners.iterator();
        while(it.hasNext()) {
            IEngineEventListener l = (IEngineEventListener) it.next();
            l.connectionClosed(e);
        }
        Iterator it2 = mDeprecatedListeners.iterator();
        while(it2.hasNext()) {
            IEventListener l = (IEventListener) it2.next();
            l.connectionClosed(e);
        }
    }


    /**
     * Double dispatch: the event object, not the hub, chooses which listener methods to call.
     */
    private final void deliverToListeners(EngineEventImpl event)
    {
        Iterator it = mListeners.iterator();
        while(it.hasNext()) {
            IEngineEventListener l = (IEngineEventListener) it.next();
            event.callListener(l);
        }
    }

    private final void deliverToDeprecatedListeners(EventImpl event)
    {
        Iterator it = mDeprecatedListeners.iterator();
        while(it.hasNext()) {
            IEventListener l = (IEventListener) it.next();
            l.newEvent(event);
        }
    }

    /**
     * Compared with EMsg.getMsgType(); BatteryEventImpl and EventImpl read these package-private
     * constants too.
     */
    final static String SCAN = "SCAN";
    final static String MAPENTERED = "MAPENTERED";
    final static String MAPEXITED = "MAPEXITED";
    final static String ZONEENTERED = "ZONEENTERED";
    final static String ZONEEXITED = "ZONEEXITED";
    final static String BATTERYLOW = "BATTERYLOW";
    final static String BATTERYHIGH = "BATTERYHIGH";
    final static String COMMANDSSENT = "COMMANDSSENT";
    final static String ACTIVEMODELCHANGED = "ACTIVEMODELCHANGED";
    final static String DEVICEDELETED = "DEVICEDELETED";
    final static String DEVICEINFOCHANGED = "DEVICEINFOCHANGED";
    final static String TAGGROUPCHANGED = "TAGGROUPCHANGED";
    final static String SITEENTERED = "SITEENTERED";
    final static String SITEEXITED = "SITEEXITED";
    final static String TEMPERATURE = "TEMPERATURE";



    /**
     * Raw lists with no duplicate check, so a listener added twice is called twice per event.
     */
    private final LinkedList mListeners = new LinkedList();
    private final LinkedList mDeprecatedListeners = new LinkedList();
}
