/*
 * Hands a one-shot location callback to a waiting caller. accept stores the delivered Location in
 * target's element and then counts down the latch, so anyone awaiting the latch finds the field
 * already set.
 */
package app.agent.util;

import android.location.Location;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;
import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final Ref.ObjectRef target;
    public final CountDownLatch latch;

    public LocationConsumer(Ref.ObjectRef target, CountDownLatch latch) {
        this.target = target;
        this.latch = latch;
    }

    @Override
    public final void accept(Object p) {
        Location location = (Location) p;
        this.target.element = location;
        this.latch.countDown();
    }
}
