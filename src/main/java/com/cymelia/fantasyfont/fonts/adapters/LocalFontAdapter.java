/*
 * Shows device fonts from the LocalFonts scanner in a grid whose first entry, once a scan
 * finishes, is a built-in default font. refresh starts a scan; the registered ScanListener
 * rebuilds the lists, drops repeated file names, redraws and reports the count. A selection mode
 * marks fonts through a long-press icon. selectLocalFonts selects the scanned fonts minus bundled
 * free ones and the applied one, and removeSelectedFromLocal takes selected fonts out of the shown
 * list. Card colors are read from and written to shared preferences under each font's base name,
 * and typefaces are cached by display name.
 */
package com.cymelia.fantasyfont.fonts.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.FontCountListener;
import com.cymelia.fantasyfont.fonts.ThemeColors;
import com.cymelia.fantasyfont.fonts.d.ResourceLoader;
import com.cymelia.fantasyfont.fonts.fontfiles.LocalFonts;
import com.cymelia.fantasyfont.fonts.util.FontUtils;
import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFontAdapter extends RecyclerView.Adapter {

    /**
     * What the grid shows: defaultFont followed by localFonts, with later entries that repeat a
     * file name removed.
     */
    private final List<CloudFontFile> displayedFonts = new ArrayList<>();
    /**
     * Fonts from the last finished scan, minus any taken out by removeSelectedFromLocal.
     */
    private final List<CloudFontFile> localFonts = new ArrayList<>();

    private final List<CloudFontFile> pendingFonts = new ArrayList<>();
    /**
     * Fonts the user has marked; bindItem matches them against shown fonts both by equality and by
     * file name.
     */
    private final List<CloudFontFile> selectedFonts = new ArrayList<>();
    private final LocalFonts fontLoader;

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Typefaces keyed by display name, so each font file is parsed once per adapter.
     */
    private final Map<String, Object> typefaceCache = new HashMap<>();

    private CloudFontFile defaultFont;
    private FontCountListener countListener = null;

    /**
     * While true, eligible cards can show the long-press icon; switching it off clears the
     * selection.
     */
    private boolean selectionMode = false;
    private final Drawable localPicDrawable;
    private boolean ready = false;

    /**
     * Gates showing the long-press icon in selection mode; when false, the icon stays hidden even
     * in that mode.
     */
    private boolean selectable = false;
    /**
     * Forces every shown long-press icon to selected; cleared whenever selectable is turned off.
     */
    private boolean allSelected = false;

    /**
     * Builds defaultFont before registering the listener, so any finished scan can put it first in
     * displayedFonts. The drawable for the check icon is loaded once here and reused on every
     * bind.
     */
    public LocalFontAdapter(Context context, FontCountListener listener) {
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(this.context);
        initDefaultFont();

        this.fontLoader = LocalFonts.getInstance();
        fontLoader.addListener(localFontsListener);
        localPicDrawable = ResourceLoader.getDrawable(this.context, "reflection_list_item_local_pic");
        setCountListener(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.reflection_grid_item, null);
        return new GridItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GridItemHolder gridItemHolder = (GridItemHolder) holder;
        bindItem(gridItemHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return displayedFonts.size();
    }

    /**
     * Removes the listener the constructor added to LocalFonts.
     */
    public void unregister() {
        fontLoader.removeListener(localFontsListener);
    }

    /**
     * Sets allSelected, copies every local font into the selection, strips free fonts and the
     * applied font from it, then redraws.
     */
    public void selectLocalFonts() {
        setAllSelected(true);
        selectedFonts.clear();
        selectedFonts.addAll(localFonts);
        removeSystemFonts();
        notifyDataSetChanged();
    }

    /**
     * Turning selection off also clears allSelected; turning it on leaves allSelected as it was.
     * Neither call redraws.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!selectable) {
            allSelected = selectable;
        }
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    // Drops bundled free fonts and the currently applied font from the selection.
    private void removeSystemFonts() {
        if (selectedFonts != null && selectedFonts.size() > 0) {
            // After a removal, i steps back so the element that shifted into slot i is tested too.
            // With free fonts at 0 and 1, removing slot 0 moves the other to 0, and i-- lets the
            // next pass test it.
            for (int i = 0; i < selectedFonts.size(); i++) {
                String filePath = selectedFonts.get(i).getFile().getAbsolutePath();
                String fileName = selectedFonts.get(i).getFileName();
                if (filePath.contains("system/fonts/free") || fileName.contains(FontUtils.getCurrentFontName())) {
                    selectedFonts.remove(i);
                    i--;
                }
            }
        }
    }


    /**
     * Removes from localFonts each font that is selected or shares a file name with a selected
     * font, then rebuilds displayedFonts as defaultFont plus what remains. Nothing changes when
     * either list is empty. It neither redraws nor clears the selection, so the redraw has to come
     * from the caller.
     */
    public void removeSelectedFromLocal() {
        if (localFonts != null && localFonts.size() > 0 && selectedFonts != null && selectedFonts.size() > 0) {
            for (int i = 0; i < localFonts.size(); i++) {
                if (!selectedFonts.contains(localFonts.get(i))) {
                    for (int j = 0; j < selectedFonts.size(); j++) {
                        if (selectedFonts.get(j).getFileName().equals(localFonts.get(i).getFileName())) {
                            localFonts.remove(i);
                            // Stepping back after a removal keeps the entry that moved into slot i
                            // from being skipped.
                            i--;
                            break;
                        }
                    }
                } else {
                    localFonts.remove(i);
                    i--;
                }
            }

            displayedFonts.clear();
            displayedFonts.add(defaultFont);
            displayedFonts.addAll(localFonts);
        }
    }

    /**
     * Leaving selection mode empties the selection; either way the grid is redrawn so the
     * long-press icons update.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!this.selectionMode) {
            selectedFonts.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes the caller makes affect which cards
     * bindItem marks.
     */
    public List<CloudFontFile> getSelectedFonts() {
        return selectedFonts;
    }

    /**
     * Clears pendingFonts and starts a LocalFonts scan; the shown lists change only when
     * onScanFinished runs.
     */
    public void refresh() {
        pendingFonts.clear();
        fontLoader.startScan();
    }

    /**
     * Asks LocalFonts to stop the running scan; on cancellation the listener clears only
     * pendingFonts.
     */
    public void cancelLoading() {
        fontLoader.cancelScan();
    }

    /**
     * Creates the FontItemHolder once per item view and stores it as the tag, which bindItem reads
     * back.
     */
    class GridItemHolder extends RecyclerView.ViewHolder {

        public GridItemHolder(View view) {
            super(view);
            FontItemHolder holder = new FontItemHolder();
            ResourceLoader.setupItemView(context, holder, view);
            itemView.setTag(holder);
        }
    }

    /**
     * Keeps the first entry for each file name and removes later ones, so defaultFont at index 0
     * wins over a scanned file with the same name. j walks down from the end, so a removal never
     * shifts an index still to be visited. Null entries are skipped.
     */
    private void removeDuplicateFonts() {
        if (displayedFonts != null && displayedFonts.size() > 1) {
            for (int i = 0; i < displayedFonts.size() - 1; i++) {
                for (int j = displayedFonts.size() - 1; j > i; j--) {
                    if (displayedFonts.get(j) != null && displayedFonts.get(i) != null && displayedFonts.get(j).getFileName().equals(displayedFonts.get(i).getFileName())) {
                        displayedFonts.remove(j);
                    }
                }
            }
        }
    }

    /**
     * Fills one card from displayedFonts[position] in steps: color, name, check icon, long-press
     * icon, then typeface.
     */
    private void bindItem(View view, int position) {
        FontItemHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.reflection_grid_item, null);
            holder = new FontItemHolder();
            ResourceLoader.setupItemView(context, holder, view);
        } else {
            holder = (FontItemHolder) view.getTag();
        }

        holder.font = displayedFonts.get(position);

        int maxColor = 8;
        int colorId;

        if (holder.font != null && holder.font.getFile() != null) {

            if (holder.font.getFile().getAbsolutePath().contains("system/fonts/free")) {
                // Free fonts get a color by position, remembered for the font's base name.
                colorId = (position + 1) % maxColor;
                // Offset by one from FontListAdapter: position 7 gives (7 + 1) % 8 = 0, so text
                // color primaryColors[0] and drawable reflection_grid_item_card_bg1.
                String colorTag = "reflection_grid_item_card_bg" + (colorId + 1);
                Drawable cardBackground = ResourceLoader.getDrawable(context, colorTag);
                if (holder.cardLayout != null) {
                    holder.cardLayout.setBackground(cardBackground);
                }
                if (holder.nameView != null) {
                    holder.nameView.setTextColor(ThemeColors.primaryColors[colorId]);
                }

                SharedPrefsUtil.putInt(context.getApplicationContext(),
                        holder.font.getFileName().split("-")[0], colorId);
            } else {

                // Other fonts, including defaultFont, whose path is outside system/fonts/free,
                // reuse the color saved under their base name. A negative value sets only the text
                // color, from (position + 1) % 8, and leaves the card background as the recycled
                // view had it.
                if (holder.font.getFileName() != null) {
                    int color = SharedPrefsUtil.getInt(context.getApplicationContext(), holder.font.getFileName().split("-")[0]);
                    if (color >= 0) {
                        if (holder.cardLayout != null) {
                            holder.cardLayout.setBackground(ResourceLoader.getDrawable(context, "reflection_grid_item_card_bg" + (color + 1)));
                        }
                        if (holder.nameView != null) {
                            holder.nameView.setTextColor(ThemeColors.primaryColors[color]);
                        }
                    } else {
                        if (holder.nameView != null) {
                            holder.nameView.setTextColor(ThemeColors.primaryColors[(position + 1) % maxColor]);
                        }
                    }

                }
            }
        }


        // Hidden first; the selection-mode check below shows it again only where it applies.
        if (holder.longPressIcon != null) {
            holder.longPressIcon.setVisibility(View.INVISIBLE);
        }

        if (holder.font != null) {

            String name = holder.font.getName();
            if (name != null) {
                name = name.trim();
                if (holder.nameView != null) {
                    holder.nameView.setText(name);
                }
            }
        }

        // In both path branches, the icon is shown and selected only when the file name contains
        // the applied font's name; otherwise it is hidden.
        if (holder.font != null && holder.font.getFile() != null) {
            if (holder.font.getFile().getAbsolutePath().contains("system/fonts/free")) {
                if (holder.font.getFileName().contains(FontUtils.getCurrentFontName())) {
                    if (holder.checkIcon != null) {
                        holder.checkIcon.setVisibility(View.VISIBLE);
                        ((ImageView) holder.checkIcon).setImageDrawable(localPicDrawable);
                        holder.checkIcon.setSelected(true);
                    }
                } else {
                    if (holder.checkIcon != null) {
                        holder.checkIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (holder.font.getFileName().contains(FontUtils.getCurrentFontName())) {
                    if (holder.checkIcon != null) {
                        holder.checkIcon.setVisibility(View.VISIBLE);
                        ((ImageView) holder.checkIcon).setImageDrawable(localPicDrawable);
                        holder.checkIcon.setSelected(true);
                    }
                } else {
                    if (holder.checkIcon != null) {
                        holder.checkIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        final Drawable longPressBg = ResourceLoader.getDrawable(context, "reflection_item_longpress_bg");
        if (holder.longPressIcon != null) {
            ((ImageView) holder.longPressIcon).setImageDrawable(longPressBg);
        }

        if (holder.font != null && holder.font.getFile() != null) {
            // In selection mode the default font, bundled free fonts and the applied font get no
            // long-press icon. Outside selection mode it is hidden for every card.
            if (selectionMode && !holder.font.getFileName().equals("Roboto-Regular.ttf") && !holder.font.getFile().getAbsolutePath().contains("system/fonts/free") && !holder.font.getFileName().contains(FontUtils.getCurrentFontName())) {

                if (selectable) {
                    if (holder.longPressIcon != null) {
                        holder.longPressIcon.setVisibility(View.VISIBLE);
                        // Marked if this object is in the selection or any selected font has the
                        // same file name.
                        if (selectedFonts.contains(holder.font)) {
                            holder.longPressIcon.setSelected(true);
                        } else {
                            holder.longPressIcon.setSelected(false);
                        }
                        for (CloudFontFile selectedFont : selectedFonts) {
                            if (selectedFont.getFileName().equals(holder.font.getFileName())) {
                                holder.longPressIcon.setSelected(true);
                            }
                        }
                        // allSelected overrides both checks above and marks the icon regardless of
                        // the selection list.
                        if (allSelected) {
                            if (holder.longPressIcon != null) {
                                holder.longPressIcon.setSelected(true);
                            }
                        }
                    }
                }


            } else {
                if (holder.longPressIcon != null) {
                    holder.longPressIcon.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Same cache-by-display-name logic as FontListAdapter, but it parses the font's main file.
        // A missing file leaves the typeface unchanged, and a parse or set failure drops the entry
        // and uses Typeface.DEFAULT.
        if (holder.font != null) {
            String name = holder.font.getName();
            File file = holder.font.getFile();

            if (file != null && file.exists()) {
                if (typefaceCache.containsKey(name)) {
                    Typeface typeface = (Typeface) typefaceCache.get(name);
                    try {
                        if (holder.nameView != null) {
                            holder.nameView.setTypeface(typeface);
                        }
                    } catch (Exception ex) {
                        typefaceCache.remove(name);
                        if (holder.nameView != null) {
                            holder.nameView.setTypeface(Typeface.DEFAULT);
                        }
                    }
                } else {
                    try {
                        Typeface typeface = Typeface.createFromFile(file);
                        typefaceCache.put(name, typeface);
                        if (holder.nameView != null) {
                            holder.nameView.setTypeface(typeface);
                        }
                    } catch (Exception ex) {
                        typefaceCache.remove(name);
                        if (holder.nameView != null) {
                            holder.nameView.setTypeface(Typeface.DEFAULT);
                        }
                    }
                }
            }
        }

        holder.position = position;
        view.setTag(holder);
    }

    /**
     * Rebuilds both lists from scratch after each scan, so earlier removals from localFonts do not
     * survive a rescan.
     */
    private final LocalFonts.ScanListener localFontsListener = new LocalFonts.ScanListener() {
        @Override
        public void onScanFinished() {
            ArrayList<CloudFontFile> fontFiles = fontLoader.getFonts();

            displayedFonts.clear();
            localFonts.clear();


            if (fontFiles != null) {
                localFonts.addAll(fontFiles);
                displayedFonts.add(defaultFont);
                displayedFonts.addAll(localFonts);

                removeDuplicateFonts();
                notifyDataSetChanged();

            } else {
                // With no scan result, the grid shows only the default font.
                displayedFonts.add(defaultFont);
                notifyDataSetChanged();
            }

            // The count includes the default entry: three distinct scanned fonts report 4.
            if (countListener != null) {
                countListener.onFontsLoaded(displayedFonts.size());
            }

        }

        // Leaves displayedFonts and localFonts as the last finished scan set them.
        @Override
        public void onScanCancelled() {
            pendingFonts.clear();
        }
    };

    private void setCountListener(FontCountListener listener) {
        this.countListener = listener;
    }

    /**
     * Builds the first grid entry, pointing at a font file under /system/fonts and named from the
     * default_font string resource, with locale "all". bindItem compares its file name to keep it
     * out of selection.
     */
    private void initDefaultFont() {
        defaultFont = new CloudFontFile();
        if (defaultFont != null) {
            defaultFont.setName(context.getString(R.string.default_font));
            defaultFont.setFileName("Roboto-Regular.ttf");
            defaultFont.setVersion("1.0");
            defaultFont.setSize("114976");
            defaultFont.setLocale("all");

            defaultFont.setFile(new File("/system/fonts/Roboto-Regular.ttf"));
        }
    }
}
