/*
 * Launcher activity that initialises the Facebook SDK and then shows HomeFragment over the
 * window's whole content view.
 */
package com.android.battery.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.battery.fragment.HomeFragment;
import com.facebook.FacebookSdk;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // HomeFragment reads the brightness through FacebookSdk.getApplicationContext(), so the SDK
        // is initialised before the home screen is shown.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // earlier HomeFragment itself, so replacing again would build a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new HomeFragment()).commit();
        }
    }
}
