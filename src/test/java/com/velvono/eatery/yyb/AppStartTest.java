/*
 * Robolectric tests of MainActivity startup. They check that the activity binds a GameBridge to
 * the WebView and loads the game page. They check that a privacy popup appears after a delay on
 * first start and is remembered once agreed. They also check that lifecycle calls and activity
 * results reach the WebView and YSDKApi. The other test classes share latestPopup to find the most
 * recent popup.
 */
package com.velvono.eatery.yyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.ysdk.api.YSDKApi;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.login.PrivacyPopup;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  /**
   * Returns the popup window the application shadow recorded last, or null if none has been shown
   * in this test.
   */
  static PopupWindow latestPopup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  @Test
  public void startLoadsGamePageWithBridge() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.webview);
    ShadowWebView shadow = shadowOf(webView);

    assertSame(activity.webBridge, shadow.getJavascriptInterface("_airGameNative"));
    assertSame(activity.findViewById(R.id.ads_banner), activity.webBridge.adsBanner);
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertEquals("eatery", activity.webBridge.gameId);
    assertEquals("file:///android_asset/eatery/index.html", shadow.getLastLoadedUrl());
  }

  @Test
  public void privacyPopupOnFirstStartOnlyUntilAgreed() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The popup is delayed: none exists right after setup, and one second of main-looper time lets
    // the posted show run.
    assertEquals(null, latestPopup());
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

    PopupWindow popup = latestPopup();
    assertTrue(popup instanceof PrivacyPopup && popup.isShowing());
    View view = popup.getContentView();
    assertEquals(activity.getString(R.string.privacy_notice),
        ((TextView) view.findViewById(R.id.textViewPrivacy)).getText().toString());
    assertEquals(View.VISIBLE, view.findViewById(R.id.btnQuit).getVisibility());
    view.findViewById(R.id.btnOk).performClick();
    assertFalse(popup.isShowing());
    // Agreeing writes this marker file. The second activity finds it and shows no popup, so the
    // latest popup is still the first one.
    assertTrue(new File(activity.getFilesDir(), "gs/_yingyongbao_cn_privacy.sav").exists());

    Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertSame(popup, latestPopup());
  }

  @Test
  public void lifecycleReachesWebViewAndSdk() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
    MainActivity activity = controller.get();
    ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.webview));
    // The activity was only created and started, so the WebView has not been resumed yet; resume
    // and pause then show that each call is forwarded.
    assertFalse(shadow.wasOnResumeCalled());
    controller.resume();
    assertTrue(shadow.wasOnResumeCalled());
    controller.pause();
    assertTrue(shadow.wasOnPauseCalled());

    Intent data = new Intent("result");
    activity.onActivityResult(7, 1, data);
    // The last recorded result must be this same Intent, which shows the activity passes results
    // on to YSDKApi.
    assertSame(data, YSDKApi.activityResults.get(YSDKApi.activityResults.size() - 1));

    // Back press is consumed, and the activity stays open.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
  }
}
