/*
 * Login work that the bridge calls on the UI thread, with results sent back through the given
 * LoginCallback.
 */
package app.sdk.bridge;

import app.sdk.bridge.api.LoginCallback;

public interface LoginHandler {
    public void startWebLogin();

    public void reportCachedLoginState(LoginCallback listener);

    public void loginWithCachedOrWeb(LoginCallback listener);
}
