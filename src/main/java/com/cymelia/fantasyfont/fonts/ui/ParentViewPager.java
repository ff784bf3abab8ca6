/*
 * ViewPager for nesting: it leaves vertical drags to its children and can be made to ignore
 * touches completely through setIntercept.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 为了解决ViewPager嵌套问题的自定义ViewPager
 */
public class ParentViewPager extends ViewPager {
    /**
     * When true, both intercept and touch handling return false, so this pager neither takes nor
     * consumes any event.
     */
    private boolean intercepting = false;
    private float lastX, lastY;
    private int touchSlop;

    public ParentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Moves within this distance on both axes are treated as not yet a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setIntercept(boolean intercepting){
        this.intercepting = intercepting;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(intercepting){
            return false;
        }
        final int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // The down point is the reference for the first move check.
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                final float curX = event.getX();
                final float curY = event.getY();

                final float xDistance = Math.abs(curX - lastX);
                final float yDistance = Math.abs(curY - lastY);
                // Inside the slop the reference point is kept, so small moves add up from the down
                // point until one axis passes the slop.
                if(yDistance<=touchSlop&&xDistance<=touchSlop){
                    return false;
                }

                // Mostly vertical moves go to the children: dx 10 and dy 30 is not intercepted;
                // the reference point moves on so the next check measures only new movement.
                if (yDistance > xDistance) {
                    lastX = curX;
                    lastY = curY;
                    return false;
                }

                lastX = curX;
                lastY = curY;
                break;
        }
        // Horizontal moves and all other actions fall through to ViewPager's own intercept logic.
        return super.onInterceptTouchEvent(event);

    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(intercepting){
            return false;
        }
        // Exceptions from the superclass are logged and reported as an unhandled event instead of
        // propagating.
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
