// Stand-in for FancyShowCaseView: shows showcase views one after another. Each view is shown
// when the previous one is dismissed, and the complete listener runs after the last.
package me.toptas.fancyshowcase;

import java.util.LinkedList;
import java.util.Queue;

import me.toptas.fancyshowcase.listener.OnCompleteListener;

public class FancyShowCaseQueue {
    private final Queue<FancyShowCaseView> mQueue = new LinkedList<>();
    private OnCompleteListener mCompleteListener;

    public FancyShowCaseQueue add(FancyShowCaseView showCaseView) {
        mQueue.add(showCaseView);
        return this;
    }

    public void setCompleteListener(OnCompleteListener listener) {
        mCompleteListener = listener;
    }

    public void show() {
        FancyShowCaseView next = mQueue.poll();
        if (next == null) {
            if (mCompleteListener != null) {
                mCompleteListener.onComplete();
            }
            return;
        }
        next.setDismissAction(this::show);
        next.show();
    }
}
