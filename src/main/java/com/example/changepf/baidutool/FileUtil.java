package com.example.changepf.baidutool;

import android.content.Context;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * The file a capture is written to, named by the capture counter.
     */
    public static File getSaveFile(Context context, int key) {
        return new File(context.getFilesDir(), "pic" + key + ".jpg");
    }

    /**
     * The photo at path as Base64 text, "" when it can't be read.
     */
    public static String GetPotoshopBase64(int type, String path, Context context) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bytes);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
