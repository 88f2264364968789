/*
 * Shows a full-screen popup with scrollable privacy text that the user either accepts or answers
 * by leaving the app. Accepting writes {"agreed":true} to a file under the app's files directory,
 * calls the optional AgreeCallback and dismisses; quitting finishes the activity and ends the
 * process. hasAgreed only checks that this file exists and parses as JSON, and it does not read
 * the agreed value.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvono.eatery.yyb.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class PrivacyPopup extends PopupWindow {

    public static interface AgreeCallback{
        public void onAgreed();
    }

    /**
     * A separate file from the login record, under the same directory below getFilesDir().
     */
    public static String privacyFilePath = "/gs/_yingyongbao_cn_privacy.sav";
    public Activity activity = null;
    /**
     * When false, the quit button is collapsed, so accepting is the only way out of the popup.
     */
    public boolean quitAllowed = true;
    public AgreeCallback callback = null;

    public PrivacyPopup(Activity activity, boolean allowQuit, AgreeCallback agreeCallback) {
        super();
        setFocusable(true);
        this.activity = activity;
        quitAllowed = allowQuit;
        callback = agreeCallback;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.page_privacy, null);
        setContentView(view);

        Point outSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);

        setWidth(outSize.x);
        setHeight(outSize.y);

        TextView privacyTextView = view.findViewById(R.id.textViewPrivacy);
        // Lets the TextView scroll its own long text without a surrounding ScrollView.
        privacyTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("agreed", true);
                    // Save errors are ignored, so the callback still fires and the popup still
                    // closes; without the file, hasAgreed reports false on the next check.
                    saveAgreement(PrivacyPopup.this.activity, obj);
                }
                catch (Exception e){
                }

                if(callback != null){
                    callback.onAgreed();
                }

                dismiss();
            }
        });

        Button btnQuit = view.findViewById(R.id.btnQuit);
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyPopup.this.activity.finish();
                // Calling System.exit after finish ends the whole process instead of only closing
                // this activity.
                System.exit(0);
            }
        });

        if(!quitAllowed){
            // The cast assumes the button sits directly in a LinearLayout. A height of 0 removes
            // the space it takes, which INVISIBLE alone would leave as a gap.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btnQuit.getLayoutParams();
            params.height = 0;
            btnQuit.setLayoutParams(params);

            btnQuit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same write steps as LoginPopup.saveLogin but aimed at privacyFilePath; it overwrites the
     * file, and errors are ignored.
     */
    public static void saveAgreement(Activity activity, JSONObject jsonObject) {
        String msgString = jsonObject.toString();
        String savePath = activity.getFilesDir().getAbsolutePath() + privacyFilePath;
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
     * Any parsable JSON in the file counts, so even {"agreed":false} would return true.
     */
    public static boolean hasAgreed(Activity activity) {
        JSONObject obj = readAgreement(activity);
        if(obj == null){
            return false;
        }
        return true;
    }

    /**
     * Joins lines with "\n" and parses them, as readLogin does; returns null for a missing file, a
     * read error or invalid JSON.
     */
    public static JSONObject readAgreement(Activity activity) {
        String filePath = activity.getFilesDir().getAbsolutePath() + privacyFilePath;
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

    public void toggle(View parent) {
        // Shows at the top-left of the parent's window, or hides the popup if it is already
        // showing.
        if (!this.isShowing()) {
            this.showAtLocation(parent, Gravity.TOP | Gravity.START, 0, 0);
        } else {
            dismiss();
        }
    }
}
