// Stand-in for the RuStore Review SDK (ReviewInfo): the ticket for one review flow; never produced
// here, since requestReviewFlow always fails.
package ru.rustore.sdk.review.model;

public final class ReviewInfo {
    private ReviewInfo() {
    }
}
