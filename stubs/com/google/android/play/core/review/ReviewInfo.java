// Stand-in for Play In-App Review (ReviewInfo): the ticket for one review flow; never produced
// here, since requestReviewFlow always fails.
package com.google.android.play.core.review;

public final class ReviewInfo {
    private ReviewInfo() {
    }
}
