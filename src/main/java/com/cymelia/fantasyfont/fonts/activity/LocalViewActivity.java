/*
 * Shows the fonts held by a LocalFontAdapter in a two-column grid and lets the user select
 * downloaded fonts and delete their files. Screen changes go through a main-looper Handler as
 * numbered messages: 1 reveals the loaded list, 2 hides it, 3 cancels any load in progress and
 * refreshes the adapter, and 4 leaves selection and empties the chosen fonts. A long press on a
 * downloaded font turns on selectionMode, after which taps add or remove fonts in the adapter's
 * selected list, the title shows the count and the delete button removes those files. Outside
 * selection mode a tap opens FontActivity for the font.
 */
package com.cymelia.fantasyfont.fonts.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.FontCountListener;
import com.cymelia.fantasyfont.fonts.RecyclerTouchListener;
import com.cymelia.fantasyfont.fonts.adapters.FontItemHolder;
import com.cymelia.fantasyfont.fonts.adapters.LocalFontAdapter;
import com.cymelia.fantasyfont.fonts.util.DisplayUtils;
import com.cymelia.fantasyfont.fonts.util.FontUtils;
import com.cymelia.fantasyfont.fonts.util.LocaleUtil;
import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;

import java.io.File;

public class LocalViewActivity extends EntryActivity implements View.OnClickListener, FontCountListener {
    private TextView titleText;
    private TextView allSelectView;
    private LocalFontAdapter adapter;
    private AlertDialog dialog;
    private PopupWindow popupWindow;

