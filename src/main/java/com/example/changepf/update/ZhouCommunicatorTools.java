package com.example.changepf.update;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form to a web service and returns its reply; to be called off the main thread.
 */
public class ZhouCommunicatorTools {
    private static ZhouCommunicatorTools instance;

    public static synchronized ZhouCommunicatorTools getInstance(Context context) {
        if (instance == null) {
            instance = new ZhouCommunicatorTools();
        }
        return instance;
    }

    /**
     * Sends params (already form-encoded) as the body; null when the service does not answer.
     */
    public String DoPost(String url, StringBuilder params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(params.toString().getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int temp;
            while ((temp = is.read(bytes)) != -1) {
                out.write(bytes, 0, temp);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
