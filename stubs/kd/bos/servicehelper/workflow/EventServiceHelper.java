package kd.bos.servicehelper.workflow;

import kd.bos.stub.Host;

/**
 * Stand-in for the platform's event bus (another server): a triggered event is printed by the host
 * (its subscribers live elsewhere).
 */
public class EventServiceHelper {

    private EventServiceHelper() {
    }

    public static void triggerEventSubscribe(String eventNumber, String data) {
        Host.print(null, "event " + eventNumber + " " + data);
    }
}
