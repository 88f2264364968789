/*
 * Hosts the game page in a WebView and wires it to a native GameBridge. It also runs the YSDK
 * guest login and shows the anti-addiction prompts. At startup a privacy popup is scheduled after
 * 1 second if the user has not yet agreed, and YSDK setup after 1.5 seconds. The bridge calls back
 * into the LoginHandler methods for web login and for a cached login. The static antiAddictShowing
 * flag is shared by every dialog and popup here, so that only one prompt is up at a time.
 */
package com.velvono.eatery.yyb;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.sdk.bridge.GameBridge;
import app.sdk.bridge.LoginHandler;
import app.sdk.bridge.LoginListener;
import app.sdk.bridge.api.LoginCallback;
import app.login.LoginPopup;
import app.login.PrivacyPopup;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LoginListener, LoginHandler {
  public static String logTag = "YSDK";
  /**
   * Set to true when an anti-addiction prompt opens and back to false when its button is tapped;
   * while it is true, showAntiAddictDialog returns without showing or reporting anything.
   */
  public static boolean antiAddictShowing = false;
  public GameBridge webBridge = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    WebView webView = findViewById(R.id.webview);
    FrameLayout adsBanner = findViewById(R.id.ads_banner);
    // The activity is passed in two argument positions; the bridge must exist before it is exposed
    // to JavaScript and before lifecycle callbacks forward to it.
    webBridge = new GameBridge(this, webView, adsBanner, this, "https://a.app.qq.com/o/simple.jsp?pkgname=", "", "YOUR_APP_ID_1", "YOUR_APP_ID_2");
    // JavaScript reaches it as "_airGameNative".
    webView.addJavascriptInterface(webBridge, "_airGameNative");

    webBridge.setGameId("eatery");

    // Both calls only schedule work on the main looper, 1000 ms and 1500 ms out, so the privacy
    // popup is queued before YSDK init and guest login.
    showPrivacyIfNeeded();
    initYsdk();
  }

  /**
   * Swallowing back means the back key never finishes this activity.
   */
  @Override
  public void onBackPressed() {
    // do nothing when user press back
  }

  @Override
  public void onResume() {
    super.onResume();
    // The field starts as null and is only set in onCreate, so each forwarder guards against a
    // call arriving before that.
    if (webBridge != null) {
      webBridge.onResume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (webBridge != null) {
      webBridge.onPause();
    }
  }

  public final void showPrivacyIfNeeded() {
    // Once agreement is stored, the popup is never shown again at startup; otherwise it appears
    // one second after onCreate, anchored to the game WebView.
    if (PrivacyPopup.hasAgreed(this)) {
      return;
    }
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        WebView webView = findViewById(R.id.webview);
        PrivacyPopup popup = new PrivacyPopup(MainActivity.this, true, null);
        popup.toggle(webView);
      }
    }, 1000);
  }

  @Override
  public void startWebLogin() {
    WebView webView = findViewById(R.id.webview);
    // Same popup as at startup but with the boolean argument false.
    PrivacyPopup popup = new PrivacyPopup(MainActivity.this, false, null);
    popup.toggle(webView);
  }

  @Override
  public void reportCachedLoginState(LoginCallback listener) {
    // The cached state is just whether a nickname is stored; nothing is checked against a server.
    listener.onLoginState(LoginPopup.hasNick(this));
  }

  @Override
  public void loginWithCachedOrWeb(LoginCallback listener) {
    // With a cached nick and a readable record, a success result is built locally. For example,
    // uuid "abc" gives "airgame:abc" as both unionid and openid. A null record, or any of the four
    // keys missing (getString throws and the exception is ignored), falls through to the
    // interactive LoginPopup.
    if (LoginPopup.hasNick(this)) {
      JSONObject obj = LoginPopup.getLoginWithHeadUrl(this);
      if (obj != null) {
        try {
          String uuid = obj.getString("uuid");
          String token = obj.getString("token");
          String head = obj.getString("head");
          String nick = obj.getString("nick");

          JSONObject userInfo = new JSONObject();

          userInfo.put("msg", "succ");

          userInfo.put("unionid", "airgame:" + uuid);
          userInfo.put("openid", "airgame:" + uuid);
          userInfo.put("idtoken", token);
          userInfo.put("head", head);
          userInfo.put("nick", nick);

          // Return here so the login popup below is not also opened.
          listener.onLoginResult(true, userInfo);
          return;
        } catch (Exception ignored) {
        }
      }
    }

    WebView webView = findViewById(R.id.webview);
    LoginPopup popup = new LoginPopup(this, listener);
    popup.toggle(webView);
  }

  /**
   * Only types 1, 2 and 3 are handled; any other type shows nothing and is not reported. Each
   * handled branch shows its UI first and then reports execution to YSDK with the current time in
   * milliseconds.
   */
  public final void showAntiAddictDialog(AntiAddictRet ret) {
    // Copied into a final local so the close-button listener below can read it.
    final int modal = ret.modal;
    switch (ret.type) {
      case 1://pop dialog, only confirm action
        if (antiAddictShowing) return;
        antiAddictShowing = true;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(ret.title);
        builder1.setMessage(ret.content);
        builder1.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            antiAddictShowing = false;
          }
        });
        builder1.setCancelable(false);
        AlertDialog dialog1 = builder1.create();
        dialog1.show();
        // getButton returns the button only after show(), which is why the colour is set here and
        // not on the builder.
        dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
        YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
        break;
      case 3://pop web
        if (antiAddictShowing) return;
        antiAddictShowing = true;
        View popupView = View.inflate(this, R.layout.pop_window_web_layout, null);
        WebView webView = popupView.findViewById(R.id.pop_window_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ret.url);
        // The popup is a fixed 1000 x 1000 pixels. Outside taps do not close it, so the close
        // button is the only way out.
        final PopupWindow popupWindow = new PopupWindow(popupView, 1000, 1000);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        Button pop_window_close = popupView.findViewById(R.id.pop_window_close);
        pop_window_close.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A modal value of 1 ends the process on close; any other value just dismisses the
            // popup and clears the flag.
            if (modal==1) {
                //界面退出
                System.exit(0);
            }
            popupWindow.dismiss(); //隐藏布局窗口popWindow
            antiAddictShowing = false;
          }
        });
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);//显示布局窗口popWindow
        YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
        break;
      case 2://pop dialog, exit the app after confirm
        if (antiAddictShowing) return;
        antiAddictShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ret.title);
        builder.setMessage(ret.content);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The flag is cleared before exiting even though the process ends right after.
            antiAddictShowing = false;
            System.exit(0);
          }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
        YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
        break;
    }
  }

  public final void initYsdk() {
    // Runs 1.5 s after the call. It is called again from the default branch of OnLoginNotify, so
    // each unrecognised login failure logs out and schedules another full init and guest login.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        Log.i(logTag, "YSDKApi Init");
        YSDKApi.init();
        Log.i(logTag, "YSDKApi setUserListener");
        YSDKApi.setUserListener(new UserListener() {
          @Override
          public void OnLoginNotify(UserLoginRet ret) {
            // Flag 0 is success. The game-start call is skipped when getLoginType() returns 2. The
            // three listed codes log their label and log out without retrying.
            switch (ret.flag) {
              case 0:
                Log.i(logTag, "YSDKApi OnLoginNotify Succ");
                if (ret.getLoginType() != 2) {
                  YSDKApi.setAntiAddictGameStart();//开启实名防沉迷
                }
                break;
              case 3103:
                Log.i(logTag, "YSDKApi OnLoginNotify Login_NeedRegisterRealName");
                YSDKApi.logout();
                break;
              case 3101:
                Log.i(logTag, "YSDKApi OnLoginNotify Login_NotRegisterRealName");
                YSDKApi.logout();
                break;
              case 3105:
                Log.i(logTag, "YSDKApi OnLoginNotify Login_User_Logout");
                YSDKApi.logout();
                break;
              default:
                Log.i(logTag, "YSDKApi OnLoginNotifyflag:" + ret.flag + "; msg:" + ret.msg);
                YSDKApi.logout();
                initYsdk();
                break;
            }
          }

          @Override
          public void OnRelationNotify(UserRelationRet ret) {
            Log.i(logTag, "YSDKApi OnRelationNotify" + ret.msg);
          }

          @Override
          public void OnWakeupNotify(WakeupRet ret) {
            Log.i(logTag, "YSDKApi OnWakeupNotify" + ret.msg);
          }
        });

        //实名认证窗口关闭回调
        YSDKApi.setAntiRegisterWindowCloseListener(new AntiRegisterWindowCloseListener() {
          @Override
          public void onWindowClose() {
            // The flag is set without checking it first. Anti-addiction prompts that arrive while
            // this dialog is up are therefore skipped until "OK" is tapped, which starts a new
            // guest login and then clears the flag.
            antiAddictShowing = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("提示");
            builder.setMessage("您的账号没有进行实名认证，请完成实名认证！");
            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                //重新游客登录
                YSDKApi.login(ePlatform.Guest);
                antiAddictShowing = false;
              }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE);
          }
        });

        YSDKApi.setAntiAddictListener(new AntiAddictListener() {
          @Override
          public void onTimeLimitNotify(AntiAddictRet antiAddictRet) {
            // Notifications whose ret is not 0 are dropped silently; only ret 0 reaches
            // showAntiAddictDialog.
            if (antiAddictRet.ret == 0) {
              // every rule family is shown the same way
              switch (antiAddictRet.ruleFamily) {
                case "xg_guset":
                case "xg_alltime_noplaytime":
                case "xg_holiday_noplay":
                case "xg_holiday_tip":
                case "xg_work_noplay":
                case "xg_work_tip":
                default:
                  showAntiAddictDialog(antiAddictRet);
                  break;
              }
            }
          }

          @Override
          public void onLoginLimitNotify(AntiAddictRet antiAddictRet) {
            // Same handling as time-limit notices, so login-limit and time-limit results share one
            // display path and one showing flag.
            if (antiAddictRet.ret == 0) {
              // every rule family is shown the same way
              switch (antiAddictRet.ruleFamily) {
                case "xg_guset":
                case "xg_alltime_noplaytime":
                case "xg_holiday_noplay":
                case "xg_holiday_tip":
                case "xg_work_noplay":
                case "xg_work_tip":
                default:
                  showAntiAddictDialog(antiAddictRet);
                  break;
              }
            }

          }
        });

        // Login is started only after the user and anti-addiction listeners are registered, so its
        // result callbacks have handlers.
        Log.i(logTag, "YSDKApi login");
        //游客登录
        YSDKApi.login(ePlatform.Guest);
      }
    }, 1500);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // YSDK gets the result before the bridge; both receive every request code, whatever it is.
    YSDKApi.onActivityResult(requestCode, resultCode, data);
    if (webBridge != null) {
      webBridge.onActivityResult(requestCode, resultCode, data);
    }
  }
}
