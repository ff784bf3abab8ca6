/*
 * A word preview view whose layout, chosen by ResourceConfig, holds one title view and one content
 * view; setTypeface styles the content view unless fontNameMode is turned back on.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.fonts.d.ResourceConfig;

public class TranphoneWordTextView extends WordTextView {

    public TranphoneWordTextView(Context context) {
        super(context);
    }

    public TranphoneWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranphoneWordTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews() {
        // Set here rather than in a field initializer because the base constructor calls
        // initViews; with false, setTypeface goes to the word views.
        fontNameMode = false;
        View rootView = LayoutInflater.from(context)
                .inflate(
                        ResourceConfig.getInstance().getActivityFontWordLayout(context),
                        this,true);

        // This layout has a single content TextView
        wordTextViews.clear();
        fontNameView = rootView.findViewById(R.id.title);
        TextView wordView = rootView.findViewById(R.id.content);
        wordTextViews.add(wordView);
    }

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

    /**
     * Routes the typeface by fontNameMode: either only the title view, or every word view.
     */
    @Override
    public void setTypeface(Typeface typeface) {
        if (fontNameMode) {
            if (fontNameView != null) {
                fontNameView.setTypeface(typeface);
            }
        } else {
            applyTypefaceToWords(typeface);
        }
    }

    public void applyTypefaceToWords(Typeface typeface) {
        // An empty list leaves every view unchanged.
        if (wordTextViews != null && wordTextViews.size() > 0) {
            for (TextView wordView : wordTextViews) {
                wordView.setTypeface(typeface);
            }
        }
    }
}
