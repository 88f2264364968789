/*
 * Shows a full-screen popup where the user picks an avatar and a nickname, and keeps a locally
 * generated identity in a JSON file under the app's files directory. The constructor reads that
 * file. If the file is absent, it creates a random uuid, derives a token as the MD5 hex of the
 * uuid plus salt, picks a random avatar and saves the record at once. Tapping the avatar steps
 * through headUrls and downloads the picture on a background thread, which hands the bitmap to the
 * main thread through imageHandler. Login checks the nickname length, rewrites the file and passes
 * a user-info JSON to the LoginCallback before dismissing. Static helpers let other code read the
 * saved record without showing the popup.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvono.eatery.yyb.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

import app.sdk.bridge.api.LoginCallback;

public class LoginPopup  extends PopupWindow {

    /**
     * The saved "head" value is an index into this array, so reordering or shortening it changes
     * which picture existing records point at, or pushes their index past the end.
     */
    public static String[] headUrls = {
            "https://cdn.studio.example/public/img/head.jpg",
            "https://cdn.studio.example/public/img/head_01.jpg",
            "https://cdn.studio.example/public/img/head_02.jpg",
            "https://cdn.studio.example/public/img/head_03.jpg",
            "https://cdn.studio.example/public/img/head_04.jpg",
            "https://cdn.studio.example/public/img/head_05.jpg",
            "https://cdn.studio.example/public/img/head_06.jpg",
            "https://cdn.studio.example/public/img/head_07.jpg",
            "https://cdn.studio.example/public/img/head_08.jpg",
            "https://cdn.studio.example/public/img/head_09.jpg",
            "https://cdn.studio.example/public/img/head_10.jpg",
            "https://cdn.studio.example/public/img/head_11.jpg",
            "https://cdn.studio.example/public/img/head_12.jpg",
            "https://cdn.studio.example/public/img/head_13.jpg",
            "https://cdn.studio.example/public/img/head_14.jpg",
            "https://cdn.studio.example/public/img/head_15.jpg",
            "https://cdn.studio.example/public/img/head_16.jpg",
            "https://cdn.studio.example/public/img/head_17.jpg",
            "https://cdn.studio.example/public/img/head_18.jpg",
            "https://cdn.studio.example/public/img/head_19.jpg",
            "https://cdn.studio.example/public/img/head_20.jpg",
            "https://cdn.studio.example/public/img/head_21.jpg",
            "https://cdn.studio.example/public/img/head_22.jpg"
    };

    /**
     * Appended after the uuid and an underscore before hashing, so the token can be recomputed
     * from uuid and salt alone.
     */
    public static String salt = "YOUR_TOKEN_SALT";
    /**
     * Relative to getFilesDir(); saveLogin creates the parent directory when it is missing.
     */
    public static String saveFilePath = "/gs/_gd.sav";

    public Activity activity = null;
    public LoginCallback listener = null;

    /**
     * Index into headUrls; the click handler keeps it within range, while a value read from the
     * file is used as stored.
     */
    public int headIndex = 0;
    public String nick = "";

    public String uuid = "";
    public String token = "";

    public ImageView headView = null;
    public EditText nickInput = null;
    public TextView tipView = null;

    public LoginPopup(Activity hostActivity, LoginCallback loginListener) {
        super();
        setFocusable(true);
        activity = hostActivity;
        listener = loginListener;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.page_login, null);
        setContentView(view);

        // Sizing the popup to the whole display makes the login page cover the screen.
        Point outSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);

        setWidth(outSize.x);
        setHeight(outSize.y);

        headView = view.findViewById(R.id.head);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ++headIndex;
                // Wraps around: with 23 entries, index 22 becomes 23, which resets to 0.
                if(headIndex >= headUrls.length){
                    headIndex = 0;
                }
                loadHead();
            }
        });

        tipView = view.findViewById(R.id.tip);

        nickInput = view.findViewById(R.id.nick);
        nickInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing clears any earlier error tip, and nick mirrors the field so the login
                // handler checks the current text.
                tipView.setText("");
                nick = s.toString();
            }
        });

        Button btnLogin = view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts 3 to 15 characters: "abc" passes, while "ab" or a 16-character nick
                // shows the error and keeps the popup open.
                if(nick.length() < 3 || nick.length() >= 16){
                    tipView.setText(R.string.hint_input_nick_error);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uuid", uuid);
                    jsonObject.put("token", token);
                    jsonObject.put("head", headIndex);
                    jsonObject.put("nick", nick);

                    // Saving before the callback means hasNick and getLoginWithHeadUrl already see
                    // the new nickname and avatar when onLoginResult runs.
                    saveLogin(activity, jsonObject);

                    JSONObject userInfo = new JSONObject();
                    userInfo.put("msg", "succ");
                    // unionid and openid both carry the uuid behind the same prefix, idtoken
                    // carries the token, and head is sent as the URL rather than the index.
                    userInfo.put("unionid", "airgame:" + uuid);
                    userInfo.put("openid", "airgame:" + uuid);
                    userInfo.put("idtoken", token);
                    userInfo.put("head", headUrls[headIndex]);
                    userInfo.put("nick", nick);
                    listener.onLoginResult(true, userInfo);
                }
                catch (Exception e){
                }

                // Runs even when building the JSON throws, so in that case the popup closes
                // without any callback.
                dismiss();
            }
        });

        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // A stored record missing any of the four keys makes getString or getInt throw, which
        // skips loadHead and showNick below.
        JSONObject obj = readLogin(activity);
        try {
            if (obj != null) {
                uuid = obj.getString("uuid");
                token = obj.getString("token");
                headIndex = obj.getInt("head");
                nick = obj.getString("nick");
            }
            else {
                // Math.random() is in [0, 1), so the floor of it times 23 is always 0 to 22.
                headIndex = (int) Math.floor(Math.random() * headUrls.length);
                nick = "";
                // 生成uuid和login token
                uuid = randomString(20) + "_" + System.currentTimeMillis();
                token = md5(uuid + "_" + salt);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uuid", uuid);
                jsonObject.put("token", token);
                jsonObject.put("head", headIndex);
                jsonObject.put("nick", nick);

                // Saved right away so the same uuid is reused on the next launch even if the user
                // cancels.
                saveLogin(activity, jsonObject);
            }

            loadHead();

            showNick();
        }
        catch (Exception e){
        }
    }

    /**
     * Each character is drawn uniformly from 62 letters and digits with SecureRandom; a count of 0
     * gives an empty string.
     */
    public static String randomString(int count){
        SecureRandom rand = new SecureRandom();
        final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final int len = chars.length();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < count; ++i){
            sb.append(chars.charAt(rand.nextInt(len)));
        }
        return sb.toString();
    }

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF8"));

            byte messageDigest[] = digest.digest();

            String md5String = "";
            for(int i = 0; i < messageDigest.length; ++i) {
                // Masking with 0xFF makes the byte non-negative, and OR-ing 0xFFFFFF00 forces
                // eight hex digits; substring(6) keeps the last two. For example, byte 0x0A gives
                // "ffffff0a" and then "0a". The result is 32 lowercase hex characters.
                md5String += Integer.toHexString(messageDigest[i] & 0xFF | 0xFFFFFF00).substring(6);
            }

            return md5String;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only if the MD5 algorithm or the UTF8 charset is unavailable.
        return "";
    }

    /**
     * Returns the saved record with head turned from an index into a URL. It returns null when
     * there is no file, the JSON is invalid, a key is missing or the index is out of range.
     */
    public static JSONObject getLoginWithHeadUrl(Activity activity) {
        JSONObject obj = readLogin(activity);
        if(obj == null){
            return null;
        }

        try {
            int head = obj.getInt("head");

            JSONObject result = new JSONObject();
            result.put("uuid", obj.getString("uuid"));
            result.put("token", obj.getString("token"));
            result.put("head", headUrls[head]);
            result.put("nick", obj.getString("nick"));
            return result;
        }
        catch (Exception e){
        }

        return null;
    }

    /**
     * Overwrites the whole file with the JSON text, encoded in the platform default charset.
     * Errors are caught and ignored, so callers cannot tell whether the write happened.
     */
    public static void saveLogin(Activity activity, JSONObject jsonObject) {
        String msgString = jsonObject.toString();
        String savePath = activity.getFilesDir().getAbsolutePath() + saveFilePath;
        File file = new File(savePath);

        FileOutputStream stream = null;
        BufferedOutputStream buffIO = null;
        try {
            if(!file.exists()){
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            stream = new FileOutputStream(file);
            buffIO = new BufferedOutputStream(stream);

            buffIO.write(msgString.getBytes());

            buffIO.close();
            stream.close();
        } catch (Exception e) {
        }
        finally{
            // Closes the streams again so they are released when an exception skipped the closes
            // in the try block.
            try{
                if(buffIO != null){
                    buffIO.close();
                }

                if(stream != null){
                    stream.close();
                }
            }
            catch (Exception e){
            }
        }
    }

    /**
     * Joins lines with "\n" between them, with none after the last, then parses the result.
     * Returns null for a missing file, a read error or invalid JSON.
     */
    public static JSONObject readLogin(Activity activity) {
        String filePath = activity.getFilesDir().getAbsolutePath() + saveFilePath;
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            reader = new BufferedReader(inputStreamReader);

            String s = reader.readLine();
            while (s != null) {
                sb.append(s);
                s = reader.readLine();

                if(s != null){
                    sb.append("\n");
                }
            }

            reader.close();
            inputStreamReader.close();
            fileInputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if(reader != null){
                    reader.close();
                }
                if(inputStreamReader != null){
                    inputStreamReader.close();
                }
                if(fileInputStream != null){
                    fileInputStream.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        try{
            return new JSONObject(sb.toString());
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Only true when a record exists with a non-empty nick; the record the constructor creates
     * holds "", so this reads false until the first login.
     */
    public static boolean hasNick(Activity activity) {
        JSONObject obj = readLogin(activity);
        if(obj == null){
            return false;
        }
        try {
            return obj.getString("nick").length() > 0;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the popup, so
     * construction must happen on the main thread for setImageBitmap to run there.
     */
    @SuppressLint("HandlerLeak")
    public Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A "what" of 0 marks a decoded avatar; decodeStream can return null, and a null
            // bitmap clears the image.
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                headView.setImageBitmap(bitmap);
            }
        }
    };

    public final void loadHead() {

        // The URL is captured before the thread starts, so a later click does not change this
        // request; each click starts a new download, and whichever finishes last is shown.
        final String url = headUrls[headIndex];

        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect timeout is set; reading uses the connection's default
                    // timeout.
                    conn.setConnectTimeout(10000);
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);

                        Message msg = Message.obtain();
                        msg.obj = bitmap;
                        msg.what = 0;
                        imageHandler.sendMessage(msg);

                        is.close();
                    }
                } catch (Exception e) {

                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    public void toggle(View parent) {
        if (!this.isShowing()) {
            // Anchored at the top-left of the parent's window; calling again while showing hides
            // it.
            this.showAtLocation(parent, Gravity.TOP | Gravity.START, 0, 0);
        } else {
            dismiss();
        }
    }

    public final void showNick() {
        nickInput.setText(nick);
    }
}
