package com.example.changepf.baidutool;

import android.content.Context;

import com.baidu.ocr.sdk.OCR;

/**
 * Sends a photo to the OCR service and hands its JSON reply to the listener.
 */
public class RecognizeService {

    public interface ServiceListener {
        void onResult(String result);

        void onResultError(String msg);
    }

    public static void recVehicleLicense(int type, Context context, String filePath, ServiceListener listener) {
        String result;
        try {
            result = OCR.recognizeVehicleLicense(filePath);
        } catch (Exception e) {
            listener.onResultError(e.toString());
            return;
        }
        listener.onResult(result);
    }
}
