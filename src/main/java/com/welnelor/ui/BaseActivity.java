package com.welnelor.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens; everything they use comes from AppCompatActivity.
 */
public class BaseActivity extends AppCompatActivity {

}
