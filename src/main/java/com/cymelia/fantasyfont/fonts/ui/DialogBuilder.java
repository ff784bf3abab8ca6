/*
 * Collects a title, message and up to two button labels with listeners, then builds an AlertDialog
 * with a custom material layout on the first show call. The inner DialogViews class creates, shows
 * and fills the dialog in its constructor, reading the builder's stored fields, so button text and
 * listeners must be set before the first show. Title and message can still change afterwards
 * because their setters forward to DialogViews once it exists. Each button dismisses the dialog
 * before calling its listener.
 */
package com.cymelia.fantasyfont.fonts.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;

/**
 * Builds and shows a material styled alert dialog with a title, a message
 * and up to two buttons.
 */
public class DialogBuilder {
    private final Context context;
    /**
     * Becomes true after the first show call; from then on show only redisplays the existing
     * dialog instead of building it again.
     */
    private boolean shown = false;
    /**
     * Null until the first show call; the title and message setters use it as the sign that the
     * views exist and can be updated directly.
     */
    private DialogViews dialogViews;
    private CharSequence title;
    private CharSequence message;
    private String positiveText, negativeText;
    private PositiveClickListener positiveListener;

    private NegativeClickListener negativeListener;

    /**
     * Created inside the DialogViews constructor, so it stays null until show is first called;
     * isShowing and dismiss check for that.
     */
    private AlertDialog dialog;

    /**
     * Create dialog builder
     *
     * @param context the context that should be used for dialog construction.
     */
    public DialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Show the dialog
     */
    public void show() {
        // First call: building DialogViews also shows the dialog. Later calls reshow the same
        // AlertDialog, for example after it was dismissed.
        if (shown)
            dialog.show();
        else
            dialogViews = new DialogViews();
        shown = true;
    }

    /**
     * Returns false before the first show, since no dialog exists yet.
     */
    public boolean isShowing() {
        if (dialog != null)
            return dialog.isShowing();
        return false;
    }

    /**
     * 关闭对话框
     */
    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Set title
     *
     * @param title
     * @return this builder
     */
    public DialogBuilder setTitle(final CharSequence title) {
        this.title = title;
        if (dialogViews != null)
            dialogViews.setTitle(title);
        return this;
    }

    /**
     * Set message
     *
     * @param message
     * @return this builder
     */
    public DialogBuilder setMessage(final CharSequence message) {
        this.message = message;
        if (dialogViews != null)
            dialogViews.setMessage(message);
        return this;
    }


    /**
     * Set positive button
     *
     * @param text
     * @param listener
     * @return this builder
     */
    public DialogBuilder setPositiveButton(String text,
                                           PositiveClickListener listener) {
        // Only stored; it takes effect when DialogViews is built, so a button set after the first
        // show never appears.
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    /**
     * Set negative button
     *
     * @param text
     * @param listener
     * @return this builder
     */
    public DialogBuilder setNegativeButton(String text,
                                           final NegativeClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    /**
     * Null and zero-length labels both count as empty, and an empty label leaves that button as
     * the layout defines it.
     */
    private boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public interface PositiveClickListener {
        void onClick(View v);
    }

    public interface NegativeClickListener {
        void onClick(View v);
    }

    /**
     * Custom AlertDialog content
     */
    private class DialogViews {

        private final Window window;
        private final TextView titleView;
        private final TextView messageView;
        private final LinearLayout buttonLayout;

        private DialogViews() {
            // The dialog is shown before its window is configured and given content; every step
            // below acts on that live window.
            dialog = new AlertDialog.Builder(context).create();
            dialog.show();
            // Clearing these two window flags lets views inside the dialog take focus and use the
            // soft keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
            window = dialog.getWindow();
            View contentView = LayoutInflater.from(context).inflate(R.layout.layout_material_dialog,null);
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            window.setBackgroundDrawableResource(R.drawable.material_card);
            window.setContentView(contentView);
            titleView = window.findViewById(R.id.title);
            messageView = window.findViewById(R.id.message);

            buttonLayout = window.findViewById(R.id.buttonLayout);
            Button positiveButton = buttonLayout.findViewById(R.id.btn_p);
            Button negativeButton = buttonLayout.findViewById(R.id.btn_n);
            // Copies values set before show into the views; later changes arrive through the outer
            // setters.
            if (title != null)
                setTitle(title);

            if (message != null)
                setMessage(message);

            // A button is made visible and wired only when a non-empty label was set before the
            // first show.
            if (!isEmpty(positiveText)) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(positiveText);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, so the listener runs with this dialog already closed
                        // and may open another one.
                        dialog.dismiss();
                        if (positiveListener != null)
                            positiveListener.onClick(v);
                    }
                });
            }

            if (!isEmpty(negativeText)) {
                negativeButton.setVisibility(View.VISIBLE);

                negativeButton.setText(negativeText);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (negativeListener != null)
                            negativeListener.onClick(v);
                    }
                });
            }
            // Touches outside do not close the dialog, but the back key still cancels it;
            // cancelling calls neither button listener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

        }

        public void setTitle(CharSequence title) {
            titleView.setText(title);
        }

        public void setMessage(CharSequence message) {
            // messageView is null-checked while titleView is not, so the layout must contain a
            // title view.
            if (messageView != null) {
                messageView.setText(message);
            }
        }


    }
}
