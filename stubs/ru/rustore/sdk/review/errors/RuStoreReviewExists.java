// Stand-in for the RuStore Review SDK (RuStoreReviewExists): "the user has already reviewed the
// app"; never raised here.
package ru.rustore.sdk.review.errors;

import ru.rustore.sdk.core.exception.RuStoreException;

public class RuStoreReviewExists extends RuStoreException {
    public RuStoreReviewExists() {
        super("The user has already reviewed the app");
    }
}
