// Stand-in for Tencent's YSDK (sign-in and anti-addiction SDK), which no registry serves: only what MainActivity calls.
package com.tencent.ysdk.api;

import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners it is given, through which a run sends the SDK's notices, and what it was told,
 * so a run can see it. A guest login always succeeds; there are no timers and no rules of its own.
 */
public class YSDKApi {
  public static UserListener userListener = null;
  public static AntiRegisterWindowCloseListener antiRegisterWindowCloseListener = null;
  public static AntiAddictListener antiAddictListener = null;

  public static int initCount = 0;
  public static int loginCount = 0;
  public static int logoutCount = 0;
  public static int antiAddictGameStartCount = 0;
  public static List<AntiAddictRet> reportedAntiAddicts = new ArrayList<>();
  public static List<Intent> activityResults = new ArrayList<>();

  public static void init() {
    initCount++;
  }

  public static void setUserListener(UserListener listener) {
    userListener = listener;
  }

  public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) {
    antiRegisterWindowCloseListener = listener;
  }

  public static void setAntiAddictListener(AntiAddictListener listener) {
    antiAddictListener = listener;
  }

  public static void login(ePlatform platform) {
    loginCount++;
    UserLoginRet ret = new UserLoginRet();
    ret.flag = 0;
    ret.msg = "succ";
    userListener.OnLoginNotify(ret);
  }

  public static void logout() {
    logoutCount++;
  }

  public static void setAntiAddictGameStart() {
    antiAddictGameStartCount++;
  }

  public static void reportAntiAddictExecute(AntiAddictRet ret, long timestamp) {
    reportedAntiAddicts.add(ret);
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    activityResults.add(data);
  }
}
