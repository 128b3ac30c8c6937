/*
 * Holds one TextToSpeech engine per process behind getInstance. init creates the engine only when
 * none exists, and the engine reports back through onInit, which sets the Chinese locale. destroy
 * stops and releases the engine, so a later init can start a fresh one.
 */
package com.amap;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Voice for the navigation screen, through Android's TextToSpeech: init starts the engine (in
 * Chinese), destroy shuts it down. One instance per process.
 */
public class AmapTTSController implements TextToSpeech.OnInitListener {
    private static AmapTTSController instance;

    private final Context context;
    private TextToSpeech tts;

    private AmapTTSController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AmapTTSController getInstance(Context context) {
        if (instance == null) {
            instance = new AmapTTSController(context);
        }
        return instance;
    }

    public void init() {
        if (tts == null) {
            tts = new TextToSpeech(context, this);
        }
    }

    @Override
    public void onInit(int status) {
        // destroy can run before the asynchronous init callback arrives; tts is then null and no
        // language is set.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            tts.setLanguage(Locale.CHINA);
        }
    }

    public void destroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
