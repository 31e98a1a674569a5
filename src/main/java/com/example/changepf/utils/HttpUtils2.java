package com.example.changepf.utils;

import android.app.Activity;

/**
 * Client of the vehicle-data web service (GetVehInfoData); posts like HttpUtils1.
 */
public class HttpUtils2 extends HttpUtils1 {
    private static final String SERVICE_URL = "http://vehdata.example/VehService.asmx/";

    public interface callBack extends HttpUtils1.callBack {
    }

    public HttpUtils2(Activity activity) {
        super(activity, SERVICE_URL);
    }
}
