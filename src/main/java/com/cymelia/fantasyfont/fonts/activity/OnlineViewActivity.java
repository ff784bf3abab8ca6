/*
 * Presents the online font list as a two-column grid with pull-to-refresh, and switches between
 * the list, an empty-list text, a progress container and a no-network panel. loadFonts inflates
 * the online layout stub, and showMainLayout binds the views, checks connectivity and attaches an
 * adapter that is given the activity itself. onFontsLoaded and onLoadError never touch views
 * directly: they post numbered messages to uiHandler, whose switch applies each screen state on
 * the main thread. onDestroy clears the handler queue and nulls the view fields, so every later
 * path guards on null. Tapping a grid item opens FontActivity with the chosen font in a bundle.
 */
package com.cymelia.fantasyfont.fonts.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.cloudfont.CloudFontFile;
import com.cymelia.fantasyfont.cloudfont.FontCountListener;
import com.cymelia.fantasyfont.fonts.analytics.FontEventLogger;
import com.cymelia.fantasyfont.fonts.adapters.FontItemHolder;
import com.cymelia.fantasyfont.fonts.adapters.FontListAdapter;
import com.cymelia.fantasyfont.fonts.application.MagicFontApp;
import com.cymelia.fantasyfont.fonts.network.NetworkUtil;
import com.cymelia.fantasyfont.fonts.RecyclerTouchListener;
import com.cymelia.fantasyfont.fonts.ui.PullToRefreshFrameLayout;
import com.cymelia.fantasyfont.fonts.util.SharedPrefsUtil;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;

public class OnlineViewActivity extends EntryActivity implements View.OnClickListener, FontCountListener {

	private PullToRefreshFrameLayout pullRefreshLayout;
	private TextView noFontsText;
	private View noNetworkView;
	private TextView clickRefreshView;
	private FontListAdapter fontAdapter;
	// 1: fonts shown, 2: no fonts, 3: refresh list, 4: no network, 5/6: messages
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (OnlineViewActivity.this.noFontsText != null) {
						OnlineViewActivity.this.noFontsText.setVisibility(View.GONE);
					}
					if (OnlineViewActivity.this.pullRefreshLayout != null) {
						OnlineViewActivity.this.pullRefreshLayout.setVisibility(View.VISIBLE);
					}
					if (fontList != null) {
						fontList.setVisibility(View.VISIBLE);
					}
					if (progressContainer != null) {
						progressContainer.setVisibility(View.GONE);
					}
					if (noNetworkView != null) {
						noNetworkView.setVisibility(View.GONE);
					}
					break;
				case 2:
					if (OnlineViewActivity.this.noFontsText != null) {
						OnlineViewActivity.this.noFontsText.setVisibility(View.VISIBLE);
					}
					if (fontList != null) {
						fontList.setVisibility(View.GONE);
					}
					if (OnlineViewActivity.this.pullRefreshLayout != null) {
						OnlineViewActivity.this.pullRefreshLayout.setVisibility(View.GONE);
					}
					if (progressContainer != null) {
						progressContainer.setVisibility(View.GONE);
					}
					if (noNetworkView != null) {
						noNetworkView.setVisibility(View.GONE);
					}
					break;
				// Only redraws the existing rows; it changes no visibility.
				case 3:
					if (fontAdapter != null) {
						fontAdapter.notifyDataSetChanged();
					}
					break;
				case 4:
					if (OnlineViewActivity.this.noFontsText != null) {
						OnlineViewActivity.this.noFontsText.setVisibility(View.GONE);
					}
					if (fontList != null) {
						fontList.setVisibility(View.GONE);
					}
					if (OnlineViewActivity.this.pullRefreshLayout != null) {
						OnlineViewActivity.this.pullRefreshLayout.setVisibility(View.GONE);
					}
					if (progressContainer != null) {
						progressContainer.setVisibility(View.GONE);
					}
					if (noNetworkView != null) {
						noNetworkView.setVisibility(View.VISIBLE);
					}
					break;
				case 5:
					if (OnlineViewActivity.this.notifier != null) {
						OnlineViewActivity.this.notifier.setMessage(getString(R.string.check_network)).show();
					}
					break;
				case 6:
					// Message 6 comes from scrollListener, which keeps at most one of them queued
					// at a time.
					if (notifier != null) {
						notifier.setMessage(getString(R.string.no_more_data)).show();
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Views are dropped so later callbacks fall through their null checks. The pull-to-refresh
		// runnable posted in setupPullToRefresh also reads these fields.
		if (pullRefreshLayout != null) {
			pullRefreshLayout = null;
		}
		if (noFontsText != null) {
			noFontsText = null;
		}
		if (noNetworkView != null) {
			noNetworkView = null;
		}
		if (progressContainer != null) {
			progressContainer = null;
		}
		if (clickRefreshView != null) {
			clickRefreshView = null;
		}
		if (fontAdapter != null) {
			fontAdapter = null;
		}
		if (uiHandler != null) {
			// Passing null removes every queued state and notice message before the handler is
			// dropped, so none of them runs after destruction.
			uiHandler.removeCallbacksAndMessages(null);
			uiHandler = null;
		}

	}

