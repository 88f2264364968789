/*
 * Exposes native login to a game page in a WebView. The page calls the JavaScript interface
 * methods, and each posts the matching LoginHandler call to the UI thread. The handler answers
 * through loginCallback, which turns each answer into a script evaluated in the same WebView. The
 * constructor must run before setGameId, because it enables JavaScript on the WebView that
 * setGameId then loads.
 */
package app.sdk.bridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

import app.sdk.bridge.api.LoginCallback;

/**
 * The object that the game page reaches as "_airGameNative". The page calls in on a background
 * thread, so each call is handed to the LoginHandler on the UI thread; answers go back to the page
 * as JavaScript calls of onLoginState and onLoginResult.
 */
public class GameBridge {

    public Activity activity = null;
    public WebView webView = null;
    public FrameLayout adsBanner = null;
    public LoginHandler loginHandler = null;
    public String storeUrl = "";
    public String storeParam = "";
    public String appId1 = "";
    public String appId2 = "";
    public String gameId = "";

    /**
     * Builds each script by string concatenation, and userInfo's toString gives its JSON text:
     * success true with {"nick":"cook"} becomes onLoginResult(true,{"nick":"cook"}), which the
     * page reads as an object literal. A null userInfo would insert the text null.
     */
    public LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLoginState(boolean loggedIn) {
            webView.evaluateJavascript("onLoginState(" + loggedIn + ")", null);
        }

        @Override
        public void onLoginResult(boolean success, JSONObject userInfo) {
            webView.evaluateJavascript("onLoginResult(" + success + "," + userInfo + ")", null);
        }
    };

    public GameBridge(Activity activity, WebView webView, FrameLayout adsBanner, LoginHandler loginHandler,
                      String storeUrl, String storeParam, String appId1, String appId2) {
        this.activity = activity;
        this.webView = webView;
        this.adsBanner = adsBanner;
        this.loginHandler = loginHandler;
        this.storeUrl = storeUrl;
        this.storeParam = storeParam;
        this.appId1 = appId1;
        this.appId2 = appId2;
        // Enabled here, before setGameId loads a page, so that page can run its scripts and call
        // the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public void setGameId(String id) {
        gameId = id;
        webView.loadUrl("file:///android_asset/" + id + "/index.html");
    }

    @JavascriptInterface
    public void startWebLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginHandler.startWebLogin();
            }
        });
    }

    @JavascriptInterface
    public void reportCachedLoginState() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginHandler.reportCachedLoginState(loginCallback);
            }
        });
    }

    @JavascriptInterface
    public void loginWithCachedOrWeb() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginHandler.loginWithCachedOrWeb(loginCallback);
            }
        });
    }

    /**
     * The activity forwards its lifecycle here, so the WebView pauses and resumes along with it.
     */
    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The bridge starts no activity, so no result is its own.
    }
}
