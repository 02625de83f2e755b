package com.quavatro.ezyprocure.activities;

public class EzyProcureHomeActivity extends BaseActivity {
}
