/*
 * PtrFrameLayout that installs a PullToRefreshDefaultHeader and the library's default load-more
 * footer from every constructor, so layouts need not set them.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.chanven.lib.cptr.PtrFrameLayout;

public class PullToRefreshFrameLayout extends PtrFrameLayout {
    public PullToRefreshFrameLayout(Context context) {
        super(context);
        initHeader();
    }

    public PullToRefreshFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    public PullToRefreshFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeader();
    }

    private void initHeader() {
        PullToRefreshDefaultHeader header = new PullToRefreshDefaultHeader(getContext());
        // The header must also be registered as a UI handler, or it is shown but never receives
        // pull or refresh callbacks.
        setHeaderView(header);
        // The same header instance is set as the header view and passed to addPtrUIHandler().
        addPtrUIHandler(header);

        // footer
        com.chanven.lib.cptr.loadmore.DefaultLoadMoreViewFooter footer = new com.chanven.lib.cptr.loadmore.DefaultLoadMoreViewFooter();
        // Each layout gets its own footer instance.
        setFooterView(footer);
    }
}