    /**
     * Set by a long press on a downloaded font and cleared by back, by either exit from the in-use
     * font dialog, and after a delete; while true, taps toggle selection instead of opening a
     * font.
     */
    private boolean selectionMode = false;
    /**
     * True once a font has been added or removed, even if a removal leaves zero selected; only
     * message 4 clears it. It gates both the delete dialog and the select-all popup.
     */
    private boolean hasSelection = false;
    /**
     * Bound to the main looper, so every view change here runs on the UI thread, and messages are
     * handled in the order sent, which reloadFontList and onFontChanged depend on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1: {

                    // getDrawable(int) needs API 21, hence the NewApi suppression; swapping the
                    // window background while hiding the progress container ends the loading look.
                    LocalViewActivity.this.getWindow().setBackgroundDrawable(getDrawable(R.color.view_background));
                    if (progressContainer != null) {
                        progressContainer.setVisibility(View.GONE);
                    }

                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    if (fontList != null) {
                        fontList.setVisibility(View.VISIBLE);
                    }
                }
                break;

                case 2:
                    if (fontList != null) {
                        fontList.setVisibility(View.GONE);
                    }
                    break;

                case 3: {
                    if (adapter != null) {
                        adapter.cancelLoading();
                        adapter.refresh();
                    }
                }
                break;

                case 4: {
                    // Resets the whole selection UI: the delete button is hidden but keeps its
                    // space (INVISIBLE), the title returns to the plain heading, and the adapter's
                    // selected list is emptied.
                    hasSelection = false;
                    if (deleteButton != null) {
                        deleteButton.setVisibility(View.INVISIBLE);
                    }

                    if (dragdownView != null) {
                        dragdownView.setVisibility(View.GONE);
                    }

                    if (titleText != null) {
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(getString(R.string.my_font));
                    }

                    if (adapter != null) {
                        adapter.getSelectedFonts().clear();
                    }
                }
                break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onResume() {
        // Queues a refresh each time the screen comes back to the front so file changes made
        // elsewhere appear; the message itself runs after onResume returns.
        sendUiMessage(3);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (allSelectView != null) {
            allSelectView = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (adapter != null) {
            adapter.unregister();
            adapter = null;
        }
        if (handler != null) {
            // Drops every pending message; nulling the handler afterwards turns later
            // sendUiMessage calls into no-ops instead of touching a destroyed screen.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }


    @Override
    protected void loadFonts() {
        // Inflating replaces the stub in the layout; the null check skips inflation when the stub
        // is not found.
        ViewStub stub = findViewById(R.id.viewstub_local);
        if (stub != null) {
            stub.inflate();
        }
        showMainLayout();
    }

    private void showMainLayout() {
        fontList = findViewById(R.id.fonts_show_container);
        // A new adapter is built on each call; onDestroy unregisters whichever one is current.
        adapter = new LocalFontAdapter(this, this);

        // Only queues messages, so although it runs before the adapter is attached, the hide and
        // refresh are handled after the grid is set up below.
        reloadFontList();

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        if (fontList != null) {
            fontList.setLayoutManager(layoutManager);
            fontList.setAdapter(adapter);
            // Taps and long presses are routed to this activity's own handlers with the row's view
            // and adapter position.
            fontList.addOnItemTouchListener(new RecyclerTouchListener(this, fontList,
                    new RecyclerTouchListener.ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            LocalViewActivity.this.onItemClick(view, position);
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                            LocalViewActivity.this.onItemLongClick(view, position);
                        }
                    }));
        }
    }

    private void reloadFontList() {
        // Hide first, then refresh; since the handler keeps order, the list stays hidden until
        // onFontsLoaded sends message 1.
        sendUiMessage(2);
        sendUiMessage(3);
    }


    @Override
    protected void setupViews() {
        // Only looks up and wires views; the delete button starts GONE and is shown later by
        // addSelection or select-all.
        titleView = findViewById(R.id.title_view);
        backButton = findViewById(R.id.titlebar_back);
        View contentLayout = findViewById(R.id.content_view);

        if (contentLayout != null) {
            // Taps on the content area open the select-all popup in onClick, but only while
            // hasSelection is true.
            contentLayout.setOnClickListener(this);

        }

        titleText = findViewById(R.id.titlebar_content);
        deleteButton = findViewById(R.id.delete_btn);
        dragdownView = findViewById(R.id.dragdown_view);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (titleText != null) {
            titleText.setText(getString(R.string.my_font));
        }
        if (dragdownView != null) {
            dragdownView.setVisibility(View.GONE);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(this);
        }
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
    }

    private void sendUiMessage(int message) {
        // After onDestroy the handler is null and the message is silently dropped.
        if (handler != null) {
            handler.sendEmptyMessage(message);
        }
    }

    @Override
    public void onFontsLoaded(int count) {
        // The count is ignored. Any completion shows the list.
        sendUiMessage(1);
    }

    private void addSelection(CloudFontFile font) {

        // No duplicate check here; onItemClick tests contains before calling. Example: with
        // nothing selected, adding one font makes the title "1 " plus the selected string and
        // shows an enabled delete button.
        hasSelection = true;
        if (deleteButton != null) {
            deleteButton.setEnabled(true);
            deleteButton.setVisibility(View.VISIBLE);
        }

        if (dragdownView != null) {
            dragdownView.setVisibility(View.VISIBLE);
        }

        if (adapter != null) {
            adapter.getSelectedFonts().add(font);
        }

        if (titleText != null) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(adapter.getSelectedFonts().size() + " " + getString(R.string.selected));
        }

    }

    private void removeSelection(CloudFontFile font) {
        // Stays true even if the list empties, so the delete button below is only disabled, not
        // hidden.
        hasSelection = true;
        if (adapter != null) {
            // Removes every entry whose file name matches, not just the first; stepping i back
            // after a removal keeps the element that slid into slot i from being skipped. Example:
            // [A, A, B] minus A: i=0 removes, i returns to 0, removes again, then B at 0 is kept.
            for (int i = 0; i < adapter.getSelectedFonts().size(); i++) {
                if (adapter.getSelectedFonts().get(i).getFileName().equals(font.getFileName())) {
                    adapter.getSelectedFonts().remove(i);
                    --i;
                }
            }
        }
        if (dragdownView != null) {
            dragdownView.setVisibility(View.VISIBLE);
        }

        if (titleText != null) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(adapter.getSelectedFonts().size() + " " + getString(R.string.selected));
            // With nothing left the button stays visible but cannot be pressed.
            if (adapter.getSelectedFonts().size() < 1) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.delete_btn:
                // Nothing happens until at least one font has been added or removed.
                if (hasSelection && adapter != null) {
                    showDeleteConfirmDialog();
                }
                break;
            case R.id.titlebar_back:
                handleBack();
                break;

            case R.id.content_view: {
                if (!hasSelection) {
                    return;
                }
                allSelectView = new TextView(this);
                allSelectView.setBackgroundResource(R.drawable.back_click_bg);
                // Id 1 is what the case 1 branch below matches, since this view uses the activity
                // as its click listener.
                allSelectView.setId(1);
                allSelectView.setTextColor(Color.parseColor("#444444"));
                allSelectView.setTextSize(16);
                allSelectView.setGravity(Gravity.CENTER_VERTICAL);
                allSelectView.setText(getString(R.string.all_select));
                allSelectView.setOnClickListener(this);
                allSelectView.setLines(1);

                // The 10dp padding goes on the leading side, mirrored for right-to-left locales.
                if (LocaleUtil.isRtlLocale()) {
                    allSelectView.setPadding(0, 0, DisplayUtils.dpToPx(this, 10f), 0);
                } else {
                    allSelectView.setPadding(DisplayUtils.dpToPx(this, 10f), 0, 0, 0);
                }
                // A new 160dp by 40dp popup is built on every tap of the content view.
                popupWindow = new PopupWindow(allSelectView, DisplayUtils.dpToPx(this, 160f),
                        DisplayUtils.dpToPx(this, 40f));


                if (popupWindow != null) {
                    setupPopupWindow();
                    DisplayMetrics metrics = this.getResources().getDisplayMetrics();


                    int width = metrics.widthPixels;
                    // Horizontal offset is screen width minus 50dp minus 150dp in right-to-left
                    // locales and 50dp otherwise; vertical is 70dp in both. Example, if dpToPx
                    // multiplies by a density of 3 on a 1080px-wide screen: 1080 - 150 - 450 =
                    // 480px in RTL, 150px otherwise, 210px down.
                    if (LocaleUtil.isRtlLocale()) {
                        popupWindow.showAtLocation(titleText, 174762,
                                width -
                                        DisplayUtils.dpToPx(getApplicationContext(), 50f) -
                                        DisplayUtils.dpToPx(this, 150f),
                                DisplayUtils.dpToPx(getApplicationContext(), 70f));
                    } else {
                        popupWindow.showAtLocation(titleText, 174762,
                                (DisplayUtils.dpToPx(getApplicationContext(), 50f)),
                                (DisplayUtils.dpToPx(getApplicationContext(), 70f)));
                    }
                }
            }
            break;
            case 1:

                if (adapter != null) {
                    // Select-all is delegated to the adapter; the title then shows whatever count
                    // its selected list holds afterwards.
                    adapter.selectLocalFonts();
                }

                if (dragdownView != null) {
                    dragdownView.setVisibility(View.VISIBLE);
                }

                if (titleText != null) {
                    titleText.setText((adapter != null ? adapter.getSelectedFonts().size() : 0) + " " +
                            getString(R.string.selected));
                }

                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

                if (deleteButton != null) {
                    deleteButton.setEnabled(true);
                    deleteButton.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    private void setupPopupWindow() {

        if (popupWindow != null) {
            popupWindow.setAnimationStyle(R.style.PopupWindow);
            // Outside-touchable plus focusable lets a tap elsewhere or the back key close the
            // popup; update applies the changed settings to the window.
            popupWindow.setOutsideTouchable(true);

            popupWindow.setFocusable(true);

            popupWindow.setTouchable(true);

            popupWindow.update();


        }
    }


    private void onItemClick(View v, int position) {
        // The holder comes from the view's tag; rows without one are ignored.
        FontItemHolder viewHolder = (FontItemHolder) v.getTag();

        if (viewHolder == null) {
            return;
        }
        CloudFontFile item = viewHolder.font;

        if (selectionMode) {

            if (item != null) {
                // Fonts under these system paths cannot be selected; a warning is shown instead.
                if (item.getFile().getAbsolutePath().contains("/system/fonts/free/") ||
                        item.getFile().getAbsolutePath().contains("/system/fonts/Roboto-Regular.ttf")) {
                    if (notifier != null) {
                        notifier.setMessage(getString(R.string.system_font_warning)).show();

                    }
                    return;
                }
                if (adapter != null) {
                    // A file whose name contains the current font's name cannot be selected; the
                    // dialog also ends selection mode.
                    if (item.getFileName().contains(FontUtils.getCurrentFontName())) {
                        showUsedFontDialog();
                    } else {
                        // Any select-all state is cleared before a single font is toggled.
                        adapter.setAllSelected(false);

                        // Toggle: a font already in the list is removed and its icon unmarked,
                        // otherwise it is marked and added.
                        if (adapter.getSelectedFonts().size() > 0) {
                            if (adapter.getSelectedFonts().contains(item)) {
                                removeSelection(item);
                                viewHolder.longPressIcon.setSelected(false);
                            } else {
                                if (viewHolder.longPressIcon != null) {
                                    viewHolder.longPressIcon.setSelected(true);
                                }
                                addSelection(item);
                            }
                        } else {
                            if (viewHolder.longPressIcon != null) {
                                viewHolder.longPressIcon.setSelected(true);
                            }
                            addSelection(item);
                        }
                    }
                }
            }
        } else if (!resultPending) {

            // Set before the path check, so while it stays true a second quick tap cannot start
            // FontActivity again.
            resultPending = true;
            if (item != null && (item.getFile().getAbsolutePath().contains("/Fantasyfont/download/fonts") ||
                    item.getFile().getAbsolutePath().contains("/system/fonts/free") ||
                    item.getFile().getAbsolutePath().contains("/system/fonts/Roboto-Regular.ttf"))) {
                int colorId = -1;
                if (item.getFileName() != null) {
                    // Colour ids are stored under the file name up to its first dash, e.g.
                    // "Foo-Bold.ttf" reads the key "Foo"; a null file name sends -1.
                    colorId = SharedPrefsUtil.getInt(getApplicationContext(), item.getFileName().split("-")[0]);
                }

                Intent fontIntent = new Intent(this, FontActivity.class);
                Bundle bundleObj = new Bundle();

                if (!TextUtils.isEmpty(fromPack)) {
                    bundleObj.putString("frompack", fromPack);
                }
                bundleObj.putSerializable("tag", item); //pass font item object to the FontActivity

                bundleObj.putInt("ColorId", colorId);
                bundleObj.putInt("view_position", position);
                bundleObj.putInt("local_type", 0);
                fontIntent.putExtras(bundleObj);
                startActivity(fontIntent);
            }

        }
    }

    private void onItemLongClick(View v, int position) {
        FontItemHolder viewHolder = (FontItemHolder) v.getTag();
        if (viewHolder == null) {
            return;
        }

        CloudFontFile item = viewHolder.font;

        // Only downloaded fonts start selection; long presses on system fonts do nothing.
        if (item != null && item.getFile() != null && item.getFile()
                .getAbsolutePath().contains("/Fantasyfont/download/fonts")) {
            if (!selectionMode) {
                // Set before the in-use check, so when the dialog shows it is the dialog's
                // handlers that turn selection mode off again.
                selectionMode = true;
                if (item.getFileName().contains(FontUtils.getCurrentFontName())) {
                    showUsedFontDialog();
                } else {
                    if (adapter != null) {
                        adapter.setSelectable(true);
                    }
                    addSelection(item);
                }
            }

            // Called on every long press of a downloaded font, even when selection mode was
            // already on.
            if (adapter != null) {
                adapter.setSelectionMode(selectionMode);
            }
        }

    }

    private void showUsedFontDialog() {
        View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_view, null);
        TextView title = dialogView.findViewById(R.id.dialog_title);
        TextView contentText = dialogView.findViewById(R.id.dialog_content);
        title.setText(getString(R.string.delete_usedfont_title));
        contentText.setText(getString(R.string.delete_usedfont_massage));
        TextView ok = dialogView.findViewById(R.id.dialog_button);
        ok.setText(getString(R.string.yes));
        // The dialog is shown first and its window content replaced afterwards with the custom
        // layout, so the button is looked up through the window rather than the inflated view.
        dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
        if (dialog != null) {
            dialog.show();
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionMode = false;
                    if (adapter != null) {
                        adapter.setSelectionMode(selectionMode);
                        adapter.setAllSelected(false);
                    }

                    if (handler != null) {
                        handler.sendEmptyMessage(4);
                    }
                    dialog.dismiss();
                }
            });
            // Cancelling by back or an outside tap resets selection the same way as the button,
            // without a dismiss call since cancelling already closes the dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    selectionMode = false;
                    if (adapter != null) {
                        adapter.setSelectionMode(selectionMode);
                        adapter.setAllSelected(false);
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(4);
                    }
                }
            });

        }
    }

    private void showDeleteConfirmDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.delete_dialog_title).
                setMessage(R.string.delete_dialog_content).setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* User clicked OK button */
                        int selectedCount = adapter.getSelectedFonts().size();
                        for (int i = 0; i < selectedCount; ++i) {
                            String path = adapter.getSelectedFonts().get(i).getFile().getAbsolutePath();
                            File delFont = new File(path);
                            delFont.delete();
                        }
                        onFilesDeleted(selectedCount);
                    }
                }).setNegativeButton(R.string.login_cancel, null).create().show();
    }


    private void onFilesDeleted(int selectedCount) {
        if (selectedCount > 0) {
            // Runs while the selected list is still filled: message 4, which empties it, is only
            // queued below and handled after this method returns.
            adapter.removeSelectedFromLocal();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (adapter != null) {
            // Every path through a confirmed delete ends selection mode, including a count of
            // zero.
            adapter.setSelectionMode(false);
            sendUiMessage(4);
            selectionMode = false;
            adapter.setSelectable(false);
            adapter.setAllSelected(false);
        }
    }


    private void handleBack() {
        // Back first leaves selection mode; only a back press outside selection mode closes the
        // screen.
        if (selectionMode) {
            if (adapter != null) {
                adapter.setSelectionMode(false);
            }
            sendUiMessage(4);
            selectionMode = false;
        } else {
            this.finish();
        }

        // Runs on both branches so the adapter never keeps selectable or select-all state after
        // back.
        if (adapter != null) {
            adapter.setSelectable(false);
            adapter.setAllSelected(false);
        }
    }

    @Override
    public void onLoadError(Exception exception) {

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes to handleBack and super.onKeyDown is skipped for it, so the
            // default back handling cannot close the screen while selecting.
            handleBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onFontChanged() {
        // Same sequence as reloadFontList: hide the list and reload it.
        sendUiMessage(2);
        sendUiMessage(3);
    }
}
