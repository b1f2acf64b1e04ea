package com.android.battery.activity;

import android.support.v7.app.AppCompatActivity;

/** Its title comes from its label in the manifest. */
public class SmartSaveActivity extends AppCompatActivity {
}
