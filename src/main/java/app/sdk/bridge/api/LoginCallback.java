/*
 * Two answers a LoginHandler sends back: a logged-in flag, and a success flag with the user's
 * JSON.
 */
package app.sdk.bridge.api;

import org.json.JSONObject;

public interface LoginCallback {
    public void onLoginState(boolean loggedIn);

    public void onLoginResult(boolean success, JSONObject userInfo);
}
