/*
 * Robolectric tests of how MainActivity reacts to YSDKApi. They cover the delayed init and guest
 * login, and login results that log out and sometimes retry. They cover anti-addiction notices,
 * shown one at a time as a dialog or a web popup, and the closing of the real-name window. The
 * tests call the listeners the activity registered and read back the counters and lists that
 * YSDKApi keeps.
 */
package com.velvono.eatery.yyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YsdkTest {

  /**
   * YSDKApi's counters and lists are static and outlive each test, so they are reset, with the
   * activity's static showing flag, before a new activity starts.
   */
  @Before
  public void start() {
    YSDKApi.initCount = 0;
    YSDKApi.loginCount = 0;
    YSDKApi.logoutCount = 0;
    YSDKApi.antiAddictGameStartCount = 0;
    YSDKApi.reportedAntiAddicts.clear();
    MainActivity.antiAddictShowing = false;
    Robolectric.buildActivity(MainActivity.class).setup();
    // Init waits on the main looper: nothing has run at setup, and 1.5 seconds of idling lets init
    // and the first guest login happen.
    assertEquals(0, YSDKApi.initCount);
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
  }

  /**
   * Builds a notice with the given result, type and modal flag, and fixed text for the other
   * fields.
   */
  static AntiAddictRet notice(int ret, int type, int modal) {
    AntiAddictRet notice = new AntiAddictRet();
    notice.ret = ret;
    notice.type = type;
    notice.modal = modal;
    notice.ruleFamily = "xg_work_tip";
    notice.title = "title";
    notice.content = "content";
    notice.url = "https://notice.example/limit";
    return notice;
  }

  static AlertDialog latestDialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void guestLoginStartsTimingAndFailedLoginsLogOut() {
    assertEquals(1, YSDKApi.initCount);
    assertEquals(1, YSDKApi.loginCount);
    assertEquals(1, YSDKApi.antiAddictGameStartCount);

    UserLoginRet ret = new UserLoginRet();
    ret.loginType = 2;
    YSDKApi.userListener.OnLoginNotify(ret);
    // A second login result, with login type 2 and flag 0, does not start game timing again.
    assertEquals(1, YSDKApi.antiAddictGameStartCount);

    // Each of these flags logs out without a later re-init. Flag 1001 also logs out, but after the
    // delay it inits and logs in again.
    for (int flag : new int[] {3101, 3103, 3105}) {
      ret.flag = flag;
      YSDKApi.userListener.OnLoginNotify(ret);
    }
    assertEquals(3, YSDKApi.logoutCount);
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    assertEquals(1, YSDKApi.initCount);

    ret.flag = 1001;
    YSDKApi.userListener.OnLoginNotify(ret);
    assertEquals(4, YSDKApi.logoutCount);
    assertEquals(1, YSDKApi.initCount);
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    assertEquals(2, YSDKApi.initCount);
    assertEquals(2, YSDKApi.loginCount);
  }

  @Test
  public void noticesShowOneAtATimeAndOnlyWithRetZero() {
    // A type 1 notice with ret 0 shows an AlertDialog and is reported to YSDKApi.
    AntiAddictRet first = notice(0, 1, 0);
    YSDKApi.antiAddictListener.onTimeLimitNotify(first);
    AlertDialog dialog = latestDialog();
    assertTrue(dialog.isShowing());
    assertSame(first, YSDKApi.reportedAntiAddicts.get(0));

    PopupWindow privacy = AppStartTest.latestPopup();
    // While that dialog shows, another notice is dropped: no popup appears and nothing more is
    // reported.
    YSDKApi.antiAddictListener.onLoginLimitNotify(notice(0, 3, 0));
    assertSame(privacy, AppStartTest.latestPopup());
    assertEquals(1, YSDKApi.reportedAntiAddicts.size());

    Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals("知道了", ok.getText().toString());
    ok.performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());

    // A notice with ret 1 shows nothing. With ret 0 again, a new dialog appears and is reported.
    YSDKApi.antiAddictListener.onLoginLimitNotify(notice(1, 1, 0));
    assertSame(dialog, latestDialog());
    YSDKApi.antiAddictListener.onLoginLimitNotify(notice(0, 1, 0));
    assertTrue(latestDialog() != dialog && latestDialog().isShowing());
    assertEquals(2, YSDKApi.reportedAntiAddicts.size());
  }

  @Test
  public void webNoticeOpensItsUrlAndClosesWhenNotModal() {
    // A type 3 notice opens a popup whose WebView loads the notice URL. With modal 0, the close
    // button dismisses it and clears the showing flag.
    AntiAddictRet ret = notice(0, 3, 0);
    YSDKApi.antiAddictListener.onTimeLimitNotify(ret);
    PopupWindow popup = AppStartTest.latestPopup();
    assertTrue(popup.isShowing());
    View view = popup.getContentView();
    assertEquals(ret.url, shadowOf((WebView) view.findViewById(R.id.pop_window_webview)).getLastLoadedUrl());
    assertSame(ret, YSDKApi.reportedAntiAddicts.get(0));

    view.findViewById(R.id.pop_window_close).performClick();
    assertFalse(popup.isShowing());
    assertFalse(MainActivity.antiAddictShowing);
  }

  @Test
  public void realNameWindowClosedAsksThenLogsInAsGuestAgain() {
    // A closed window brings a prompt dialog that a notice does not replace. Confirming it starts
    // a second guest login.
    YSDKApi.antiRegisterWindowCloseListener.onWindowClose();
    AlertDialog dialog = latestDialog();
    assertEquals("提示", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    YSDKApi.antiAddictListener.onTimeLimitNotify(notice(0, 1, 0));
    assertSame(dialog, latestDialog());

    Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals("好的", ok.getText().toString());
    ok.performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(2, YSDKApi.loginCount);
    assertFalse(MainActivity.antiAddictShowing);
  }
}
