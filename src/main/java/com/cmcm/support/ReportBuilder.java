package com.cmcm.support;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the fields of one table record and queues it as a query string (key=value pairs
 * joined by '&', values URL-encoded like the public data). The fields stay after report(), so a
 * builder can be filled and reported again; a key put again replaces its value.
 */
public class ReportBuilder {
    private RecordQueue queue;
    private String table;
    private Map<String, String> fields = new LinkedHashMap<String, String>();

    public ReportBuilder(RecordQueue queue, String table) {
        this.queue = queue;
        this.table = table;
    }

    public void put(String key, Object value) {
        fields.put(key, String.valueOf(value));
    }

    public void putAll(Map<String, String> data) {
        fields.putAll(data);
    }

    public void report() {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(field.getKey()).append('=').append(encode(field.getValue()));
        }
        queue.enqueue(data.toString(), table);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
