package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player (Unity is not rebuilt here). A plain focusable view that keeps what
 * the activity hands it, and UnitySendMessage prints each message to Unity and keeps it in
 * {@link #messages} as {object, method, message}.
 */
public class UnityPlayer extends View {
    public static Activity currentActivity;
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public final List<Object> received = new ArrayList<>();
    public boolean paused;
    public boolean quitted;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
    }

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + "." + method + " " + message);
        messages.add(new String[] {object, method, message});
    }

    public void quit() {
        quitted = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void configurationChanged(Configuration newConfig) {
        received.add(newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        received.add(hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        received.add(event);
        return true;
    }
}
