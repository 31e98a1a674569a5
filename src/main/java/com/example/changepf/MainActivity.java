package com.example.changepf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.example.changepf.add.AddFagment2;
import com.example.changepf.update.UpdateManager;

/**
 * Launcher: shows the add-licence screen and checks once for a newer build.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AddFagment2()).commit();
            new UpdateManager(this).checkUpdateInfo();
        }
    }
}
