// Stand-in for the RuStore Review SDK (RuStoreReviewManager): no review can be asked for in this
// build (RuStore is absent), so both calls end with a RuStoreException on the main looper.
package ru.rustore.sdk.review;

import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.review.model.ReviewInfo;

public class RuStoreReviewManager {
    RuStoreReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forError(new RuStoreException("review is not available in this build"));
    }

    public Task<Void> launchReviewFlow(ReviewInfo reviewInfo) {
        return Task.forError(new RuStoreException("review is not available in this build"));
    }
}
