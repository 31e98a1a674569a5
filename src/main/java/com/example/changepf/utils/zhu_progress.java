package com.example.changepf.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A waiting dialog shown while a request runs.
 */
public class zhu_progress {
    private final ProgressDialog dialog;

    public zhu_progress(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setMessage("请稍候...");
        dialog.setCancelable(false);
    }

    public void showProgress() {
        dialog.show();
    }

    public void dissmissProgress() {
        dialog.dismiss();
    }
}
