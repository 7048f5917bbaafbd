// Stand-in for the game engine, a host that this module doesn't rebuild:
// a GL thread of its own, and a log of the messages the module sends it.
package com.obvara.engine;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GameEngine {
    private static final Executor GL_THREAD = Executors.newSingleThreadExecutor(task -> new Thread(task, "GLThread"));

    public static void runOnGLThread(Runnable task) {
        GL_THREAD.execute(task);
    }

    public static void onMessage(String message, String parametersJson) {
        Log.i("GameEngine", Thread.currentThread().getName() + ": " + message + " " + parametersJson);
    }
}
