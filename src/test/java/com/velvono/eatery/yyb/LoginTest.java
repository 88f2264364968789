/*
 * Robolectric tests that drive the bridge the way the page would: they call its interface methods
 * directly and read the script evaluated last in the WebView. They cover the privacy popup opened
 * by startWebLogin and the login popup, with its nick checks and head choice. They also check that
 * a finished login is cached, so later calls answer without a popup.
 */
package com.velvono.eatery.yyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.login.LoginPopup;
import app.login.PrivacyPopup;
import app.sdk.bridge.GameBridge;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  MainActivity activity;
  ShadowWebView page;
  GameBridge bridge;

  /**
   * Each test starts from a freshly set-up activity and takes the bridge from the WebView's
   * registered interfaces rather than from the activity field.
   */
  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = shadowOf((WebView) activity.findViewById(R.id.webview));
    bridge = (GameBridge) page.getJavascriptInterface("_airGameNative");
  }

  @Test
  public void privacyTermsWithoutQuit() {
    // Runs on the main thread, where runOnUiThread executes at once, so the popup already exists
    // on the next line.
    bridge.startWebLogin();
    PopupWindow popup = AppStartTest.latestPopup();
    assertTrue(popup instanceof PrivacyPopup && popup.isShowing());
    View quit = popup.getContentView().findViewById(R.id.btnQuit);
    // Here the quit button is hidden and collapsed to zero height, unlike the first-start popup,
    // where it is visible.
    assertEquals(View.INVISIBLE, quit.getVisibility());
    assertEquals(0, quit.getLayoutParams().height);
  }

  @Test
  public void loginThroughPopupThenCached() throws Exception {
    bridge.reportCachedLoginState();
    // Nothing is cached yet, so the state answer is false.
    assertEquals("onLoginState(false)", page.getLastEvaluatedJavascript());

    bridge.loginWithCachedOrWeb();
    LoginPopup popup = (LoginPopup) AppStartTest.latestPopup();
    assertTrue(popup.isShowing());
    View view = popup.getContentView();
    assertNotNull(((ImageView) view.findViewById(R.id.head)).getDrawable());
    ((EditText) view.findViewById(R.id.nick)).setText("cook");
    view.findViewById(R.id.btnLogin).performClick();

    assertFalse(popup.isShowing());
    String answer = page.getLastEvaluatedJavascript();
    assertTrue(answer.startsWith("onLoginResult(true,"));
    // Removes the prefix and the closing parenthesis, so onLoginResult(true,{...}) leaves only
    // {...} to parse.
    JSONObject user = new JSONObject(answer.substring("onLoginResult(true,".length(), answer.length() - 1));
    // Both ids are the popup's uuid with the airgame: prefix, and the head is the URL at the
    // chosen index.
    assertEquals("airgame:" + popup.uuid, user.getString("unionid"));
    assertEquals("airgame:" + popup.uuid, user.getString("openid"));
    assertEquals(popup.token, user.getString("idtoken"));
    assertEquals(LoginPopup.headUrls[popup.headIndex], user.getString("head"));
    assertEquals("cook", user.getString("nick"));

    bridge.reportCachedLoginState();
    assertEquals("onLoginState(true)", page.getLastEvaluatedJavascript());
    // The second login repeats the cached answer word for word and opens no new popup.
    bridge.loginWithCachedOrWeb();
    assertEquals(answer, page.getLastEvaluatedJavascript());
    assertSame(popup, AppStartTest.latestPopup());
  }

  @Test
  public void nickMustBeThreeToFifteenCancelClosesHeadsCycle() {
    bridge.loginWithCachedOrWeb();
    LoginPopup popup = (LoginPopup) AppStartTest.latestPopup();
    View view = popup.getContentView();
    EditText nick = view.findViewById(R.id.nick);
    TextView tip = view.findViewById(R.id.tip);
    String error = activity.getString(R.string.hint_input_nick_error);

    // Nicks of two and of sixteen characters both fail with the error tip while the popup stays
    // open, which bounds a nick to three to fifteen characters.
    for (String bad : new String[] {"ab", "abcdefghijklmnop"}) {
      nick.setText(bad);
      view.findViewById(R.id.btnLogin).performClick();
      assertEquals(error, tip.getText().toString());
      assertTrue(popup.isShowing());
    }
    view.findViewById(R.id.btnCancel).performClick();
    assertFalse(popup.isShowing());
    // Cancel closes the popup without answering the page, so no script has been evaluated.
    assertEquals(null, page.getLastEvaluatedJavascript());

    // A click on the head at the last index wraps it back to zero.
    popup.headIndex = LoginPopup.headUrls.length - 1;
    view.findViewById(R.id.head).performClick();
    assertEquals(0, popup.headIndex);

    nick.setText("abcdefghijklmno");
    // The tip is empty once a fifteen-character nick is set, and that nick is accepted.
    assertEquals("", tip.getText().toString());
    view.findViewById(R.id.btnLogin).performClick();
    assertTrue(page.getLastEvaluatedJavascript().contains("\"nick\":\"abcdefghijklmno\""));
  }
}
