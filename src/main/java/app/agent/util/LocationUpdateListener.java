/*
 * Does the same hand-off as a one-shot callback, but for location updates. Every change overwrites
 * target's element and counts down the latch, and updates that arrive after the latch reaches zero
 * still overwrite the field.
 */
package app.agent.util;

import android.location.Location;
import android.location.LocationListener;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

public final class LocationUpdateListener implements LocationListener {
    public final Ref.ObjectRef target;
    public final CountDownLatch latch;

    public LocationUpdateListener(Ref.ObjectRef target, CountDownLatch latch) {
        this.target = target;
        this.latch = latch;
    }

    @Override
    public final void onLocationChanged(Location it) {
        Intrinsics.checkNotNullParameter(it, "it");
        target.element = it;
        latch.countDown();
    }
}
