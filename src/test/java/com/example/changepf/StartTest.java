package com.example.changepf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.example.changepf.add.AddFagment2;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheAddScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof AddFagment2);
        int[] ids = {R.id.paizao, R.id.img, R.id.xip1, R.id.xip2, R.id.xip3, R.id.xip4, R.id.xip5,
                R.id.xip6, R.id.xip7, R.id.xip8, R.id.xip9, R.id.xip10};
        for (int id : ids) {
            assertNotNull(fragment.getView().findViewById(id));
        }
    }
}
