package com.example.changepf.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.bumptech.glide.request.Request;
import com.example.changepf.AppTest;
import com.example.changepf.MainActivity;
import com.example.changepf.R;
import com.example.changepf.update.ZhouCommunicatorTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class AddFagment2Test extends AppTest {
    private static final String LICENCE = "号牌号码:京A12345\n车辆类型:小型轿车\n所有人:张三\n住址:北京市朝阳区\n使用性质:非营运\n"
            + "品牌型号:大众牌SVW71810KJ\n车辆识别代号:LSVAU2180N2183846\n发动机号码:263915\n注册日期:20150312\n发证日期:20150320";

    private MainActivity activity;

    /** A JPEG carrying words as its comment, as the OCR stand-in reads them. */
    private static File picture(String words) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        byte[] comment = words.getBytes(StandardCharsets.UTF_8);
        File file = File.createTempFile("licence", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(image, 0, 2);
            if (comment.length > 0) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) ((comment.length + 2) >> 8), (byte) (comment.length + 2)});
                out.write(comment);
            }
            out.write(image, 2, image.length - 2);
        }
        return file;
    }

    private ShadowActivity.IntentForResult checkQuota() throws Exception {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        activity.findViewById(R.id.paizao).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null || latestToast() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Photo button, camera stand-in with the picture, and its result handed back to the screen. */
    private void capture(String words) throws Exception {
        System.setProperty("camera.picture", picture(words).getPath());
        Intent camera = checkQuota().intent;
        CameraActivity shot = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        shadowOf(activity).receiveResult(camera, shadowOf(shot).getResultCode(), shadowOf(shot).getResultIntent());
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void quotaLeftOpensTheCamera() throws Exception {
        Intent camera = checkQuota().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(new File(activity.getFilesDir(), "pic10000.jpg").getAbsolutePath(), camera.getStringExtra("outputFilePath"));
        assertEquals("general", camera.getStringExtra("contentType"));
    }

    @Test
    public void emptyPhoneIsRefused() throws Exception {
        sp.put("phone", "");
        checkQuota();
        assertTrue(latestToast(), latestToast().startsWith("失败信息:"));
    }

    @Test
    public void recognisedLicenceIsUploadedShownLookedUpAndCounted() throws Exception {
        capture(LICENCE);
        waitFor(() -> popup() != null && popup().isShowing() && sp.getString("mIconPath2").startsWith("http://"));

        String[] shown = {"京A12345", "小型轿车", "张三", "北京市朝阳区", "非营运", "大众牌SVW71810KJ",
                "LSVAU2180N2183846", "263915", "2015-03-12", "2015-03-20"};
        int[] views = {R.id.xip1, R.id.xip2, R.id.xip3, R.id.xip4, R.id.xip5, R.id.xip6, R.id.xip7, R.id.xip8, R.id.xip9, R.id.xip10};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], text(activity.getWindow().getDecorView(), views[i]));
            assertEquals(shown[i], sp.getString("mXip" + (i + 1)));
        }
        assertEquals(10001, sp.getInt("zhukey2"));
        assertTrue(activity.findViewById(R.id.img).getTag() instanceof Request);
        assertTrue(sp.getString("mIconPath2").contains("/uploads/42_"));
        assertEquals("1024", sp.getString("wcarId"));

        View pop = popup().getContentView();
        assertEquals("京A12345", text(pop, R.id.p_text1));
        assertEquals("张三", text(pop, R.id.p_text3));
        assertEquals("大众SVW71810KJ", text(pop, R.id.p_text5));
        assertEquals("汽油", text(pop, R.id.p_text8));

        // The scan is counted: with a daily limit of one, the next check finds the quota used up.
        waitFor(() -> ZhouCommunicatorTools.getInstance(activity).DoPost("http://appservice.example/AppService.asmx/IsScanXingShiZheng",
                new StringBuilder("phone=13800000000")).contains("\"type\":\"0\""));
        checkQuota();
        assertEquals("今日识别次数已用完", latestToast());

        pop.findViewById(R.id.btn2).performClick();
        assertTrue(!popup().isShowing() && activity.isFinishing());
    }

    @Test
    public void unknownVehicleHasNoRecord() throws Exception {
        capture(LICENCE.replace("京A12345", "京A99999"));
        waitFor(() -> "没有记录".equals(latestToast()));
    }

    @Test
    public void pictureWithoutWordsIsNotRecognised() throws Exception {
        capture("");
        assertEquals("识别失败:建议重新识别;", latestToast());
    }

    @Test
    public void licenceMissingAFieldIsNotRecognised() throws Exception {
        capture(LICENCE.replace("\n发证日期:20150320", ""));
        assertEquals("识别行驶证失败，请重试", latestToast());
    }
}
