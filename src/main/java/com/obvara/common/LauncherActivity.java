package com.obvara.common;

import android.app.Activity;
import android.os.Bundle;

/** The start: hands itself to the module and initialises tracking. */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModuleCommon._context = this;
        AppsFlyerSetup.initializeInstance();
    }
}
