/*
 * Base activity that routes view inflation through ViewPump and can install a Calligraphy
 * interceptor using the user's chosen font path. It finishes itself when a local "font applied"
 * broadcast arrives. It rescales on-screen text when the system font scale changes. It also
 * forwards lifecycle callbacks, outgoing intents and broadcasts to Enhance. The receiver is
 * registered in onCreate and unregistered in onDestroy, so subclasses must call through to super
 * in both.
 */
package com.cymelia.fantasyfont.fonts.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelia.fantasyfont.R;
import com.cymelia.fantasyfont.fonts.util.UserFontStore;
import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayDeque;
import java.util.Deque;

public class BaseActivity extends Activity {

    // Wrap the context so that ViewPump can intercept view inflation
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public boolean restartRequested = false;
    /**
     * Font scale seen at creation or at the last font-scale change; onConfigurationChanged
     * compares against it and then updates it.
     */
    private float lastFontScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Enhance.onActivityCreate(this, savedInstanceState);

        lastFontScale = getResources().getConfiguration().fontScale;

        // ViewPump.init sets a process-wide configuration. Clearing the flag right after means the
        // interceptor is rebuilt only when UserFontStore.enabled is set to true again, and later
        // activities reuse the existing setup.
        if (UserFontStore.enabled) {
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath(UserFontStore.getInstance(this).getUserFontPath())
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
            UserFontStore.enabled = false;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cymelia.fantasyfont.ACTION_FONT_APPLIED");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Local broadcasts only reach receivers in this process. Every activity derived from this
        // class is closed when any part of the app sends ACTION_FONT_APPLIED.
        localBroadcastManager.registerReceiver(fontAppliedReceiver, intentFilter);
    }

    /**
     * Initialised as a field, so it already exists when onCreate registers it and when onDestroy
     * unregisters it.
     */
    private BroadcastReceiver fontAppliedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.cymelia.fantasyfont.ACTION_FONT_APPLIED".equals(intent.getAction())) {
                // Close this activity once a font has been applied
                finish();
            }
        }
    };

    /**
     * Takes a View so a layout can name it as an onClick handler. It goes through onBackPressed so
     * the Enhance back-press hook still runs.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Enhance.onActivityResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering must pair with the registration in onCreate. Unregistering a receiver that
        // was never registered makes LocalBroadcastManager do nothing rather than throw.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fontAppliedReceiver);
        Enhance.onActivityDestroy(this);
    }

    /**
     * Walks the view tree depth-first without recursion, using the deque as a stack. Children are
     * pushed last to first, so the first child is popped first. getTextSize returns pixels while
     * setTextSize(float) takes sp, so the scale passed in must already include the pixel-to-sp
     * conversion.
     */
    private void scaleTextSizes(float scale) {
        View rootView = getWindow().getDecorView();
        Deque<View> viewStack = new ArrayDeque<>();
        viewStack.addLast(rootView);
        while(!viewStack.isEmpty()) {
            View cur = viewStack.getLast();
            viewStack.pollLast();
            // A ViewGroup is only descended into, never scaled. Only leaf TextViews, including
            // subclasses such as Button, have their size changed.
            if (cur instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)cur;
                for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
                    viewStack.addLast(viewGroup.getChildAt(i));
                }
            } else if (cur instanceof TextView) {
                TextView tv = (TextView) cur;
                tv.setTextSize(tv.getTextSize() * scale);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.fontScale != lastFontScale) {
            float difference = newConfig.fontScale - lastFontScale;
            // Absolute value of the change. Changes of 0.001 or less are treated as float noise
            // and skipped, but lastFontScale is still updated below.
            difference = difference > 0.f ? difference : difference * -1.f;
            if (difference > 0.001) {
                // Example: fontScale going from 1.0 to 1.3 gives deltaFont 1.3. If scaledDensity
                // is then 3.9, deltaFont = 1.3 / 3.9 ≈ 0.333, and a 30 px text is set to 10 sp,
                // which is 39 px at the new scale.
                float deltaFont = newConfig.fontScale / lastFontScale;
                float displayScaledDensity = getResources().getDisplayMetrics().scaledDensity;
                deltaFont /= displayScaledDensity;
                scaleTextSizes(deltaFont);
            }
            lastFontScale = newConfig.fontScale;
        }
    }

    /**
     * Enhance is told of the pause after the platform's own onPause, unlike DialogActivity, which
     * notifies it first.
     */
    @Override public void onPause() { super.onPause(); Enhance.onActivityPause(this); }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND) public void startActivity(Intent intent) { InjectionUtils.START_INJECTION();
        // When Enhance claims the intent, the method returns early and the platform never starts
        // the activity.
        if (Enhance.interceptIntent(this, intent))
        { return; }
        InjectionUtils.END_INJECTION();
        super.startActivity(intent); }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND) public void sendBroadcast(Intent intent) { InjectionUtils.START_INJECTION();
        // Broadcasts with the action "com.fgl.INVOKE" are handed to Enhance in-process and never
        // reach the system. Every other broadcast is sent normally.
        if (intent.getAction().equals("com.fgl.INVOKE"))
        { Enhance.emulateBroadcastReceive(this, intent); return; }
        InjectionUtils.END_INJECTION();
        super.sendBroadcast(intent); }

    @Override
    @Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND) public void onActivityResult(int requestCode, int resultCode, Intent data) { InjectionUtils.START_INJECTION();
        // Enhance sees the result before the platform's default handling.
        Enhance.onActivityResult(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();
        super.onActivityResult(requestCode, resultCode, data); }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND) protected void onStart() { super.onStart();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityStart(this);
        InjectionUtils.END_INJECTION(); }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND) protected void onStop() { super.onStop();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityStop(this);
        InjectionUtils.END_INJECTION(); }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND) public void onBackPressed() { InjectionUtils.START_INJECTION();
        Enhance.onActivityBackPressed(this);
        InjectionUtils.END_INJECTION();
        super.onBackPressed(); }
}
