package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the OCR camera screen (a device that can't be had here). It takes no picture: it
 * copies the JPEG named by the system property "camera.picture" to the extra "outputFilePath" and
 * returns RESULT_OK; with no such picture it returns RESULT_CANCELED.
 */
public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String picture = System.getProperty("camera.picture", "");
        setResult(RESULT_CANCELED);
        if (new File(picture).isFile()) {
            try {
                InputStream in = new FileInputStream(picture);
                OutputStream out = new FileOutputStream(getIntent().getStringExtra("outputFilePath"));
                byte[] bytes = new byte[8192];
                int n;
                while ((n = in.read(bytes)) != -1) {
                    out.write(bytes, 0, n);
                }
                in.close();
                out.close();
                setResult(RESULT_OK);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
