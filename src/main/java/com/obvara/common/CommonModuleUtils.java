package com.obvara.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvara.engine.GameEngine;

import java.util.UUID;

import org.json.JSONObject;

public class CommonModuleUtils {
    private static final String UNIQUE_IDENTIFIER = "unique_identifier";

    /** An id made once per install and kept in the app's preferences. */
    public static String getUniqueIdentifier() {
        SharedPreferences preferences = ModuleCommon._context.getSharedPreferences("CommonModuleUtils", Context.MODE_PRIVATE);
        String id = preferences.getString(UNIQUE_IDENTIFIER, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(UNIQUE_IDENTIFIER, id).apply();
        }
        return id;
    }

    /** Hands the engine the message and the parameters' JSON text on its GL thread. */
    public static void SendMessageWithParametersInGLThread(final String message, JSONObject parameters) {
        final String json = parameters.toString();
        GameEngine.runOnGLThread(() -> GameEngine.onMessage(message, json));
    }
}
