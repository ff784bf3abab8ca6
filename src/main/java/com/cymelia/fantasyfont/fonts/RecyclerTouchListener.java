/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. One
 * GestureDetector classifies the touches. A single tap is reported from onInterceptTouchEvent,
 * which then returns true so the RecyclerView consumes that event. A long press is reported from
 * inside the detector's own callback. Both paths find the item by looking up the child view under
 * the touch point and pass its adapter position to the ItemClickListener.
 */
package com.cymelia.fantasyfont.fonts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {


    private final GestureDetector gestureDetector;
    private final ItemClickListener listener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, ItemClickListener listener) {


        this.listener = listener;

        // onSingleTapUp returns true, so gestureDetector.onTouchEvent(e) returns true on the up
        // event that ends a single tap, and that result triggers the click in
        // onInterceptTouchEvent.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                // The long press is resolved against the press coordinates, so lifting the finger
                // elsewhere does not change which item is reported.
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null && RecyclerTouchListener.this.listener != null) {
                    RecyclerTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View child = rv.findChildViewUnder(e.getX(), e.getY());

        // The detector only sees events when a child is under the touch and a listener is set,
        // because the && checks run left to right. Returning true intercepts the event so child
        // views do not receive it.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {

            listener.onItemClick(child, rv.getChildAdapterPosition(child));

            return true;

        }

        return false;

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Callbacks receive the touched child view and its adapter position as reported by
     * RecyclerView.getChildAdapterPosition.
     */
    public interface ItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

}
