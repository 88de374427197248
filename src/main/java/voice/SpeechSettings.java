/*
 * Keeps one process-wide instance and stores each numbered speech setting as a string preference,
 * e.g. key 3 under "speech_setting_3".
 */
package voice;

import android.content.Context;

import util.PrefUtil;

/**
 * 语音播报的设置项，按编号存在 App 的偏好里（键 "speech_setting_<编号>"）。
 */
public class SpeechSettings {

    private static SpeechSettings instance;

    private final Context context;

    private SpeechSettings(Context context) {
        // Keeps the application context, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SpeechSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SpeechSettings(context);
        }
        return instance;
    }

    public void setValue(int key, String value) {
        PrefUtil.putString(context, "speech_setting_" + key, value);
    }
}
