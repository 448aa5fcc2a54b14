/*
 * Collects feedback text and a contact entry, reports them as a statistics event, then uploads a
 * log archive in the background. Submitting with text starts a log-dump task on a new thread and
 * hands it logHandler. When a message with a LogPath arrives, submitLogs posts a multipart form
 * with device details, both text fields and the log file to a report endpoint, then deletes the
 * archive. When the intent marks the screen as opened from a window, both submit and back send
 * message 1 with the package name to AppInfoHelper's handler before finishing. The checkbox flips
 * log capture through LogSwitchHelper and mirrors the state in AppPrefs.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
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

import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.helper.LogSwitchHelper;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;
import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.LogConfig;

import java.io.File;
import java.io.IOException;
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

/**
 * 功能建议反馈页面
 *
 */
public class SuggestionFeedbackActivity extends Activity implements View.OnClickListener {

    /**
     * 输入框
     */
    private EditText contentEdit = null;

    /**
     * 输入框
     */
    private EditText contactEdit = null;

    /**
     * 提交按钮
     */
    private Button commitButton = null;

    /**
     * LOG开关 选中开关
     */
    private ImageView checkImage;

    /**
     * 选中布局
     */
    private LinearLayout checkBoxLayout;

    /**
     * QQ群TextView
     */
    private TextView qqGroupText;

    private boolean pendingFlag = false;

    private View scrollView = null;

    /**
     * 弹出键盘的状态下，点击周围空白区域会收回键盘，这里是周围区域
     */
    private LinearLayout scrollLayout = null;

    /**
     * 输入框客户清除标志位
     */
    private boolean contentCleared = false;

    /**
     * from window
     */
    private boolean jumpFromWindow = false;

    /**
     * from window
     */
    private String windowAppName = "";

    public static final String TAG = LogConfig.getTag(SuggestionFeedbackActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_feedback);

        // Both extras come from the launching intent; getStringExtra returns null when the
        // package-name extra is absent, replacing the "" default.
        jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
        windowAppName = getIntent().getStringExtra("key_appclone_package_name");

        LogConfig.log(TAG, "mJumpFromWindow=" + jumpFromWindow);
        LogConfig.log(TAG, "mWindowAppName=" + windowAppName);

