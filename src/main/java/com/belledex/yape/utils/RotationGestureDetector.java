package com.belledex.yape.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Two-finger rotation. The angle is in degrees since the second finger went down, positive
 * clockwise on screen (the sense of Matrix.postRotate and Canvas.rotate). It follows the fingers
 * past a half turn instead of jumping back.
 */
public class RotationGestureDetector {
    private static final int INVALID_POINTER_ID = -1;

    public interface OnRotationGestureListener {
        void onRotationBegin(RotationGestureDetector detector);
        void onRotation(RotationGestureDetector detector);
        void onRotationEnd(RotationGestureDetector detector);
    }

    private final OnRotationGestureListener mListener;
    private int mPointerId1 = INVALID_POINTER_ID;
    private int mPointerId2 = INVALID_POINTER_ID;
    private float mLineAngle;
    private float mAngle;

    /**
     * view is the view whose touch events are passed to onTouchEvent; only the events' own
     * coordinates are used.
     */
    public RotationGestureDetector(OnRotationGestureListener listener, View view) {
        mListener = listener;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId1 = event.getPointerId(0);
                mPointerId2 = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mPointerId1 != INVALID_POINTER_ID && mPointerId2 == INVALID_POINTER_ID) {
                    mPointerId2 = event.getPointerId(event.getActionIndex());
                    mLineAngle = lineAngle(event);
                    mAngle = 0;
                    if (mListener != null)
                        mListener.onRotationBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress(event)) {
                    float lineAngle = lineAngle(event);
                    float delta = lineAngle - mLineAngle;
                    // Across the +-180 seam atan2 jumps by a full turn; take the short way.
                    if (delta > 180)
                        delta -= 360;
                    else if (delta < -180)
                        delta += 360;
                    mLineAngle = lineAngle;
                    mAngle += delta;
                    if (mListener != null)
                        mListener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int id = event.getPointerId(event.getActionIndex());
                if (id == mPointerId1 || id == mPointerId2) {
                    if (mPointerId2 != INVALID_POINTER_ID)
                        finish();
                    // The finger that stays down may start the next gesture.
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        int other = event.getPointerId(i);
                        if (other != id) {
                            mPointerId1 = other;
                            break;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPointerId2 != INVALID_POINTER_ID)
                    finish();
                mPointerId1 = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    private void finish() {
        mPointerId2 = INVALID_POINTER_ID;
        if (mListener != null)
            mListener.onRotationEnd(this);
    }

    private boolean inProgress(MotionEvent event) {
        return mPointerId2 != INVALID_POINTER_ID
                && event.findPointerIndex(mPointerId1) >= 0
                && event.findPointerIndex(mPointerId2) >= 0;
    }

    private float lineAngle(MotionEvent event) {
        int i1 = event.findPointerIndex(mPointerId1);
        int i2 = event.findPointerIndex(mPointerId2);
        double dx = event.getX(i2) - event.getX(i1);
        double dy = event.getY(i2) - event.getY(i1);
        // y grows downwards, so a growing atan2 turns clockwise on screen.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
