package com.baidu.ocr.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the OCR cloud, which can't be had here. It can't see: it reads the words a JPEG
 * carries as its comment (COM segment, UTF-8 lines "field:words") and answers them as a vehicle
 * licence result {"words_result":{"field":{"words":"..."}}}. A picture with no words is an error.
 */
public class OCR {

    public static String recognizeVehicleLicense(String path) throws IOException, JSONException {
        JSONObject words = new JSONObject();
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            if (in.readUnsignedShort() != 0xFFD8) {
                throw new IOException("not a JPEG picture");
            }
            int marker = in.readUnsignedShort();
            // Segments up to the image data (SOS) each carry their length after the marker.
            while ((marker & 0xFF00) == 0xFF00 && marker != 0xFFDA) {
                byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                if (marker == 0xFFFE) {
                    for (String line : new String(segment, "UTF-8").split("\n")) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            words.put(line.substring(0, colon).trim(), new JSONObject().put("words", line.substring(colon + 1)));
                        }
                    }
                }
                marker = in.readUnsignedShort();
            }
        } finally {
            in.close();
        }
        if (words.length() == 0) {
            throw new IOException("no words recognised in the picture");
        }
        return new JSONObject().put("words_result", words).toString();
    }
}
