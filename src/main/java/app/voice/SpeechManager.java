/*
 * Speaks announcements through one TtsEngine, either at once or through a queue of OrderItem
 * objects, and reports the outcome of queued orders to CallBackService. addToQueue appends to
 * pendingItems and calls playPending, which hands the engine one batch at a time. A batch is
 * either all items with an order id and an amount other than "0" merged into one utterance, when
 * the combine preference is set, or just the head item. The listener, playPending and speakNow
 * share the combining flag and the handed list. Completion (2107) or an error pops the head of
 * handed, reports callBacks when that head was a batch, and calls playPending again. Status 2102
 * raises the music stream to its maximum, and the saved level is restored on completion or error.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.com.yunzong.rainbowbridge.CallBackService;
import com.com.yunzong.rainbowbridge.network.Request_CallBack;
import com.yz.jdd.base.MyApplication;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tts.TtsEngine;
import tts.TtsListener;
import util.LogUtil;
import util.PrefUtil;

/**
 * 语音播报管理器
 */
public class SpeechManager {


    /**
     * The only engine, created and configured once in initSynthesizer; speakText rewrites its
     * parameter 2001 before each utterance.
     */
    private TtsEngine synthesizer;

    /**
     * The context from the first getInstance call; the listener uses it to fetch the audio service
     * when status 2102 arrives.
     */
    Context context;


    /**
     * Runs only from getInstance, so the engine is created and initialized once for the singleton.
     */
    private SpeechManager(Context context) {
        this.context = context;

        initSynthesizer(context);

        initializing = false;
    }


    private static SpeechManager instance;

    /**
     * Creates the instance lazily; only the context passed on the first call is kept, and later
     * arguments are ignored.
     */
    public static SpeechManager getInstance(Context context) {
        if (instance == null)
            instance = new SpeechManager(context);

        return instance;
    }


    /**
     * Chosen by submit: QUEUED goes through pendingItems and the batching in playPending,
     * IMMEDIATELY goes to the engine without waiting for the queue.
     */
    public enum PlayMode {
        QUEUED,
        IMMEDIATELY
    }


