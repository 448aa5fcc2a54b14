/*
 * Background task that loads a public web page for a user name of one of two supported packages.
 * It pulls an avatar image URL and a display name out of the HTML with regexes and stores both in
 * AppPrefs, keyed by package and user name. doInBackground builds the URL, downloadPage fetches
 * the page and unescapes quote and ampersand entities, the patterns extract the fields, and
 * decodeXmlText decodes any entities left in the name. The raw page is also written to a
 * per-service text file. Errors are logged, never thrown, and the task returns nothing.
 */
package com.cmcm.multiaccount;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 多账号用户头像获取类。
 */
public class ProfileFetchTask extends AsyncTask<Void, Void, Void> {

    public final static String LOG_TAG = LogUtils.buildClassTag(ProfileFetchTask.class);
    private String packageName;
    private String userName;
    private String pageUrl; // url of the queried page

    /**
     * packageName must not be null, because doInBackground calls equals on it.
     */
    public ProfileFetchTask(String packageName, String userName) {
        super();
        this.packageName = packageName;
        this.userName = userName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // short random delay
        try {
            Random random = new Random();
            // nextInt(5) gives a sleep of 0 to 4 milliseconds.
            Thread.sleep(random.nextInt(5));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String html = null;
        String nickName = null;
        String avatarUrl = null;
        if (packageName.equals("com.facebook.katana")) {
            // The Uri builder percent-encodes the user name as a query value; the other branch
            // appends it to the path unencoded.
            pageUrl = Uri.parse("https://www.facebook.com/search/results.php").buildUpon()
                    .appendQueryParameter("q", userName)
                    .appendQueryParameter("type", "all")
                    .appendQueryParameter("init", "srp")
                    .build()
                    .toString();
        } else if (packageName.equals("com.twitter.android")) {
            pageUrl = "https://twitter.com/" + userName;
        } else {
            LogUtils.debug(LOG_TAG, "unsupported package account!");
            return null;
        }
        LogUtils.debug(LOG_TAG, "query url = " + pageUrl);
        // Every unsupported package has already returned, so pageUrl is set here; the check only
        // guards against an empty value.
        if (!TextUtils.isEmpty(pageUrl)) {
            html = downloadPage(pageUrl);
            LogUtils.debug(LOG_TAG, "html = " + html);
        }

        // A null or empty page from a failed download skips all storage, so values saved in
        // AppPrefs earlier are kept.
        if (!TextUtils.isEmpty(html)) {
            if (pageUrl.contains("facebook.com")) {
                // the image tag in fb search page appear like this:
                // <img id="icf-1-123456" class="img scaledImageFitWidth img" src="https://www.xxx.cdn.org/xxx/profile/p100/xxxxx.jpg?oh=xxxx&amp;oe=xxxxxxxx" alt="XXX's profile picture">
                String[] patterns = new String[] {
                        "src=\"(https://[^\"]*fbcdn.net[^\"]*profile[^\"]*\\.jpg[^\"]*)\".*alt=\"([^\"]+)\"",
                        "src=\"(http[^\"]*\\.jpg[^\"]*)\".*alt=\"([^\"]+)\""
                };
                Matcher m;
                // Patterns are tried in order and the first match wins: the first requires a CDN
                // host and "profile" in the URL, the fallback accepts any .jpg. The greedy .* does
                // not cross newlines, so the captured alt is the last alt on that same line.
                for (int i = 0; i < patterns.length; i++) {
                    m = Pattern.compile(patterns[i]).matcher(html);
                    if (m.find()) {
                        avatarUrl = m.group(1);
                        nickName = decodeXmlText(m.group(2));
                        break;
                    }
                }
            } else if (pageUrl.contains("twitter.com")) {
                // <img class="ProfileAvatar-image "
                // src="https://pbs.twimg.com/profile_images/xxxxxxxxxxxx/xxxxxxxx_normal.jpeg"
                // alt="XXXXX">

                String[] patterns = new String[] { "ProfileAvatar-image.*?src=\"(https[^\"]+\\.jpg).*?alt=\"([^\"]+)\"",
                        "ProfileAvatar-image.*?alt=\"([^\"]+)\".*?src=\"(https[^\"]+\\.jpg)" };
                Matcher m;
                // Lazy .*? takes the nearest attributes. The two patterns cover both attribute
                // orders, so the group numbers for name and URL swap: name is group 2 for i == 0
                // and group 1 for i == 1.
                for (int i = 0; i < patterns.length; i++) {
                    m = Pattern.compile(patterns[i]).matcher(html);
                    if (m.find()) {
                        nickName = decodeXmlText(m.group((i == 0) ? 2 : 1));
                        avatarUrl = m.group((i == 0) ? 1 : 2);
                        break;
                    }
                }
            }
            LogUtils.debug(LOG_TAG, "nick name = " + nickName);
            LogUtils.debug(LOG_TAG, "avatar url = " + avatarUrl);
            // If no pattern matched, both values are still saved, as null.
            AppPrefs.setNickname(packageName, userName, nickName);
            AppPrefs.setAvatarUrl(packageName, userName, avatarUrl);

            try {
                String dn = null;
                if (pageUrl.contains("facebook.com")) {
                    dn = "fb";
                } else if (pageUrl.contains("twitter.com")) {
                    dn = "tw";
                }
                // Only the two supported hosts reach this point, so the file is named from "fb" or
                // "tw" and is overwritten on each run; write errors are caught and logged.
                PrintWriter out = new PrintWriter(new File(AppUtils.getContext().getFilesDir(), dn + ".txt"));
                out.println(html);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            LogUtils.debug(LOG_TAG, "failed to load page!");
        }
        return null;
    }

    /**
     * Wraps the text in a root element so XML entity references decode, e.g. "Tom &amp; Jerry"
     * becomes "Tom & Jerry". Returns null for null or empty input and on any parse error,
     * including entities XML does not predefine. Only the first child is read, so text after a
     * nested element is dropped.
     */
    public String decodeXmlText(String input) {
        String out = null;
        if (input != null && input.length() > 0) {
            try {
                // Escapes any '&' that does not start a named, decimal or hex entity so it does
                // not break parsing; for example "A & B" becomes "A &amp; B" and decodes back to
                // "A & B".
                byte[] xml = ("<foo>" + input.replaceAll("&(?![a-zA-Z]+;|#[0-9]+;|#x[0-9a-fA-F]+;)", "&amp;") + "</foo>").getBytes("UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setIgnoringElementContentWhitespace(true);
                dbf.setExpandEntityReferences(false);
                
                DocumentBuilder dBuilder = dbf.newDocumentBuilder();
                Document doc = dBuilder.parse(new ByteArrayInputStream(xml));
                Element root = doc.getDocumentElement();
                out = root.getFirstChild().getNodeValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Returns null on any exception. The body is read fully into memory and decoded as UTF-8,
     * whatever charset the server declares. The request sends a desktop browser User-Agent header.
     */
    public String downloadPage(String url) {
        String html = null;
        InputStream in = null;
        try {
            URL httpUrl = new URL(url);
            URLConnection hc = httpUrl.openConnection();
            hc.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            in = new BufferedInputStream(hc.getInputStream(), 4096);

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(data, 4096);

            copyStream(in, out);
            out.flush();
            html = data.toString("UTF-8");
            html = html.replaceAll("&quot;", "\"");
            // Runs after the &quot; step, so "&amp;quot;" ends up as "&quot;", not a quote.
            html = html.replaceAll("&amp;", "&");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return html;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; it closes neither stream, and downloadPage
     * closes the input in its finally block.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
        }
    }
}
