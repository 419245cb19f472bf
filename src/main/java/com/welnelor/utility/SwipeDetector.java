package com.welnelor.utility;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal swipes over a view. A swipe is a touch that ends at least MIN_DISTANCE_DP
 * away, sideways, from where it started, and further sideways than up or down.
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum SwipeDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    public interface SwipeListener {
        void onSwipe(View view, SwipeDirection direction);
    }

    private static final int MIN_DISTANCE_DP = 50;

    private SwipeListener swipeListener;
    private float downX;
    private float downY;

    public SwipeDetector(View view) {
        view.setOnTouchListener(this);
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Claiming the down event is what delivers the matching up event here.
                return true;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                float minDistance = MIN_DISTANCE_DP * view.getResources().getDisplayMetrics().density;
                if (swipeListener != null && Math.abs(deltaX) >= minDistance && Math.abs(deltaX) > Math.abs(deltaY)) {
                    swipeListener.onSwipe(view, deltaX > 0 ? SwipeDirection.LEFT_TO_RIGHT : SwipeDirection.RIGHT_TO_LEFT);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
