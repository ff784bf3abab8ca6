/*
 * Loads the font list for a locale from CloudFontQuery and binds each entry to a grid card. A
 * successful load replaces the list, puts recommended fonts first, starts downloads for a copy,
 * posts a redraw to the main looper and reports the count to the FontCountListener. Each card gets
 * its name, a recommend badge, a color saved in shared preferences under the font's base name, a
 * check icon when a local copy exists, and a typeface parsed from the font's downloaded file. The
 * constructor starts FontFinder's file scan on a new thread and then runs the first load.
 */
package com.cymelia.fantasyfont.fonts.adapters;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.cloudfont.CloudFont;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.CloudFontQuery;
import com.cymelia.fantasyfont.cloudfont.DownloadCallback;
import com.cymelia.fantasyfont.cloudfont.FindCallback;
import com.cymelia.fantasyfont.cloudfont.FontCountListener;
import com.cymelia.fantasyfont.fonts.ThemeColors;
import com.cymelia.fantasyfont.fonts.d.ResourceLoader;
import com.cymelia.fantasyfont.fonts.util.FontFinder;
import com.cymelia.fantasyfont.fonts.util.FontUtils;
import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FontListAdapter extends RecyclerView.Adapter {

    /**
     * Locale passed to the font query; the constructor runs the first load with this initial value
     * through setLocale.
     */
    private String locale = "current";

    /**
     * Backing list for the grid; each successful query replaces its whole contents, sorted with
     * recommended fonts first.
     */
    final private List<CloudFontFile> fonts = new ArrayList<>();

    final private Context context;
    final private LayoutInflater inflater;
    /**
     * Typefaces keyed by display name, so a font file is parsed once per adapter; fonts that share
     * a name share one entry.
     */
    final private Map<String, Object> typefaceCache = new HashMap<>();

    /**
     * Set true when a query returns at least one font and false when it returns an empty list; a
     * failed query leaves it as it was.
     */
    protected boolean hasFonts;
    private FontCountListener listener;
    private FontFinder fontFinder = null;

    /**
     * Keeps the application context rather than the one passed in. The listener is set before
     * setLocale starts the first load, so a callback that arrives during construction already
     * finds it.
     */
    public FontListAdapter(Context context, FontCountListener listener) {
        super();
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(this.context);
        initManager();
        setListener(listener);
        setLocale(locale);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        XmlResourceParser layout = ResourceLoader.getGridItemLayout(context);
        View view = inflater.inflate(layout, null);
        // The parser is closed right after inflating, once the view has been built from it.
        layout.close();
        return new ListItemHolder(view);
    }

    /**
     * Runs the query again with the current locale; the results go through the same callback as
     * the first load.
     */
    public void reload() {
        loadFonts();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItemHolder listItemHolder = (ListItemHolder) holder;
        bindItem(listItemHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    /**
     * Creates the FontItemHolder once per item view and stores it as the tag, which bindItem reads
     * back on every bind.
     */
    class ListItemHolder extends RecyclerView.ViewHolder {

        public ListItemHolder(View view) {
            super(view);
            FontItemHolder holder = new FontItemHolder();
            ResourceLoader.setupItemView(context, holder, view);
            itemView.setTag(holder);
        }
    }

    /**
     * Fills one card from fonts[position]. The order matters only in that the holder's font is set
     * before the file lookup, the color, the icon and the typeface are worked out from it.
     */
    private void bindItem(View view, int position) {
        CloudFontFile font = fonts.get(position);
        FontItemHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.reflection_grid_item, null);
            holder = new FontItemHolder();
            ResourceLoader.setupItemView(context, holder, view);
        } else {
            holder = (FontItemHolder) view.getTag();
        }

        if (font != null) {
            String name = font.getName();
            if (name != null) {
                name = name.trim();
                if (holder.nameView != null) {
                    holder.nameView.setText(name);
                }
            }
        }

        holder.font = font;
        // Looks for a local file for this font; whether it exists decides both the color source
        // and the check icon.
        File file = FontFinder.getInstance().findFontFile(holder.font);

        // Hidden first, so a recycled view does not keep its previous font's badge; it shows only
        // when recommend is exactly "1".
        if (holder.recommendBadge != null) {
            holder.recommendBadge.setVisibility(View.INVISIBLE);
        }
        if (holder.font != null) {
            String recommend = holder.font.getRecommend();
            if (recommend != null && recommend.length() > 0 && recommend.equals("1")) {
                if (holder.recommendBadge != null) {
                    holder.recommendBadge.setVisibility(View.VISIBLE);
                }
            }
        }

        if (file != null && file.exists()) {
            // Reuse the color stored for the local copy of this font.
            final int color = SharedPrefsUtil.getInt(context, FontUtils.getFontFileName(file).split("-")[0]);
            // Copies the color to this font's own key, which is the file name up to the first '-':
            // "Foo-Bold.ttf" uses "Foo", and a name without '-' is used whole.
            SharedPrefsUtil.putInt(context, font.getFileName().split("-")[0], color);
            if (holder.nameView != null && holder.cardLayout != null) {
                // A negative stored value falls back to the position color, the same choice made
                // for fonts with no local file.
                if (color >= 0) {
                    holder.nameView.setTextColor(ThemeColors.primaryColors[color]);
                    holder.cardLayout.setBackground(ResourceLoader.getDrawable(context, "reflection_grid_item_card_bg" + (color + 1)));
                } else {
                    holder.nameView.setTextColor(ThemeColors.primaryColors[position % 8]);
                    holder.cardLayout.setBackground(ResourceLoader.getDrawable(context, "reflection_grid_item_card_bg" + ((position % 8) + 1)));
                }
            }
        } else {
            final int maxColor = 8;
            // Cycles through eight colors: position 10 gives index 2, text color primaryColors[2]
            // and drawable reflection_grid_item_card_bg3.
            final int color = position % maxColor;
            String png = "reflection_grid_item_card_bg" + (color + 1);
            Drawable cardBackground = ResourceLoader.getDrawable(context, png);
            if (cardBackground != null && holder.cardLayout != null) {
                holder.cardLayout.setBackground(cardBackground);
            }

            if (holder.nameView != null) {
                holder.nameView.setTextColor(ThemeColors.primaryColors[color]);
            }

            if (holder.font != null && holder.font.getFileName() != null) {
                // Saves the position color under the base name, the same key LocalFontAdapter
                // reads for its cards.
                SharedPrefsUtil.putInt(context, holder.font.getFileName().split("-")[0], color);
            }

        }

        final Drawable localPicDrawable = ResourceLoader.getDrawable(context, "reflection_list_item_local_pic");
        if (holder.checkIcon != null) {
            ((ImageView) holder.checkIcon).setImageDrawable(localPicDrawable);
            // Shows the icon when the font reports itself present or a local file was found; the
            // selected state marks the font that is currently applied.
            if (holder.font.exists() || (file != null && file.exists())) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                if (holder.font != null && holder.font.getFileName() != null) {
                    // If the finder knows this file name, its simplified name is searched for
                    // inside the applied font's name; otherwise the applied name is searched for
                    // inside this file name.
                    if (fontFinder.hasFontFor(holder.font.getFileName())) {
                        holder.checkIcon.setSelected(FontUtils.getCurrentFontName().contains(fontFinder.simplifyFontName(holder.font.getFileName())));
                    } else {
                        holder.checkIcon.setSelected(holder.font.getFileName().contains(FontUtils.getCurrentFontName()));
                    }
                }


            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
        }


        applyTypeface(holder.nameView, holder.font);

        // Records the bound position and stores the holder again as the tag, which also covers a
        // view built in the null branch.
        holder.position = position;
        view.setTag(holder);
    }

    /**
     * Runs the finder's loadFontFiles on a new thread, so the constructor returns without waiting
     * for it.
     */
    private void initManager() {
        fontFinder = FontFinder.getInstance();
        new Thread() {
            @Override
            public void run() {
                fontFinder.loadFontFiles();
            }
        }.start();
    }


    /**
     * Sets the name view's typeface from the font's sub file, parsing it with
     * Typeface.createFromFile on first use and caching it under the display name. If parsing or
     * setting throws, the entry is dropped and Typeface.DEFAULT is used. When the sub file is
     * missing, nothing is set and the view keeps its current typeface.
     */
    private void applyTypeface(TextView view, CloudFontFile cloudFont) {
        if (view == null) {
            throw new RuntimeException("TextView must not be null.");
        }

        if (!(view instanceof TextView)) {
            throw new ClassCastException(view.getClass().getName() + ": Class is not a TextView ");
        }

        String name = cloudFont.getName();
        File file = cloudFont.getSubFile();

        if (file != null && file.exists()) {
            if (typefaceCache.containsKey(name)) {
                Typeface typeface = (Typeface) typefaceCache.get(name);
                try {
                    view.setTypeface(typeface);
                } catch (Exception ex) {
                    typefaceCache.remove(name);
                    view.setTypeface(Typeface.DEFAULT);
                }
            } else {
                try {
                    Typeface typeface = Typeface.createFromFile(cloudFont.getSubFile());
                    typefaceCache.put(name, typeface);
                    view.setTypeface(typeface);
                } catch (Exception ex) {
                    typefaceCache.remove(name);
                    view.setTypeface(Typeface.DEFAULT);
                }
            }
        }
    }

    /**
     * Rejects a null or empty locale with a RuntimeException, then stores it and starts a load.
     */
    private void setLocale(String locale) {
        if (locale == null) {
            throw new RuntimeException("locale must not be null.");
        }
        if ("".equals(locale)) {
            throw new RuntimeException("locale must not be ''.");
        }

        this.locale = locale;
        loadFonts();
    }

    /**
     * Asks the query for this locale's fonts. When a list comes back, it replaces the contents.
     * When the list is null with an error, the redraw and error report happen only if nothing is
     * shown yet and a listener is set, so a failed reload keeps the fonts already shown.
     */
    private synchronized void loadFonts() {
        CloudFontQuery.getInstance().findFonts(context, locale, new FindCallback() {
            @Override
            public void onFontsLoaded(List<CloudFontFile> list, Exception ex) {
                if (list != null) {
                    fonts.clear();
                    fonts.addAll(list);

                    if (fonts.size() > 0) {
                        hasFonts = true;

                        // Recommended fonts first.
                        Collections.sort(fonts, new Comparator<CloudFontFile>() {
                            @Override
                            public int compare(CloudFontFile font1, CloudFontFile font2) {
                                return compareRecommend(font1, font2);
                            }

                            // Compares font2 to font1 so the order is descending: "1" against no
                            // value gives "".compareTo("1") < 0, so the recommended font comes
                            // first. Collections.sort is stable, so equal values keep the query's
                            // order.
                            public int compareRecommend(CloudFontFile font1, CloudFontFile font2) {
                                // A font with no recommend value sorts as "".
                                return Objects.toString(font2.getRecommend(), "")
                                        .compareTo(Objects.toString(font1.getRecommend(), ""));
                            }
                        });

                        // Passes a copy, so clearing or resorting fonts on a later load leaves the
                        // list given to the downloader unchanged.
                        List<CloudFontFile> cloudFontFiles = new ArrayList<>();
                        cloudFontFiles.addAll(fonts);
                        downloadFonts(cloudFontFiles, downloadListener);

                    } else {
                        hasFonts = false;
                    }

                    // Goes through the main-looper handler, so notifyDataSetChanged runs on the
                    // main thread whichever thread delivers the callback.
                    handler.sendEmptyMessage(1);

                    if (listener != null) {
                        listener.onFontsLoaded(fonts.size());
                    }
                } else {
                    if (ex != null) {
                        if (fonts.isEmpty()) {
                            if (listener != null) {
                                handler.sendEmptyMessage(1);
                                listener.onLoadError(ex);
                            }
                        }
                    }
                }
            }
        });
    }

    private void downloadFonts(List<CloudFontFile> list, DownloadCallback listener) {
        CloudFont.downloadFonts(list, listener);
    }

    private void setListener(FontCountListener listener) {
        this.listener = listener;
    }

    /**
     * Handles only message 1, which redraws the whole list on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Progress and errors are ignored. Each finished download calls notifyDataSetChanged directly,
     * so check icons and typefaces are worked out again for files that now exist.
     */
    private final DownloadCallback downloadListener = new DownloadCallback() {
        @Override
        public void onProgress(int publishId, long pos, long totalSize, int progress) {

        }

        @Override
        public void onError(int publishId, int errorCode, String message) {

        }

        @Override
        public void onSuccess(int publishId) {
            notifyDataSetChanged();
        }
    };
}