    /**
     * 初始化合成器
     *
     * @param context
     */
    private void initSynthesizer(final Context context) {

        // An IOException here is only logged, leaving offlineResource null.
        try {
            offlineResource = new OfflineResource(context);
        } catch (IOException e) {
            LogUtil.e("offlineResouce failed , error msg  :" + e.toString());
        }


        synthesizer = new TtsEngine(
                context, "123", "456");


        // 合成参数
        synthesizer.setParam(2020, 1);
        synthesizer.setParam(2002, 50);
        // The 52 set here lasts only until the first utterance, because speakText overwrites
        // parameter 2001 whenever the stored speed setting is 0, 1 or 2.
        synthesizer.setParam(2001, 52);
        synthesizer.setParam(2003, 99);
        synthesizer.setParam(2013, 3);

        // 离线模型文件
        // Both model parameters take their values from offlineResource; when it could not be
        // created the engine is set up without them.
        if (offlineResource != null) {
            synthesizer.setParam(2030,
                    offlineResource.getTextModel());
            synthesizer.setParam(2031,
                    offlineResource.getSpeechModel());
        }


        // 初始化合成器监听
        synthesizer.setListener(new TtsListener() {
            // Only statuses 2102 and 2107 change state; every other status is just logged.
            @Override
            public void onStatus(final int status) {
                switch (status) {
                    case 2106:
                        LogUtil.e("mytag  " + "开始播放回调  ");
                        break;
                    case 2107:
                        LogUtil.e("mytag  " + "播放完成回调  ");
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        // The engine speaks in the order it was handed; only a batch's completion
                        // reports it, not that of an utterance that speakNow started.
                        boolean batch = !handed.isEmpty() && handed.remove(0);
                        try {
                            // With handed [true, false], the first 2107 pops true and reports
                            // callBacks, and the next pops false and reports nothing.
                            if (batch && callBacks != null && callBacks.size() > 0) {

                                LogUtil.d("--------speechError------>onCompleted---" + callBacks.size());


                                for (Request_CallBack callBack : callBacks) {
                                    callBack.setBroadcastResult(2);    //播报结果：2完成，3异常停止
                                    long endTime = System.currentTimeMillis();
                                    // The time is measured from the start stamp playPending set
                                    // while building the batch; built at 1000 ms and finished at
                                    // 4500 ms gives "3500".
                                    callBack.setBroadcastTime((endTime - callBack.getBeginPlayTimeLong()) + "");


                                    callBack.setEndPlayTime(endTime + "");

                                }

                                Intent intent = new Intent(MyApplication.application, CallBackService.class);
                                // The whole list goes in one intent; the cast holds because
                                // callBacks is always assigned an ArrayList, which is
                                // Serializable.
                                intent.putExtra("speechCallbackList", (Serializable) callBacks);
                                MyApplication.application.startService(intent);

                            }
                        } catch (Exception e) {
                            // A failure while reporting is printed and swallowed, so the queue
                            // still advances below.
                            e.printStackTrace();
                        }

                        // Here and on an error combining is cleared, unless a batch still waits
                        // in the engine, so the queue moves forward one utterance per completion.
                        combining = handed.contains(true);

                        // Items added during this batch waited in pendingItems; this call hands
                        // the next batch on.
                        if (pendingItems.size() > 0)
                            playPending();


                        break;

                    case 2102:
                        LogUtil.e("mytag  " + "开始合成回调  ");
                        // playPending sets combining when it hands a batch on; set here too for an
                        // utterance that speakNow started. While it is true, playPending returns
                        // without doing anything, so addToQueue only appends.
                        combining = true;

                        // Fetched here and not at setup, so audioManager stays null until the
                        // first utterance starts, which is why onError checks it.
                        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // The volume saved here is restored when status 2107 or an error arrives.
                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Always raised to the maximum whatever the stored level; flag 0 asks for
                        // no volume UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                        break;
                    case 2103:
                        LogUtil.e("mytag  " + "合成结束回调  ");
                        break;
                    case 2104:
                        LogUtil.e("mytag  " + "开始缓存回调  ");
                        break;
                    case 2105:
                        LogUtil.e("mytag  " + "缓存完毕回调  ");
                        break;
                    case 2108:
                        LogUtil.e("mytag  " + "暂停回调  ");
                        break;
                    case 2111:
                        LogUtil.e("mytag  " + "停止回调  ");
                        break;
                    case 2109:
                        LogUtil.e("mytag  " + "恢复回调  ");
                        break;
                    case 2112:
                        LogUtil.e("mytag  " + "释放资源回调  ");
                        break;
                    case 2101:
                        LogUtil.e("mytag  " + "初始化成功回调  ");
                        break;
                }
            }

            // Mirrors completion: it restores the volume, pops the head of handed and reports a
            // batch, but with result 3 and a reason that carries the engine's message.
            @Override
            public void onError(int type, String errorMessage) {
                 {
                    LogUtil.e("error msg  :TTS onError" + " __ type : " + type + " errorMsg : " + errorMessage);
                    // Restores the volume that status 2102 saved, as status 2107 does.
                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    }
                    boolean batch = !handed.isEmpty() && handed.remove(0);


                    try {
                        if (batch && callBacks != null && callBacks.size() > 0) {

                            LogUtil.d("--------speechError------>onCompleted---" + callBacks.size());

                            for (Request_CallBack callBack : callBacks) {
                                callBack.setBroadcastResult(3);    //播报结果：2完成，3异常停止
                                long endTime = System.currentTimeMillis();
                                callBack.setBroadcastTime((endTime - callBack.getBeginPlayTimeLong()) + "");

                                callBack.setEndPlayTime(endTime + "");
                                callBack.setReason("语音库异常" + errorMessage);

                            }

                            Intent intent = new Intent(MyApplication.application, CallBackService.class);
                            intent.putExtra("speechCallbackList", (Serializable) callBacks);
                            MyApplication.application.startService(intent);

                        }


                        // Only messages containing this code reload the offline models; a reload
                        // failure is printed and the queue still continues.
                        if (errorMessage != null && errorMessage.contains("91103"))
                        {
                            try {
                                offlineResource.reload();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    combining = handed.contains(true);
                    if (pendingItems.size() > 0)
                        playPending();
                }
            }
        });

        synthesizer.initialize("");
    }

    /**
     * Null when loading failed in initSynthesizer; otherwise it supplies the values for parameters
     * 2030 and 2031 and is reloaded by onError.
     */
    protected OfflineResource offlineResource;


    // 声音
    private int speakText(String text) {

        // Read on every call, so a changed preference applies from the next utterance; values
        // other than 0, 1 or 2 keep the last value of parameter 2001 (52 from setup if never
        // changed).
        int int_voice_speed = PrefUtil.getInt(MyApplication.application, "int_voice_speed", 0);

        switch (int_voice_speed) {
            case 0:
                synthesizer.setParam(2001, 51);

                break;
            case 1:
                synthesizer.setParam(2001, 80);

                break;
            case 2:
                synthesizer.setParam(2001, 100);

                break;
        }


        // The engine's return code is passed back, but speakNow and playPending both ignore it.
        return   synthesizer.speak(text);

    }

    /**
     * QUEUED may wait behind a batch in progress; IMMEDIATELY is handed to the engine at once.
     */
    public void submit(final OrderItem item, PlayMode mode) {

        switch (mode) {
            case QUEUED:
                this.addToQueue(item);
                break;
            case IMMEDIATELY:
                this.speakNow(item);
                break;
        }
    }

    // 立即播放
    public void speakNow(final OrderItem orderItem) {
        // False is recorded before speaking so completions pop entries in handing order; the item
        // gets no callback and leaves pendingItems and combining alone, so it can be handed while
        // a batch is still in the engine.
        handed.add(false);
        speakText(orderItem.getSpeechText());
    }

    /**
     * Once combining is true, only a completion or error that finds no batch left in handed sets
     * it false again.
     */
    private boolean combining = false;
    // What each utterance handed to the engine and not yet finished is, in speaking order: a
    // queued batch (true) or one of speakNow (false).
    private List<Boolean> handed = new ArrayList<Boolean>();
    /**
     * Items waiting to be spoken, in arrival order; playPending removes either the combined items
     * or the head.
     */
    private List<OrderItem> pendingItems = new ArrayList<OrderItem>();

    // 添加到队列
    public void addToQueue(final OrderItem item) {
        // An item added while combining is true only waits here until a completion or error calls
        // playPending.
        pendingItems.add(item);
        playPending();
    }

    /**
     * Set by status 2102; savedVolume holds the music volume from before the raise and is written
     * back on completion or error.
     */
    AudioManager audioManager;
    int savedVolume;

    private void playPending() {
        if (!combining && pendingItems.size() > 0) {
            combining = true;
            // True is added only here, and only when combining is false, so handed holds at most
            // one true at a time; that is why the single callBacks field belongs to that one
            // batch.
            handed.add(true);

            String guidString = PrefUtil.getString(MyApplication.application, "STRING_GUID");
            boolean combinefLag = PrefUtil.getBoolean(MyApplication.application, "boolean_combine_order");
            ConnectivityManager connectivity = (ConnectivityManager) MyApplication.application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            // Stays empty when no connected network is active; each callback records it.
            String nettype = "";
            if (info != null && info.isConnected()) {
                nettype = info.getTypeName();
            }
            // Replaced on every hand-off; the listener reports whatever this list holds when the
            // batch finishes.
            callBacks = new ArrayList<>();

            StringBuilder stringBuilder = new StringBuilder();

            if (combinefLag) {
                combinedItems = new ArrayList<>();
                //把符合合并条件的pendingItems加入到combinedItems
                for (OrderItem orderItem : pendingItems) {

                    // With pending [A(id "1", amount "5"), B(id empty), C(id "3", amount "0")],
                    // only A is combined, leaving [B, C]; neither qualifies next time, so B then
                    // plays alone.
                    if (!TextUtils.isEmpty(orderItem.getOrderId()) &&
                            !"0".equals(orderItem.getAmount())) {
                        combinedItems.add(orderItem);


                        Request_CallBack callBack = new Request_CallBack();
                        callBack.setOrderId(orderItem.getOrderId());           //订单号
                        callBack.setGuid(guidString);
                        callBack.setNetworkType(nettype);  //网络类型
                        callBack.setFirstChannel(orderItem.getFirstChannel());
                        callBack.setAchievedTime((orderItem.getAchievedTime()) + "");
                        // The start time is stamped per item while the batch is built, before
                        // speakText runs.
                        long beginPlayTime = System.currentTimeMillis();

                        callBack.setBeginPlayTime(beginPlayTime + "");  //开始播报时间
                        callBack.setBeginPlayTimeLong(beginPlayTime);  //开始播报时间   Long类型
                        callBacks.add(callBack);

                        // Each amount text gets a leading comma, so texts X and Y give "商家收款,X,Y".
                        stringBuilder.append("," + orderItem.getAmountText());

                    }
                }
            }

            // When the flag is off, combinedItems is never read, so a list left from an earlier
            // batch has no effect.
            if (combinefLag && combinedItems.size() > 0) {
                //合并播放
                speakText("商家收款" + stringBuilder.toString());
                // Removes the combined items by equality; the items that did not qualify keep
                // their order.
                pendingItems.removeAll(combinedItems);


            } else {
                // The outer check guarantees pendingItems is not empty, so remove(0) succeeds.
                OrderItem playItem = pendingItems.remove(0);
                // An item without an order id is still spoken, but callBacks stays empty, so its
                // completion reports nothing.
                if (playItem != null && !TextUtils.isEmpty(playItem.getOrderId())) {


                    Request_CallBack callBack = new Request_CallBack();
                    callBack.setOrderId(playItem.getOrderId());           //订单号
                    callBack.setGuid(guidString);
                    callBack.setNetworkType(nettype);  //网络类型
                    callBack.setFirstChannel(playItem.getFirstChannel());
                    callBack.setAchievedTime((playItem.getAchievedTime()) + "");

                    long beginPlayTime = System.currentTimeMillis();

                    callBack.setBeginPlayTime(beginPlayTime + "");  //开始播报时间
                    callBack.setBeginPlayTimeLong(beginPlayTime);  //开始播报时间   Long类型
                    callBacks.add(callBack);

                }

                //单个播放

                //开关打开且金额为"0"时,追加播报金额文本
                boolean isCancelOrder = PrefUtil.getBoolean(MyApplication.application, "boolean_order_cancel_amount");
                // The amount text is appended only when the amount is exactly "0" and the
                // preference is on.
                if ("0".equals(playItem.getAmount()) && isCancelOrder) {
                    speakText(playItem.getSpeechText() + playItem.getAmountText());
                } else {
                    speakText(playItem.getSpeechText());
                }


            }
        }
    }


    /**
     * Items merged into the last combined batch; rebuilt only when the combine preference is on.
     */
    List<OrderItem> combinedItems = new ArrayList<OrderItem>();                                           //正在合并的语音播报

    /**
     * Callbacks of the batch currently handed to the engine, read by the listener on completion or
     * error.
     */
    private List<Request_CallBack> callBacks = new ArrayList<>();

    private boolean initializing = false;


}
