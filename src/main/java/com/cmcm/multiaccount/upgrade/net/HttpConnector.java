package com.cmcm.multiaccount.upgrade.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnector {

    /**
     * Null when the URL is not an http or https one.
     */
    public static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        return (connection instanceof HttpURLConnection) ? (HttpURLConnection) connection : null;
    }
}
