package com.example.changepf.utils;

import android.app.Activity;

import com.example.changepf.update.ZhouCommunicatorTools;

import java.net.URLEncoder;

/**
 * Client of the app's web service: posts a method's keys and values as a form and hands the reply
 * ("" when nothing answers) to the callback on the UI thread.
 */
public class HttpUtils1 {
    private static final String SERVICE_URL = "http://appservice.example/AppService.asmx/";

    private final Activity activity;
    private final String serviceUrl;

    public interface callBack {
        void sucess(String httpResult);
    }

    public HttpUtils1(Activity activity) {
        this(activity, SERVICE_URL);
    }

    protected HttpUtils1(Activity activity, String serviceUrl) {
        this.activity = activity;
        this.serviceUrl = serviceUrl;
    }

    public void send_request(final String method, final String[] keys, final Object[] values, final callBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                try {
                    StringBuilder params = new StringBuilder();
                    for (int i = 0; i < keys.length; i++) {
                        if (i > 0) {
                            params.append('&');
                        }
                        params.append(keys[i]).append('=').append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
                    }
                    reply = ZhouCommunicatorTools.getInstance(activity).DoPost(serviceUrl + method, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String httpResult = reply == null ? "" : reply;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.sucess(httpResult);
                    }
                });
            }
        }).start();
    }
}
