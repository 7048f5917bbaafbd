package com.obvara.common;

import android.app.Activity;

public class ModuleCommon {
    /** The running Activity, set by the start before AppsFlyerSetup is used. */
    public static Activity _context;
}
