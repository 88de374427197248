package tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身（stand-in）：App 包装的离线语音合成 SDK 拿不到，这里不重建合成引擎：
 * 把文字交给系统自带的 android.speech.tts.TextToSpeech 朗读，并把它的回调换成 SDK 的状态码告诉 {@link TtsListener}:
 * 引擎就绪 2101；一句话开始 2102（开始合成）、2106（开始播放）；读完 2103（合成结束）、2107（播放完成）；
 * 出错 onError(错误码, "合成失败,错误码" + 错误码)。
 * setParam 记下各参数，只用 2001（语速，50 为正常语速）；appId、appKey、离线模型文件不用。
 */
public class TtsEngine {

    private static final int PARAM_SPEED = 2001;

    private final Context context;
    private final Map<Integer, Object> params = new HashMap<>();
    private TtsListener listener;
    private TextToSpeech tts;
    private int utterances;

    public TtsEngine(Context context, String appId, String appKey) {
        this.context = context;
    }

    public void setParam(int key, Object value) {
        params.put(key, value);
    }

    public void setListener(TtsListener listener) {
        this.listener = listener;
    }

    public void initialize(String config) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    listener.onStatus(2101);
                } else {
                    listener.onError(status, "初始化失败,错误码" + status);
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                listener.onStatus(2102);
                listener.onStatus(2106);
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onStatus(2103);
                listener.onStatus(2107);
            }

            @Override
            public void onError(String utteranceId) {
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                listener.onError(errorCode, "合成失败,错误码" + errorCode);
            }
        });
    }

    /** 排在正在读的话后面朗读；返回 TextToSpeech 的结果，0 为成功。 */
    public int speak(String text) {
        Object speed = params.get(PARAM_SPEED);
        if (speed instanceof Integer) {
            tts.setSpeechRate((Integer) speed / 50f);
        }
        return tts.speak(text, TextToSpeech.QUEUE_ADD, null, "utterance" + (++utterances));
    }
}