        initViews();
    }

    /**
     * 对界面上的控件进行初始化
     */
    private void initViews() {
        scrollView = findViewById(R.id.scroll_view);
        scrollLayout = (LinearLayout) findViewById(R.id.scroll_layout);
        // Tapping the blank area around the inputs hides the keyboard for whichever view has
        // focus; a null focus is ignored by toggleSoftInput.
        scrollLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSoftInput(false, getCurrentFocus());
            }
        });

        commitButton = (Button) findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window handler is notified before the empty-content check, so it gets the
                // message even when nothing is submitted.
                if (jumpFromWindow) {
                    Handler mHanler = AppInfoHelper.getHandler();
                    if (mHanler != null) {
                        Message msg = mHanler.obtainMessage(1);
                        msg.obj = windowAppName;
                        LogConfig.log(TAG, "show window: " + windowAppName);
                        mHanler.sendMessage(msg);
                    }
                }

                // Empty feedback closes the screen with no statistics event, no log dump and no
                // upload.
                if (TextUtils.isEmpty(contentEdit.getText().toString())) {
                    finish();
                    return;
                }

                HashMap<String, String> data = new HashMap<>();
                data.put("feedback_content", String.valueOf(contentEdit.getText()));
                data.put("contact_info", String.valueOf(contactEdit.getText()));
                // The event records the log checkbox as "1" when logging is enabled and "2"
                // otherwise.
                data.put("log_check", AppPrefs.isLogEnabled() ? "1" : "2");
                StatisticsReporter.report("multiapplock_feedback", data);

                // The dump runs off the UI thread; its result comes back through logHandler, which
                // starts the upload.
                LogSwitchHelper.BufferToFileTask buffer2File = new LogSwitchHelper.BufferToFileTask(logHandler);
                new Thread(buffer2File).start();

                AppPrefs.setFeedbackTime(System.currentTimeMillis());
                Toast.makeText(SuggestionFeedbackActivity.this, R.string.feedback_commit_success,
                        Toast.LENGTH_LONG).show();

                // The activity finishes right after starting the dump, so the upload thread keeps
                // running after the screen is gone.
                finish();
            }
        });

        contentEdit = (EditText) findViewById(R.id.et_content);
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The first time the content box gains focus, its preset text is wiped and the
                // text colour switches; contentCleared keeps later focus changes from erasing what
                // the user typed.
                if (!contentCleared && hasFocus) {
                    contentCleared = true;
                    contentEdit.setText("");
                    contentEdit.setTextColor(getResources().getColor(R.color.about_text_black_color));
                }
            }
        });

        contactEdit = (EditText) findViewById(R.id.et_qq);

        findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        checkBoxLayout = (LinearLayout) findViewById(R.id.ll_checkBox);
        checkBoxLayout.setOnClickListener(this);
        checkImage = (ImageView) findViewById(R.id.iv_check);
        // The checkbox image starts out matching the stored log setting.
        refreshCheckBox();

        qqGroupText = (TextView) findViewById(R.id.txt_qq_group);
        Locale locale = getResources().getConfiguration().locale;
        // The QQ group line is shown only when the locale's country is "CN", and hidden for every
        // other country.
        if (locale.getCountry().equals("CN")) {
            qqGroupText.setVisibility(View.VISIBLE);
        } else {
            qqGroupText.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the checkbox from AppPrefs.isLogEnabled(), so it has to run after each change to
     * that preference.
     */
    private void refreshCheckBox() {
        boolean isChecked = AppPrefs.isLogEnabled();
        if (isChecked) {
            checkImage.setImageDrawable(getApplicationContext().getResources()
                    .getDrawable(R.drawable.check_box_enable));
        } else {
            checkImage.setImageDrawable(getApplicationContext().getResources()
                    .getDrawable(R.drawable.check_box_disable));
        }
    }

    /**
     * op true shows the keyboard for view and op false hides it; a null view does nothing.
     */
    private void toggleSoftInput(boolean op, View view) {
        if (view != null) {
            IBinder token = view.getWindowToken();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (op) {
                // With no window token the keyboard is forced on through the view itself;
                // otherwise the view takes focus and the toggle goes through its window token.
                if (token == null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    view.requestFocus();
                    imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            } else {
                // Hiding passes flags 0, which closes the keyboard whether it was shown explicitly
                // or implicitly.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_checkBox:
                // The tap inverts the current setting: LogSwitchHelper is switched first, then the
                // preference is stored and the image redrawn to match.
                boolean isChecked = AppPrefs.isLogEnabled();
                if (isChecked) {
                    LogSwitchHelper.disable();
                } else {
                    LogSwitchHelper.enable();
                }
                AppPrefs.setLogEnabled(!isChecked);
                refreshCheckBox();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same window notification as submit, without the empty check, then
        // closes.
        if (jumpFromWindow) {
            Handler mHanler = AppInfoHelper.getHandler();
            if (mHanler != null) {
                Message msg = mHanler.obtainMessage(1);
                msg.obj = windowAppName;
                LogConfig.log(TAG, "show window: " + windowAppName);
                mHanler.sendMessage(msg);
            }
        }
        finish();
    }

    /**
     * Uploads the archive at archivePath to urlServer on a new thread, then deletes the archive.
     */
    private void submitLogs(final String archivePath, final String urlServer) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // deleteArchive runs only when uploadLogs returns normally; if any of the
                    // caught exceptions is thrown, the file stays on disk.
                    uploadLogs(archivePath, urlServer);
                    deleteArchive();
                } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Builds a multipart POST from fixed fields, device details from SPhoneHelper, the
            // current text of both inputs and the log file, then sends it. Returns the server's
            // "code" as a string.
            public String uploadLogs(String pathToOurFile, String urlServer) throws ClientProtocolException,
                    IOException, JSONException {

                HttpClient httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                HttpPost httppost = new HttpPost(urlServer);

                MultipartEntity mpEntity = new MultipartEntity();
                // The fixed parts identify the app, channel "0" and the report type "feedback".
                mpEntity.addPart("app_id", new StringBody("APP_ID_PLACEHOLDER"));
                mpEntity.addPart("chanel", new StringBody("0"));
                mpEntity.addPart("type", new StringBody("feedback"));

                mpEntity.addPart("model", new StringBody(SPhoneHelper.getPhoneModel()));
                mpEntity.addPart("sysversion", new StringBody(SPhoneHelper.getPhoneSdkByString()));
                mpEntity.addPart("uuid", new StringBody(SPhoneHelper.getUUID(CMApplication.getContext())));
                mpEntity.addPart("version",
                        new StringBody("" + SPhoneHelper.getVersionCode(CMApplication.getContext())));
                mpEntity.addPart("contact", new StringBody(String.valueOf(contactEdit.getText())));
                mpEntity.addPart("syslang", new StringBody(SPhoneHelper.getSysLanguage(CMApplication.getContext())));
                mpEntity.addPart("content", new StringBody(String.valueOf(contentEdit.getText())));

                File file = new File(pathToOurFile);
                // File.length() is 0 both for an empty file and for one that doesn't exist, so
                // either case is sent as havelog "no" with no log part.
                if (file.length() > 0) {
                    ContentBody cbFile = new FileBody(file);
                    mpEntity.addPart("havelog", new StringBody("yes"));
                    mpEntity.addPart("log", cbFile);
                } else {
                    mpEntity.addPart("havelog", new StringBody("no"));
                }

                httppost.setEntity(mpEntity);
                LogConfig.log(TAG, "start http post");
                // 100 is what gets returned when the response has no entity or its "code" can't be
                // read.
                int code = 100;
                try {
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {
                    String tempStr = EntityUtils.toString(resEntity, "utf-8");
                    LogConfig.log(TAG, "response entity = " + tempStr);
                    try {
                        JSONObject jsobRet = new JSONObject(tempStr);
                        // A body that isn't JSON, has no "code", or holds a non-integer there
                        // throws inside this try; the exception is printed and code stays 100.
                        code = (Integer) jsobRet.get("code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    LogConfig.log(TAG, "resEntity = null");
                }

                if (resEntity != null) {
                    // Consuming the entity releases its stream before the connection manager is
                    // shut down.
                    resEntity.consumeContent();
                }

                } finally {
                    // Runs whether or not execute or reading the response throws, so the client's
                    // connections are closed on every path.
                    httpclient.getConnectionManager().shutdown();
                }
                return code + "";
            }

            private void deleteArchive() {
                // Deletes the archive only if it still exists; the boolean result of delete() is
                // not checked.
                File zipFile = new File(archivePath);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
        }.start();

    }

    /**
     * Created with the no-argument Handler constructor, this handler is tied to the looper of the
     * thread that creates the activity. It starts an upload for each message whose data carries a
     * non-empty LogPath.
     */
    private Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String path = msg.getData().getString("LogPath");
            LogConfig.log(TAG, "log path = " + path);
            if (!TextUtils.isEmpty(path)) {
                submitLogs(path, "https://reports.example/report");
            }
        }
    };
}
