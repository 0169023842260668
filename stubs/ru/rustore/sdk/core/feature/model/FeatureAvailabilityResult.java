// Stand-in for the RuStore core SDK (FeatureAvailabilityResult): whether a RuStore feature, here
// purchases, can be used; Unavailable carries the reason.
package ru.rustore.sdk.core.feature.model;

import ru.rustore.sdk.core.exception.RuStoreException;

public abstract class FeatureAvailabilityResult {
    private FeatureAvailabilityResult() {
    }

    public static final class Available extends FeatureAvailabilityResult {
        public static final Available INSTANCE = new Available();

        private Available() {
        }
    }

    public static final class Unavailable extends FeatureAvailabilityResult {
        private final RuStoreException mCause;

        public Unavailable(RuStoreException cause) {
            mCause = cause;
        }

        public RuStoreException getCause() {
            return mCause;
        }
    }
}
