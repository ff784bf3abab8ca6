// Stand-in for the cptr pull-to-refresh library (not served by any registry), written from the
// app's calls. A downward drag on the content, when the PtrHandler allows it, pulls the header in
// and reports positions; a release past getOffsetToRefresh starts the refresh (UI handlers, then
// PtrHandler.onRefreshBegin); refreshComplete() completes it and resets.
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.chanven.lib.cptr.indicator.PtrIndicator;
import com.chanven.lib.cptr.loadmore.DefaultLoadMoreViewFooter;

import java.util.ArrayList;
import java.util.List;

public class PtrFrameLayout extends FrameLayout {
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    private static final float RESISTANCE = 1.7f;

    private final List<PtrUIHandler> uiHandlers = new ArrayList<>();
    private final PtrIndicator indicator = new PtrIndicator();
    private PtrHandler ptrHandler;
    private View headerView;
    private DefaultLoadMoreViewFooter footer;
    private byte status = PTR_STATUS_INIT;
    private boolean pulling;
    private float downY;
    private final int touchSlop;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        header.setTranslationY(-Integer.MAX_VALUE / 2f);
    }

    public void setFooterView(DefaultLoadMoreViewFooter footer) {
        this.footer = footer;
    }

    public void setPtrHandler(PtrHandler handler) {
        ptrHandler = handler;
    }

    /**
     * Adds a UI handler.
     */
    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
        }
    }

    /**
     * Completes a running refresh and moves the header back out.
     */
    public void refreshComplete() {
        // Here the header returns at once, whereas the library scrolls it back with an animation.
        if (status == PTR_STATUS_LOADING) {
            for (PtrUIHandler handler : uiHandlers) {
                handler.onUIRefreshComplete(this);
            }
        }
        reset();
    }

    public int getOffsetToRefresh() {
        return (int) ((headerView == null ? 0 : headerView.getHeight()) * 1.2f);
    }

    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != headerView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        moveTo(indicator.getCurrentPosY(), false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (!pulling && status == PTR_STATUS_INIT && dy > touchSlop && ptrHandler != null
                        && ptrHandler.checkCanDoRefresh(this, getContentView(), headerView)) {
                    pulling = true;
                    status = PTR_STATUS_PREPARE;
                    for (PtrUIHandler handler : uiHandlers) {
                        handler.onUIRefreshPrepare(this);
                    }
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    moveTo((int) (Math.max(0f, dy) / RESISTANCE), true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (indicator.getCurrentPosY() >= getOffsetToRefresh()) {
                        status = PTR_STATUS_LOADING;
                        // The header jumps to 1.2 times its height here, whereas the library by
                        // default scrolls it, animated, to the header's own height while loading.
                        moveTo(getOffsetToRefresh(), false);
                        for (PtrUIHandler handler : uiHandlers) {
                            handler.onUIRefreshBegin(this);
                        }
                        if (ptrHandler != null) {
                            ptrHandler.onRefreshBegin(this);
                        }
                    } else {
                        reset();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void reset() {
        moveTo(0, false);
        status = PTR_STATUS_INIT;
        for (PtrUIHandler handler : uiHandlers) {
            handler.onUIReset(this);
        }
    }

    private void moveTo(int pos, boolean underTouch) {
        boolean moved = pos != indicator.getCurrentPosY();
        indicator.moveTo(pos);
        if (headerView != null) {
            headerView.setTranslationY(pos - headerView.getHeight());
        }
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(pos);
        }
        if (moved) {
            for (PtrUIHandler handler : uiHandlers) {
                handler.onUIPositionChange(this, underTouch, status, indicator);
            }
        }
    }
}