	/**
	 * Context.getDrawable(int) exists only from API 21; the annotation silences lint about that
	 * call.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void loadFonts() {
		getWindow().setBackgroundDrawable(getDrawable(R.color.view_background));

		final ViewStub stub = findViewById(R.id.viewstub_online);
		// Once a ViewStub is inflated it is replaced in the hierarchy, so a later lookup returns
		// null and inflation is not repeated.
		if (stub != null) {
			stub.inflate();
		}
		showMainLayout();
	}

	/**
	 * checkNetwork only queues message 4; the message is handled after this method returns, when
	 * fontList, noFontsText and noNetworkView are already bound.
	 */
	private void showMainLayout() {
		setupPullToRefresh();
		fontList = findViewById(R.id.fonts_show_container);
		noFontsText = findViewById(R.id.no_fonts_reference);
		bindNoNetworkViews();
		checkNetwork();
		fontAdapter = new FontListAdapter(this, this);
		// Span count 2 lays the fonts out in two columns.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
		if (fontList != null) {
			fontList.setLayoutManager(layoutManager);
			fontList.setAdapter(fontAdapter);
			fontList.setOnScrollListener(scrollListener);
			// Taps go through RecyclerTouchListener to openFont; long presses do nothing.
			fontList.addOnItemTouchListener(new RecyclerTouchListener(this, fontList, new RecyclerTouchListener.ItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					openFont(view, position);
				}

				@Override
				public void onItemLongClick(View view, int position) {

				}
			}));
		}
	}

	@Override
	protected void setupViews() {
		titleView = findViewById(R.id.title_view);
		backButton = findViewById(R.id.titlebar_back);
		backButton.setVisibility(View.GONE);
		dragdownView = findViewById(R.id.dragdown_view);
		deleteButton = findViewById(R.id.delete_btn);
		if (titleView != null) {
			titleView.setVisibility(View.VISIBLE);
		}
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}
		if (dragdownView != null) {
			dragdownView.setVisibility(View.GONE);
		}
		if (deleteButton != null) {
			deleteButton.setVisibility(View.GONE);
		}
	}

	private void setupPullToRefresh() {
		pullRefreshLayout = findViewById(R.id.test_recycler_view_frame);
		pullRefreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull may start only when PtrDefaultHandler reports that the content can be
				// pulled down.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {

				FontEventLogger.getInstance(MagicFontApp.getAppContext()).logFontListDropdown();
				// The refresh does not fetch new data here: after 1.5 s it redraws the adapter and
				// ends the refresh animation, and the null checks cover an activity destroyed in
				// the meantime.
				pullRefreshLayout.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (fontAdapter != null) {
							fontAdapter.notifyDataSetChanged();
						}
						if (pullRefreshLayout != null) {
							pullRefreshLayout.refreshComplete();
						}
					}
				}, 1500);
				// When offline, the check-network notice (message 5) appears after 1 s, before the
				// 1.5 s refresh ends.
				if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
					uiHandler.sendEmptyMessageDelayed(5, 1000);
				}
			}
		});
	}

	private void bindNoNetworkViews() {
		noNetworkView = findViewById(R.id.no_network_view);
		clickRefreshView = findViewById(R.id.click_refresh);
		clickRefreshView.setOnClickListener(this);
	}

	/**
	 * Sends nothing once onDestroy has nulled the handler.
	 */
	private void sendUiMessage(int what) {
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(what);
		}
	}

	private void checkNetwork() {
		if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
			sendUiMessage(4);
		}
	}

	/**
	 * With count 0 both messages are queued in order, so message 2 is handled last and the empty
	 * text replaces the list that message 1 showed.
	 */
	@Override
	public void onFontsLoaded(int count) {
		sendUiMessage(1);
		if (count == 0) {
			sendUiMessage(2);
		}
	}

	@Override
	public void onLoadError(Exception exception) {
		sendUiMessage(4);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// When online, this hides the no-network panel, shows progress and asks the adapter to
			// reload, and the result comes back through onFontsLoaded or onLoadError. When
			// offline, it only shows a notice.
			case R.id.click_refresh:
				if (NetworkUtil.isNetworkConnected(getApplicationContext())) {

					if (noNetworkView != null) {
						noNetworkView.setVisibility(View.GONE);
					}
					if (progressContainer != null) {
						progressContainer.setVisibility(View.VISIBLE);
					}
					if (fontAdapter != null) {
						fontAdapter.reload();
					}
				} else {
					if (fontAdapter != null) {
						notifier.setMessage(getString(R.string.no_network_massage));
						notifier.show();
					}
				}
				break;
			case R.id.titlebar_back:
				finish();
				break;
			default:
				break;
		}

	}

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// Scrolling at the bottom fires many events; the hasMessages check keeps a single "no
			// more data" notice pending, shown 500 ms later.
			if (isAtBottom() && uiHandler != null && !uiHandler.hasMessages(6)) {
				uiHandler.sendEmptyMessageDelayed(6, 500);
			}
		}
	};

	/**
	 * True when the visible extent plus the scroll offset reaches the total range, e.g. 800 + 1200
	 * >= 2000. A list shorter than the screen has offset 0 and extent at least the range, so it
	 * also counts as at the bottom; a null list gives false.
	 */
	private boolean isAtBottom() {
		return fontList != null && fontList.computeVerticalScrollExtent()
			+ fontList.computeVerticalScrollOffset() >= fontList
			.computeVerticalScrollRange();
	}


	@Override
	protected void onFontChanged() {
		if (fontAdapter != null) {
			fontAdapter.notifyDataSetChanged();
		}

	}

	private void openFont(View view, int position) {
		FontItemHolder holder = (FontItemHolder) view.getTag();
		// resultPending is set before the path check and is not cleared in this class, so once it
		// is set, later taps are ignored here.
		if (holder != null && !resultPending) {
			resultPending = true;
			CloudFontFile font = holder.font;
			Log.v("momo", "path = -->" + font);
			// Only fonts whose file path contains one of these three fragments open the detail
			// screen; for any other font a tap does nothing.
			if (font != null
					&&
					(font.getFile().getAbsolutePath()
							.contains("/Fantasyfont/download/fonts")
							||font.getFile().getAbsolutePath()
							.contains("/system/fonts/free")
					|| font.getFile().getAbsolutePath()
							.contains("/system/fonts/Roboto-Regular.ttf")))
			{
				if (fontAdapter != null) {
					Intent intent = new Intent(this, FontActivity.class);

					int colorId = -1;
					if (font.getFileName() != null) {
						// The colour id comes from preferences keyed by the file name up to its
						// first dash, e.g. "Roboto-Regular.ttf" gives the key "Roboto"; it stays
						// -1 when the file name is null.
						colorId = SharedPrefsUtil.getInt(getApplicationContext(), font.getFileName().split("-")[0]);
					}
					final Bundle bundle = new Bundle();
					if (!TextUtils.isEmpty(fromPack)) {
						bundle.putString("frompack", fromPack);
					}
					// FontActivity receives the font itself as a Serializable under "tag",
					// together with its grid position and local_type 1.
					bundle.putSerializable("tag", font);
					bundle.putInt("ColorId", colorId);
					bundle.putInt("view_position", position);
					bundle.putInt("local_type", 1);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}

}
