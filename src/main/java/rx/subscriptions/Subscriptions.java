package rx.subscriptions;

import java.util.concurrent.Future;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Collection of utility methods for creating subscriptions.
 */
public final class Subscriptions {

    /**
     * Throws rather than staying empty, so even a reflective call cannot create an instance.
     */
    private Subscriptions() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * Creates a Subscription from the given action.
     */
    public static Subscription create(Action0 onUnsubscribe) {
        return BooleanSubscription.create(onUnsubscribe);
    }

    /**
     * Returns a new {@code CompositeSubscription} holding the given subscriptions.
     */
    public static CompositeSubscription from(Subscription... subscriptions) {
        return new CompositeSubscription(subscriptions);
    }

    /**
     * Creates an empty subscription.
     * @return a new BooleanSubscription without an action
     */
    public static Subscription empty() {
        return BooleanSubscription.create();
    }

    /**
     * Returns a subscription that wraps the given future and cancels it when
     * unsubscribed.
     * @param f the future to wrap
     * @return the subscription delegating the isUnsubscribed to the future.
     */
    public static Subscription from(Future<?> f) {
        return new FutureSubscription(f);
    }

    /**
     * Returns a Subscription that is always unsubscribed.
     * 
     * @return an empty Subscription that is always unsubscribed
     */
    public static Subscription unsubscribed() {
        return UNSUBSCRIBED;
    }

    /** A Subscription that always returns {@code true} for isUnsubscribed and
     * does nothing in unsubscribe. */
    private final static UnsubscribedSubscription UNSUBSCRIBED = new UnsubscribedSubscription();

    /**
     * Holds no state, so the single shared UNSUBSCRIBED instance can serve every caller;
     * unsubscribe has nothing to release.
     */
    static final class UnsubscribedSubscription implements Subscription {
        @Override
        public boolean isUnsubscribed() {
            return true;
        }

        @Override
        public void unsubscribe() {

        }
    }

    static final class FutureSubscription implements Subscription {
        final Future<?> future;

        public FutureSubscription(Future<?> future) {
            this.future = future;
        }

        @Override
        public boolean isUnsubscribed() {
            // Reports only cancellation, so a future that finished normally still returns false
            // here.
            return future.isCancelled();
        }

        @Override
        public void unsubscribe() {
            // Passing true interrupts the task's thread if it is running; on a future that has
            // already completed, cancel has no effect.
            future.cancel(true);
        }
    }
}
