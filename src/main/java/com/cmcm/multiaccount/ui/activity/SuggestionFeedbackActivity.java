/*
 * Collects user feedback and an optional contact, then sends them with device details and an
 * optional log file. On commit, non-empty content is reported as an analytics event, and Logger's
 * buffer is written to a file on a worker thread. logHandler receives that file's path, and
 * uploadLog posts a multipart request on a second thread, deleting the file if the request
 * completes without throwing. A checkbox flips the feedback-log preference and starts or stops
 * Logger recording to match. When the screen was opened from a window, both commit and back send
 * message 1 carrying windowAppName to GuideManager's handler before closing.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.common.statistics.ReportAgent;
import com.cmcm.helper.Logger;
import com.cmcm.multiaccount.GuideManager;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionFeedbackActivity extends Activity implements View.OnClickListener {

    public static final String TAG = LogUtils.buildClassTag(SuggestionFeedbackActivity.class);

    private Button commitButton = null;
    private EditText contentEdit = null;
    private EditText contactEdit = null;
    private boolean submitted = false;
    private View scrollView = null;
    private LinearLayout scrollLayout = null;
    /**
     * Set on the content field's first focus, so its initial text is cleared only once.
     */
    private boolean contentCleared = false;
    /**
     * Read from key_jump_from_window. When true, commit and back send the show-window message for
     * windowAppName.
     */
    private boolean jumpFromWindow = false;
    private String windowAppName = "";

    private LinearLayout checkBoxLayout;
    private ImageView checkBoxIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_feedback);
        Intent intent = getIntent();
        jumpFromWindow = intent.getBooleanExtra("key_jump_from_window", false);
        windowAppName = intent.getStringExtra("key_appclone_package_name");
        LogUtils.debug(TAG, "mJumpFromWindow=" + jumpFromWindow);
        LogUtils.debug(TAG, "mWindowAppName=" + windowAppName);
        initViews();
    }

    private void initViews() {
        scrollView = this.findViewById(R.id.scroll_view);
        scrollLayout = (LinearLayout) findViewById(R.id.scroll_layout);
        // Tapping empty space in the form hides the keyboard for the focused view; with no focused
        // view, toggleSoftInput does nothing.
        scrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSoftInput(false, getCurrentFocus());
            }
        });
        commitButton = (Button) this.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window message goes out before the empty check, so it is sent even when
                // nothing is submitted.
                if (jumpFromWindow) {
                    Handler handler = GuideManager.getHandler();
                    if (handler != null) {
                        Message message = handler.obtainMessage(1);
                        message.obj = windowAppName;
                        LogUtils.debug(TAG, "show window: " + windowAppName);
                        handler.sendMessage(message);
                    }
                }
                // Empty content closes the screen without reporting or uploading anything.
                if (TextUtils.isEmpty(contentEdit.getText().toString())) { // empty
                    finish();
                    return;
                }
                // do actual commit
                final HashMap<String, String> customParams_upload = new HashMap<String, String>();
                // Appending "" turns the Editable into its current text.
                customParams_upload.put("feedback_content", contentEdit.getText() + "");
                customParams_upload.put("contact_info", contactEdit.getText() + "");

                boolean isLogInspectionEnabled = AppPrefs.isFeedbackEnabled();
                // The log-check flag is sent as "1" when enabled and "2" when disabled.
                String isLogInspectionEnableString= isLogInspectionEnabled ? "1" : "2";
                customParams_upload.put("log_check", isLogInspectionEnableString);

                ReportAgent.reportEvent("multiapplock_feedback", customParams_upload);

                // The task is given logHandler, whose handleMessage reads LogPath and starts the
                // upload. The activity finishes without waiting for either.
                Logger.Buffer2FileTask task = new Logger.Buffer2FileTask(logHandler);
                new Thread(task).start();
                // Records the commit time whether or not the later upload succeeds.
                AppPrefs.setFeedbackCheckedTime(System.currentTimeMillis());

                Toast.makeText(SuggestionFeedbackActivity.this, R.string.feedback_commit_success, Toast.LENGTH_LONG).show();
                finish();
            }
        });
        contentEdit = (EditText) this.findViewById(R.id.et_content);
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The first focus replaces the field's initial text with an empty one and switches
                // to the normal text colour. Later focus changes leave typed text alone.
                if (!contentCleared && hasFocus) {
                    contentCleared = true;
                    contentEdit.setText("");
                    contentEdit.setTextColor(getResources().getColor(R.color.about_text_black_color));
                }
            }
        });
        contactEdit = (EditText) this.findViewById(R.id.et_qq);
        this.findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        checkBoxLayout = (LinearLayout) findViewById(R.id.ll_checkBox);
        checkBoxLayout.setOnClickListener(this);
        checkBoxIcon = (ImageView) findViewById(R.id.iv_check);
        refreshCheckBox();
        // Shown only when the locale's country is exactly CN; every other country hides it.
        qqGroupText = (TextView) findViewById(R.id.txt_qq_group);
        Locale locale = getResources().getConfiguration().locale;
        if (locale.getCountry().equals("CN")) {
            qqGroupText.setVisibility(View.VISIBLE);
        } else {
            qqGroupText.setVisibility(View.GONE);
        }

    }


    /**
     * Mirrors the feedback preference in the checkbox icon. Called during setup and after each
     * toggle.
     */
    private void refreshCheckBox() {
        boolean isChecked = AppPrefs.isFeedbackEnabled();
        if (isChecked) {
            checkBoxIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.check_box_enable));
        } else {
            checkBoxIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.check_box_disable));
        }
    }

    /**
     * show/hide softinput
     */
    private void toggleSoftInput(boolean isShow, View whichView) {
        // A null view does nothing. To show, an attached view requests focus and toggles from its
        // window token; with no token it falls back to showSoftInput plus a global toggle. To
        // hide, it goes through the view's window token. This activity only ever calls it to hide.
        if (whichView != null) {
            IBinder binder = whichView.getWindowToken();
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(
                            Service.INPUT_METHOD_SERVICE);
            if (isShow) {
                if (null == binder) {
                    imm.showSoftInput(whichView,
                            InputMethodManager.SHOW_FORCED);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    whichView
                            .requestFocus();
                    imm.toggleSoftInputFromWindow(
                            whichView.getWindowToken(),
                            InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            } else {
                imm.hideSoftInputFromWindow(
                        whichView.getWindowToken(),
                        0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ll_checkBox:
                // Recording follows the flipped preference: an enabled preference stops recording
                // and becomes disabled, and a disabled one starts recording and becomes enabled.
                boolean isChecked = AppPrefs.isFeedbackEnabled();
                if (isChecked) {
                    com.cmcm.helper.Logger.stopRecording();
                } else {
                    com.cmcm.helper.Logger.startRecording();
                }
                AppPrefs.setFeedbackEnabled(!isChecked);
                refreshCheckBox();
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Sends the same message as the commit button, so leaving by back or by the title arrow
        // also asks for the window to be shown.
        if (jumpFromWindow) {
            Handler handler = GuideManager.getHandler();
            if (handler != null) {
                Message message = handler.obtainMessage(1);
                message.obj = windowAppName;
                LogUtils.debug(TAG, "show window: " + windowAppName);
                handler.sendMessage(message);
            }
        }
        finish();
    }

    /**
     * Created with the activity on the main thread, so the path message is handled there. A
     * missing or empty LogPath skips the upload. The server address comes from the server_settings
     * preferences, with a built-in default.
     */
    private Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String logPath = msg.getData().getString("LogPath");
            LogUtils.debug(TAG, "log path = " + logPath);
            if (!TextUtils.isEmpty(logPath)) {
                uploadLog(logPath, getSharedPreferences("server_settings", MODE_PRIVATE)
                        .getString("feedback_url", "https://feedback.example/report"));
            }
        }
    };

    /**
     * Runs the post and the cleanup off the main thread. deleteArchive runs only if postFeedback
     * returns without throwing, so a failed upload leaves the file on disk and the exception is
     * only printed.
     */
    private void uploadLog(final String archivePath, final String urlServer) {
        new Thread() {
            public void run() {
                try {
                    postFeedback(archivePath, urlServer);
                    deleteArchive();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Returns the server's code as a string; the caller ignores it.
            public String postFeedback(String pathToOurFile, String urlServer)
                    throws ClientProtocolException, IOException, JSONException {
                HttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(
                        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpPost httppost = new HttpPost(urlServer);

                // Contact and content are encoded as UTF-8 explicitly, while the other text parts
                // use StringBody's default charset. Both fields are read from the edit views when
                // the upload runs.
                MultipartEntity mpEntity = new MultipartEntity();
                mpEntity.addPart("app_id", new StringBody("YOUR_APP_ID"));
                mpEntity.addPart("chanel", new StringBody("0"));
                mpEntity.addPart("type", new StringBody("feedback"));
                mpEntity.addPart("model", new StringBody(SPhoneHelper.getPhoneModel()));
                mpEntity.addPart("sysversion", new StringBody(SPhoneHelper.getPhoneSdkByString()));
                mpEntity.addPart("uuid", new StringBody(
                        SPhoneHelper.getUUID(CMApplication.getAppContext())));
                mpEntity.addPart("version", new StringBody(
                        SPhoneHelper.getVersionCode(CMApplication.getAppContext()) + ""));
                mpEntity.addPart("contact", new StringBody(contactEdit.getText() + "", Charset.forName("UTF-8")));
                mpEntity.addPart("syslang",
                        new StringBody(SPhoneHelper.getSysLanguage(CMApplication.getAppContext())));
                mpEntity.addPart("content", new StringBody(contentEdit.getText() + "", Charset.forName("UTF-8")));
                // for logs
                File file = new File(pathToOurFile);
                // A missing file also reports length 0, so it is sent as havelog=no with no log
                // part.
                if (file.length() > 0) {
                    ContentBody cbFile = new FileBody(file);
                    mpEntity.addPart("havelog", new StringBody("yes"));
                    mpEntity.addPart("log", cbFile);
                } else {
                    mpEntity.addPart("havelog", new StringBody("no"));
                }
                httppost.setEntity(mpEntity);
                LogUtils.debug(TAG, "start http post");
                try {
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                // 100 remains the result when there is no body, the body is not JSON, or code is
                // not an Integer. For example, a body of {"code":0} returns "0".
                int code = 100;
                if (resEntity != null) {
                    String response_str = EntityUtils.toString(resEntity, "utf-8");
                    LogUtils.debug(TAG, "response entity = " + response_str);
                    try {
                        code = (Integer) new JSONObject(response_str).get("code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtils.debug(TAG, "resEntity = null");
                }
                if (resEntity != null) {
                    // Releases the response body before the connection manager is shut down.
                    resEntity.consumeContent();
                }
                return "" + code;
                } finally {
                    // Runs whether or not the request or the response reading throws.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            // Removes the uploaded file; a missing file is skipped and a failed delete is ignored.
            private void deleteArchive() {
                File zipFile = new File(archivePath);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }

        }.start();

    }

    /**
     * Assigned in initViews; only its visibility is ever changed.
     */
    private TextView qqGroupText;
}
