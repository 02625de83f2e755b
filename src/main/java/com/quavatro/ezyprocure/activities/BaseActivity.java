/*
 * Empty AppCompatActivity subclass that screens such as the home screen extend.
 */
package com.quavatro.ezyprocure.activities;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
