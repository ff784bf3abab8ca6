/*
 * Abstract frame that holds a font name view and a list of word views and lets subclasses decide
 * which of them a typeface styles. Every constructor stores the context, all but one also set
 * mode, and each then calls initViews, which subclasses use to inflate their layout and fill the
 * views. The getters hand out the views initViews filled.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class WordTextView extends FrameLayout {
    TextView fontNameView = null;
    /**
     * Created before any constructor body runs, so initViews can add to it; getWordTextView
     * returns this same list, so changes made by callers affect it.
     */
    final List<TextView> wordTextViews = new ArrayList<>();
    // When true, setTypeface styles only the font name view
    boolean fontNameMode = true;
    // 1 when created from XML attributes, otherwise 0 or the value passed in
    protected int mode = 0;
    final Context context;

    public WordTextView(Context context) {
        // initViews runs inside this base constructor, before any subclass field initializers, so
        // state it needs must be set within initViews itself.
        super(context);
        this.context = context;
        this.mode = 0;
        initViews();
    }

    public WordTextView(Context context, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        initViews();
    }

    public WordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.mode = 1;
        initViews();
    }

    public WordTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.mode = 1;
        initViews();
    }

    @SuppressLint("NewApi")
    public WordTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This constructor does not set mode, so it keeps the field's 0 even though attributes are
        // given.
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }

    // Inflates the layout and fills the views; implemented by subclasses
    protected abstract void initViews();

    public TextView getFontNameView() {
        return fontNameView;
    }

    public List<TextView> getWordTextView() {
        return wordTextViews;
    }

    public abstract void setTypeface(Typeface typeface);


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
