package com.cymelia.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.fonts.util.DisplayUtils;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;

import io.github.inflationx.calligraphy3.TypefaceUtils;

/**
 * Auto dismiss toast
 * NOTICE: don't confuse this with Android's {@link android.widget.Toast}
 *
 */
public class ToastBuilder {

    /**
     * The context that should be used for {@link #show()}. Considered safe from
     * leaking because it is the Application context.
     */
    private final Context context;
    /**
     * One Toast is reused; each setMessage changes the text of that same view.
     */
    private Toast toast;
    private TextView messageView;

    /**
     * Instantiate a new toast.
     *
     * @param context an activity context. NOTE: This will not be leaked by this
     *                instance.
     */
    public ToastBuilder(Context context) {
        this.context = context.getApplicationContext();
        setupToast();
    }

    /**
     * setup toast
     */
private void setupToast() {
    messageView = new TextView(context);
    if (messageView != null) {
        messageView.setMaxLines(1);
        // Minimum width is 120dp. The padding below is 16dp on both sides, 8dp on top and 10dp at
        // the bottom, each converted to pixels for this screen.
        messageView.setMinWidth(DisplayUtils.dpToPx(context.getApplicationContext(), 120.0F));
        messageView.setBackgroundResource(R.drawable.toast_bg);
        // Placeholder text; setMessage replaces it before each show.
        messageView.setText(R.string.no_network_massage);
        messageView.setTextSize(12.0F);

        messageView.setPadding(DisplayUtils.dpToPx(context.getApplicationContext(), 16.0F), DisplayUtils.dpToPx(context.getApplicationContext(), 8.0F),
                DisplayUtils.dpToPx(context.getApplicationContext(), 16.0F), DisplayUtils.dpToPx(context.getApplicationContext(), 10.0F));

        messageView.setGravity(Gravity.CENTER);
        // Uses the user's chosen font; when loading returns null, the default typeface stays.
        Typeface typeface = TypefaceUtils.load(context.getAssets(), UserFontStore.getExistingInstance().getUserFontPath());
        if (typeface != null)
            messageView.setTypeface(typeface);
        messageView.setTextColor(Color.parseColor("#ffffff"));
    }

        toast = new Toast(context);
        if (toast != null) {
            // Shown centered horizontally, 75dp above the bottom edge.
            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0,DisplayUtils.dpToPx(context.getApplicationContext(),  75.0F));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(messageView);
        }
    }

    /**
     * Set message
     *
     * @param message
     * @return this builder
     */
    public ToastBuilder setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
        return this;
    }

    /**
     * Show the toast
     */
    public void show() {
        if (toast != null) {
            toast.show();
        }
    }
}
