/*
 * Header for a pull-to-refresh layout: an arrow that flips as the pull crosses the refresh offset,
 * and a spinner while refreshing. The library calls the handler methods in order: prepare when
 * pulling starts, position changes while dragging, begin when refresh starts, complete, then
 * reset. RefreshTicker re-posts itself every second from prepare until begin or reset, doing
 * nothing else.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrUIHandler;
import com.chanven.lib.cptr.R;
import com.chanven.lib.cptr.indicator.PtrIndicator;

public class PullToRefreshDefaultHeader extends FrameLayout implements PtrUIHandler {
    private ImageView arrowView;
    private ProgressBar progressView;
    private RotateAnimation rotateDownAnimation;
    private RotateAnimation rotateUpAnimation;
    /**
     * Application context, used to load the spinner drawable.
     */
    private final Context appContext;
    /**
     * Rotation time in ms, used by both arrow animations.
     */
    private int animationDuration = 150;
    private final RefreshTicker refreshTicker = new RefreshTicker();

    public PullToRefreshDefaultHeader(Context context) {
        super(context);

        this.appContext = context.getApplicationContext();
        initView(null);
    }

    public PullToRefreshDefaultHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.appContext = context.getApplicationContext();
        initView(attrs);
    }

    public PullToRefreshDefaultHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.appContext = context.getApplicationContext();
        initView(attrs);
    }

    @SuppressLint("NewApi")
    private void initView(AttributeSet attrs) {
        // Without ptr_rotate_ani_time, the 150 ms default stays.
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PtrClassicHeader, 0, 0);
        if (arr != null) {
            // Read before initAnimations so the animations get the configured duration.
            animationDuration = arr.getInt(R.styleable.PtrClassicHeader_ptr_rotate_ani_time, animationDuration);
            arr.recycle();
        }
        initAnimations();

        // Inflating with this as root attaches the layout and returns this view, so the ids are
        // found among its children.
        View header = LayoutInflater.from(getContext()).inflate(com.cymelia.fantasyfont.R.layout.refresh_header, this);
        arrowView = header.findViewById(com.cymelia.fantasyfont.R.id.pull_to_refresh_image);
        progressView = header.findViewById(com.cymelia.fantasyfont.R.id.pull_to_refresh_progress);
        // Context.getDrawable(int) needs API 21, hence the NewApi suppression above.
        progressView.setIndeterminateDrawable(appContext.getDrawable(com.cymelia.fantasyfont.R.drawable.reflection_progress_drawable));
    }

    private void initAnimations() {
        // 0.5 of the view rotates about its centre; fill-after keeps the arrow flipped.
        rotateUpAnimation = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(animationDuration);
        rotateUpAnimation.setFillAfter(true);
        // Turns the arrow from -180° back to 0°, reversing rotateUpAnimation.
        rotateDownAnimation = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(animationDuration);
        rotateDownAnimation.setFillAfter(true);
    }

    private void resetIndicators() {
        hideArrow();
        progressView.setVisibility(View.INVISIBLE);
    }

    private void hideArrow() {
        // Clearing first drops the fill-after rotation, so the arrow is shown upright the next
        // time.
        arrowView.clearAnimation();
        arrowView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Hides both the arrow and the spinner and stops the ticker.
        resetIndicators();
        refreshTicker.stop();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        // Starts the ticker; the arrow is shown and the spinner hidden while the user pulls.
        refreshTicker.start();

        progressView.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        // The arrow gives way to the spinner, and the ticker stops for the refresh.
        hideArrow();
        progressView.setVisibility(View.VISIBLE);
        refreshTicker.stop();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {

        // Hides both indicators; the ticker was already stopped in onUIRefreshBegin.
        hideArrow();
        progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        int mOffsetToRefresh = frame.getOffsetToRefresh();
        int currentPos = ptrIndicator.getCurrentPosY();
        int lastPos = ptrIndicator.getLastPosY();

        // Dropping back below the offset while dragging flips the arrow back: offset 100, last
        // 105, current 95 starts rotateDownAnimation.
        if ((currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh)) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                if (arrowView != null) {
                    arrowView.clearAnimation();
                    arrowView.startAnimation(rotateDownAnimation);
                }
            }
        } else if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            // Crossing above the offset flips the arrow: last 95, current 105 starts
            // rotateUpAnimation; a position exactly equal to the offset matches neither branch.
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                if (arrowView != null) {
                    arrowView.clearAnimation();
                    arrowView.startAnimation(rotateUpAnimation);
                }
            }
        }
    }

    private class RefreshTicker implements Runnable {
        /**
         * Cleared by stop so that a tick already running does not post another.
         */
        private boolean running = false;

        private void start() {
            running = true;
            // The first run posts the next tick 1000 ms later rather than waiting.
            run();
        }

        private void stop() {
            running = false;
            // Removing the pending post means no tick runs after stop.
            removeCallbacks(this);
        }

        @Override
        public void run() {
            if (running) {
                postDelayed(this, 1000);
            }
        }
    }
}
