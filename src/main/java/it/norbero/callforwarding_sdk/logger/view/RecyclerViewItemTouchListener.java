/*
 * Once added with addOnItemTouchListener, every touch event passes through onInterceptTouchEvent
 * first, which feeds the GestureDetector and reports taps; the detector itself reports long
 * presses from its onLongPress callback.
 */
package it.norbero.callforwarding_sdk.logger.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView row into RecyclerViewItemClickListener calls with
 * the row's view and adapter position. Touches that land between rows are ignored, and no touch
 * is intercepted, so scrolling and the rows' own handling are left as they are.
 */
public class RecyclerViewItemTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Same object the constructor hands to the gesture callbacks; it may be null, in which case
     * nothing is reported.
     */
    private final RecyclerViewItemClickListener clickListener;
    private final GestureDetector gestureDetector;

    public RecyclerViewItemTouchListener(Context context, final RecyclerView recyclerView, final RecyclerViewItemClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true on the finger-up
                // of a tap, which is how onInterceptTouchEvent recognises a click.
                return true;
            }

            // After a long press GestureDetector skips onSingleTapUp on release, so a hold yields
            // onLongClick only, never both.
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    /**
     * The detector sees every touch, so it can time long presses. A completed tap on a row
     * reports a click.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (gestureDetector.onTouchEvent(e) && child != null && clickListener != null) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // Returning false never claims the gesture, so onTouchEvent below is never called and
        // scrolling works as usual.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
