/*
 * Hosts the app's web pages in a WebView and shows pushes that arrive while it is in front.
 * onCreate picks the first page, which is the URL carried by a notification tap or else the home
 * URL. It then asks RestServiceFactory to clear the badge, using the push id and device token kept
 * in AppPreferences. The broadcast receiver lives from onResume to onPause, and its Open button
 * loads the push URL into the same WebView.
 */
package com.quavatro.ezyprocure.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.quavatro.ezyprocure.R;
import com.quavatro.ezyprocure.rest.RestServiceFactory;
import com.quavatro.ezyprocure.utils.AppPreferences;

public class EzyProcureHomeActivity extends BaseActivity {

    private WebView webView;
    private AppPreferences appPreferences;

    /**
     * Shows a push that came while this screen is in front, with a button that opens its URL.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("KEY_URL");
            new AlertDialog.Builder(EzyProcureHomeActivity.this)
                    .setMessage(intent.getStringExtra("KEY_MESSAGE"))
                    .setPositiveButton(R.string.open, (dialog, which) -> webView.loadUrl(url))
                    .setNegativeButton(R.string.close, null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        appPreferences = new AppPreferences(this, getResources().getString(R.string.app_name));

        webView = findViewById(R.id.webView);
        // A WebViewClient keeps link taps inside this WebView instead of handing them to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("KEY_URL");
        // Both conditions must hold, so a tap flag with an empty or missing URL still falls back
        // to the home page.
        if (getIntent().getBooleanExtra("IS_FROM_NOTIF_CLICK", false) && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(getString(R.string.home_url));
        }

        // A notification tap brings KEY_PUSH_ID 0; the id is then the one that registration stored.
        int pushId = getIntent().getIntExtra("KEY_PUSH_ID", 0);
        if (pushId == 0) {
            pushId = appPreferences.getInt("PUSH_ID");
        }
        // true becomes clearBadge=true in the request the tests record; pushId can still be 0 here
        // when nothing was ever stored.
        RestServiceFactory.getInstance().updateBadgeCount(this, pushId, true,
                appPreferences.getData("KEY_DEVICE_TOKEN"), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(notificationReceiver,
                new IntentFilter("com.sgebiz.ezyprocure.intent.action.receive_notification"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a push that arrives while this screen is
        // paused gets no dialog from it.
        unregisterReceiver(notificationReceiver);
    }
}
