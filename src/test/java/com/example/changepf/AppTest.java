package com.example.changepf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;

import server.ReplacementServer;

/**
 * Runs the app in Robolectric against the replacement server in stubs/, reached through the JVM's
 * proxy setting, with a signed-in user's "phone" and "userid" in the preferences "text". With
 * -Dhttp.proxyPort=PORT the app talks to a server started by the README's command instead.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private ReplacementServer server;
    private String proxyPort;
    protected SPUtils sp;

    @Before
    public void startServer() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        Field cache = SPUtils.class.getDeclaredField("SP_UTILS_MAP");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // UpdateManager keeps the download folder from its first use: one folder serves every test.
        File external = new File("target/external-storage").getAbsoluteFile();
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        // The build's proxy port 1 answers nothing: then each test starts its own server.
        proxyPort = System.getProperty("http.proxyPort");
        if ("1".equals(proxyPort)) {
            server = new ReplacementServer(0, Paths.get("stubs/server/data"), 1);
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        sp = SPUtils.getInstance("text");
        sp.put("phone", "13800000000");
        sp.put("userid", "42");
    }

    @After
    public void stopServer() {
        System.setProperty("http.proxyPort", proxyPort);
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    protected static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }
}
