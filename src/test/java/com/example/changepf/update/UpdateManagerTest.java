package com.example.changepf.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.example.changepf.AppTest;
import com.example.changepf.MainActivity;
import com.example.changepf.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UpdateManagerTest extends AppTest {
    private File apk;
    private final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    @Before
    public void removeDownload() {
        apk = new File(Environment.getExternalStorageDirectory(), "autoupdate/autoupdate.apk");
        apk.delete();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AlertDialog notice() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionShowsTheNotice() throws Exception {
        start();
        AlertDialog notice = notice();
        assertEquals("软件版本更新", shadowOf(notice).getTitle().toString());
        String message = shadowOf(notice).getMessage().toString();
        assertTrue(message, message.contains("应用名称：changepf") && message.contains("最新版本：2.0")
                && message.contains("当前版本：1.0") && message.contains("更新大小：1KB"));
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        packageManager.getInternalMutablePackageInfo("com.example.changepf").setLongVersionCode(2);
        start();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noServerShowsItsToast() throws Exception {
        System.setProperty("http.proxyPort", "1");
        start();
        waitFor(() -> "更新服务器丢失".equals(latestToast()));
    }

    /**
     * Starts the app with the served file signed as given (Android's part) and presses "下载", the
     * download going through the proxy port given.
     */
    private MainActivity download(String signature, String port) throws Exception {
        packageManager.getInternalMutablePackageInfo("com.example.changepf").signatures = new Signature[]{new Signature("a1b2c3")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.changepf";
        archive.signatures = new Signature[]{new Signature(signature)};
        packageManager.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        MainActivity activity = start();
        AlertDialog notice = notice();
        System.setProperty("http.proxyPort", port);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void downloadStartsTheInstallerForThisAppsSignature() throws Exception {
        MainActivity activity = download("a1b2c3", System.getProperty("http.proxyPort"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.example.changepf.fileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File("stubs/server/data/changepf-2.0.apk").length(), apk.length());
    }

    @Test
    public void downloadWithAnotherSignatureIsDeleted() throws Exception {
        MainActivity activity = download("d4e5f6", System.getProperty("http.proxyPort"));
        ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.progressBar);
        waitFor(() -> progress.getProgress() == 100 && !apk.exists());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void downloadWithoutALengthIsReadToItsEnd() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // Length 0: the body goes in chunks, with no Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.close();
        });
        files.start();
        try {
            MainActivity activity = download("a1b2c3", String.valueOf(files.getAddress().getPort()));
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(5000, apk.length());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void failedDownloadClosesTheDialogAndSaysSo() throws Exception {
        download("a1b2c3", "1");
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing() && "下载失败".equals(latestToast()));
    }
}
