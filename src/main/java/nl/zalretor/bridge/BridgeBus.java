/*
 * Carries events between this process and the bridge as JSON. post serializes a local event and
 * sends it as a "BusEvent" callback through Bridge. Companion.deserializeAndSend rebuilds incoming
 * events and posts them on the local BusHolder bus. Each event is wrapped in an EventParcel
 * holding its simple class name and its own JSON, and that parcel is serialized again, so the
 * payload is JSON nested inside JSON. Incoming events are remembered in a weakly held set, so if
 * one reaches post again it is not sent back over the bridge.
 */
package nl.zalretor.bridge;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import timber.log.Timber;

import nl.zalretor.App;
import nl.zalretor.events.ActivatedEvent;
import nl.zalretor.events.CanonPrinterDiscoveredEvent;
import nl.zalretor.events.EpsonPrinterDiscoveredEvent;
import nl.zalretor.events.PrintEnabledEvent;
import nl.zalretor.events.PrintFinishedEvent;
import nl.zalretor.events.PrintStartedEvent;
import nl.zalretor.events.PrinterProgressEvent;
import nl.zalretor.events.PrinterStatusEvent;
import nl.zalretor.events.RequestPasswordEvent;
import nl.zalretor.events.StateChangedEvent;
import nl.zalretor.events.TerminateEvent;
import nl.zalretor.events.UsbPrinterDiscoveredEvent;
import nl.zalretor.events.WiFiEnabledEvent;
import nl.zalretor.utils.BusHolder;

/**
 * Bridge Bus is een wrapper voor de [Bridge] class. Hiermee zijn
 * voorgefefinineerede events over de bridge doorstuurt.
 *
 */
public final class BridgeBus {

    /**
     * This static holder is the receiving side, reached as BridgeBus.Companion.
     */
    public static final Companion Companion = new Companion();
    /**
     * Static and shared by the receiving side, while the per-instance serializer below does the
     * sending.
     */
    private static final Gson gson = new Gson();
    /**
     * Events rebuilt from a parcel. They came over the bridge, so post does not send them back.
     */
    private static final Set<Object> received = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Each BridgeBus builds its own Bridge on the application context.
     */
    private final Bridge bridge = new Bridge(App.getApp());
    private final Gson serializer = new Gson();

    public static final class Companion {
        private Companion() {}

        /**
         * The parcel name must equal the simple class name written by serializeEvent. Only the
         * thirteen names listed are accepted, and any other name returns without posting anything.
         */
        public final void deserializeAndSend(EventParcel parcel) {
            Object event;
            switch (parcel.getName()) {
                case "RequestPasswordEvent": event = gson.fromJson(parcel.getJson(), RequestPasswordEvent.class); break;
                case "ActivatedEvent": event = gson.fromJson(parcel.getJson(), ActivatedEvent.class); break;
                case "TerminateEvent": event = gson.fromJson(parcel.getJson(), TerminateEvent.class); break;
                case "WiFiEnabledEvent": event = gson.fromJson(parcel.getJson(), WiFiEnabledEvent.class); break;
                case "PrintEnabledEvent": event = gson.fromJson(parcel.getJson(), PrintEnabledEvent.class); break;
                case "PrintStartedEvent": event = gson.fromJson(parcel.getJson(), PrintStartedEvent.class); break;
                case "PrintFinishedEvent": event = gson.fromJson(parcel.getJson(), PrintFinishedEvent.class); break;
                case "UsbPrinterDiscoveredEvent": event = gson.fromJson(parcel.getJson(), UsbPrinterDiscoveredEvent.class); break;
                case "EpsonPrinterDiscoveredEvent": event = gson.fromJson(parcel.getJson(), EpsonPrinterDiscoveredEvent.class); break;
                case "CanonPrinterDiscoveredEvent": event = gson.fromJson(parcel.getJson(), CanonPrinterDiscoveredEvent.class); break;
                case "PrinterProgressEvent": event = gson.fromJson(parcel.getJson(), PrinterProgressEvent.class); break;
                case "PrinterStatusEvent": event = gson.fromJson(parcel.getJson(), PrinterStatusEvent.class); break;
                case "StateChangedEvent": event = gson.fromJson(parcel.getJson(), StateChangedEvent.class); break;
                default: return;
            }
            // The event is marked before it is posted, so any handler that passes it on to post
            // already finds it in the set.
            received.add(event);
            BusHolder.post(event);
            // An Epson printer whose location is exactly "USB" also produces a
            // UsbPrinterDiscoveredEvent(true), posted after the Epson event.
            if (event instanceof EpsonPrinterDiscoveredEvent) {
                EpsPrinter printer = ((EpsonPrinterDiscoveredEvent) event).getPrinter();
                if ("USB".equals(printer.getLocation())) {
                    BusHolder.post(new UsbPrinterDiscoveredEvent(true));
                }
            }
        }
    }

    /**
     * For a PrintStartedEvent, the parcel holds the name "PrintStartedEvent" and the event's JSON
     * as a string. The whole parcel is then serialized once more and logged at debug level.
     */
    private final String serializeEvent(Object event) {
        String json = serializer.toJson(event);
        String name = event.getClass().getSimpleName();
        EventParcel parcel = new EventParcel(name, json);
        String parcelJson = serializer.toJson(parcel);
        Timber.d("Event: %s", parcelJson);
        return parcelJson;
    }

    /**
     * Events are sent only when App.isATX() is true and they did not come over the bridge.
     * Otherwise they are dropped, not queued.
     */
    public final void post(Object event) {
        if (App.isATX() && !received.contains(event)) {
            bridge.callBack("BusEvent", serializeEvent(event));
        }
    }
}
