/*
 * Requests one current location fix from the given provider, with no cancellation signal, and
 * delivers the result to the consumer on the executor.
 */
package app.agent.util;

import android.location.LocationManager;

import java.util.concurrent.ExecutorService;

public abstract class LocationHelper {
    public static void requestLocation(LocationManager manager, String provider, ExecutorService executors, LocationConsumer consumer) {
        manager.getCurrentLocation(provider, null, executors, consumer);
    }
}
