package tts;

/**
 * 替身（stand-in）：离线语音合成 SDK 的回调，见 {@link TtsEngine}。
 */
public interface TtsListener {

    /** 状态码: 2101 初始化成功, 2102 开始合成, 2103 合成结束, 2106 开始播放, 2107 播放完成。 */
    void onStatus(int status);

    void onError(int type, String errorMessage);
}
