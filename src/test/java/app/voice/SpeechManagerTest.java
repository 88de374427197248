/*
 * Robolectric tests of SpeechManager, the queue that speaks payment and status messages and
 * reports spoken orders back to the server. Each test resets the singleton, submits OrderItems in
 * QUEUED or IMMEDIATELY mode, then drives the main looper step by step or to idle to control when
 * utterances end. Results are read from the ShadowTextToSpeech spoken-text list, the stream
 * volume, and the speechCallbackList carried by each CallBackService start. Engine callbacks are
 * fired by hand through the shadow's progress listener to simulate starts and errors.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.com.yunzong.rainbowbridge.CallBackService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import backend.MerchantServer;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class SpeechManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Utterance completion is posted to the main looper, so runOneTask lets one utterance play
     * while idle drains the whole queue.
     */
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private SpeechManager speech;

    @Before
    public void freshManager() throws Exception {
        // The singleton is reached by reflection; clearing it makes getInstance build a new
        // manager for each test.
        Field instance = SpeechManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        speech = SpeechManager.getInstance(context);
    }

    private static OrderItem item(String content) {
        OrderItem item = new OrderItem();
        item.setContent(content);
        return item;
    }

    /**
     * Builds the JSON content of a payment; for example ("1", "12.50", null) gives orderId 1,
     * amount 12.50, amountText 12.50 followed by the yuan sign, wechat as first channel and no
     * text field.
     */
    private static OrderItem payment(String orderId, String amount, String text) {
        return item("{\"orderId\":\"" + orderId + "\",\"amount\":\"" + amount + "\",\"amountText\":\"" + amount + "元\""
                + ",\"firstChannel\":\"wechat\",\"achievedTime\":\"1700000000000\"" + (text == null ? "" : ",\"text\":\"" + text + "\"") + "}");
    }

    private static ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The reports in the next CallBackService start, as the server receives them. */
    private JsonArray nextReports() {
        // Each call consumes one started service, so two calls read two separate reports.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallBackService.class.getName(), intent.getComponent().getClassName());
        // The Serializable report list is converted through Gson into JSON objects, matching what
        // the server receives.
        return new Gson().toJsonTree(intent.getSerializableExtra("speechCallbackList")).getAsJsonArray();
    }

    @Test
    public void queuedItemsPlayOneAfterAnotherEachWhenThePreviousFinishes() {
        speech.submit(item("收款失败"), SpeechManager.PlayMode.QUEUED);
        // Lets the first item start playing, so the second one has to wait in the queue.
        mainLooper.runOneTask();
        speech.submit(item("收款结果未知"), SpeechManager.PlayMode.QUEUED);
        // Until the looper runs again only the first item has been spoken.
        assertEquals(Arrays.asList("收款失败"), tts().getSpokenTextList());
        mainLooper.idle();
        assertEquals(Arrays.asList("收款失败", "收款结果未知"), tts().getSpokenTextList());
    }

    @Test
    public void combinedOrdersPlayAsOneUtteranceAndTheOthersAfterItOneAtATime() {
        PrefUtil.putBoolean(context, "boolean_combine_order", true);
        speech.submit(item("收款失败"), SpeechManager.PlayMode.QUEUED);
        // The first item is playing when the rest arrive, so they all queue behind it.
        mainLooper.runOneTask();
        speech.submit(payment("1", "12.50", null), SpeechManager.PlayMode.QUEUED);
        speech.submit(payment("2", "0", "订单已撤销"), SpeechManager.PlayMode.QUEUED);
        speech.submit(item("关单失败 请重试"), SpeechManager.PlayMode.QUEUED);
        speech.submit(payment("3", "3", null), SpeechManager.PlayMode.QUEUED);
        mainLooper.idle();
        // The two plain payments, 12.50 and 3, merge into one utterance played first; the payment
        // with its own text and the plain item follow in submit order.
        assertEquals(Arrays.asList("收款失败", "商家收款,12.50元,3元", "订单已撤销", "关单失败 请重试"), tts().getSpokenTextList());
    }

    @Test
    public void ordersArrivingTogetherWaitForTheFirstAreMergedEachReportedOnceAndTheVolumeIsRestored() {
        PrefUtil.putBoolean(context, "boolean_combine_order", true);
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        for (int order = 1; order <= 3; order++) {
            // Nothing runs between submissions, so the first order starts alone and the next two
            // arrive while it plays.
            speech.submit(payment(String.valueOf(order), String.valueOf(order), null), SpeechManager.PlayMode.QUEUED);
        }
        mainLooper.idle();
        // Order 1 plays alone and orders 2 and 3 merge into the second utterance.
        assertEquals(Arrays.asList("商家收款,1元", "商家收款,2元,3元"), tts().getSpokenTextList());
        JsonArray reports = nextReports();
        reports.addAll(nextReports());
        // Exactly two report batches were sent, together covering orders 1, 2 and 3 once each.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        StringBuilder reported = new StringBuilder();
        for (JsonElement report : reports) {
            reported.append(report.getAsJsonObject().get("orderId").getAsString());
        }
        assertEquals("123", reported.toString());
        // The volume set before speaking is back after the queue ends.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void cancelledOrderSpeaksItsAmountTextOnlyWhenAskedTo() {
        speech.submit(payment("2", "0", "订单已撤销"), SpeechManager.PlayMode.QUEUED);
        // With the amount preference off, a cancelled order speaks only its text.
        mainLooper.idle();
        PrefUtil.putBoolean(context, "boolean_order_cancel_amount", true);
        speech.submit(payment("2", "0", "订单已撤销"), SpeechManager.PlayMode.QUEUED);
        // The second submission starts at once because the queue is idle; with the preference on
        // the text is followed by the amount text.
        assertEquals(Arrays.asList("订单已撤销", "订单已撤销0元"), tts().getSpokenTextList());
    }

    @Test
    public void voiceSpeedPreferenceSetsTheEngineSpeed() {
        int[] speeds = {51, 80, 100};
        for (int pref = 0; pref < speeds.length; pref++) {
            PrefUtil.putInt(context, "int_voice_speed", pref);
            // IMMEDIATELY applies the current speed preference before speaking, so every loop pass
            // reads a fresh rate.
            speech.submit(item("收款失败"), SpeechManager.PlayMode.IMMEDIATELY);
            Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
            // TextToSpeech keeps its rate in hundredths: speed 50 is the normal rate 1.0
            assertEquals(speeds[pref] * 2, params.getInt("rate"));
        }
    }

    @Test
    public void immediatelySpeaksAtOnceAndReportsNothing() {
        speech.submit(item("收款失败"), SpeechManager.PlayMode.QUEUED);
        // A queued item is playing when the immediate payment comes in.
        mainLooper.runOneTask();
        speech.submit(payment("9", "5", null), SpeechManager.PlayMode.IMMEDIATELY);
        // The immediate payment is spoken at once, interrupting the queued one, with its amount
        // and no merchant prefix.
        assertEquals("收款5元", tts().getLastSpokenText());
        mainLooper.idle();
        // Immediate speech starts no report service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void finishedOrderIsReportedWithResultTwoAndReachesTheServer() throws Exception {
        PrefUtil.putString(context, "STRING_GUID", "device-1");
        speech.submit(payment("100", "12.50", null), SpeechManager.PlayMode.QUEUED);
        mainLooper.idle();
        assertEquals("收款12.50元", tts().getLastSpokenText());
        // The intent is peeked before nextReports consumes it, so it can be replayed into a real
        // CallBackService below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        JsonObject report = nextReports().get(0).getAsJsonObject();
        assertEquals(2, report.get("broadcastResult").getAsInt());

        MerchantServer server = new MerchantServer();
        // The service reads server_url when it sends, so the preference must point at the new
        // server before the service starts.
        PrefUtil.putString(context, "server_url", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            CallBackService service = Robolectric.buildService(CallBackService.class, intent).create().startCommand(0, 1).get();
            long end = System.currentTimeMillis() + 10_000;
            // Waits up to ten seconds for the service to stop itself, idling the main looper so
            // its network callback can run.
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                mainLooper.idle();
                Thread.sleep(10);
            }
            List<JsonObject> received = server.speechCallbacks();
            assertEquals(1, received.size());
            assertEquals("100", received.get(0).get("orderId").getAsString());
            // The guid comes from the STRING_GUID preference set at the start of the test.
            assertEquals("device-1", received.get(0).get("guid").getAsString());
            assertEquals("wechat", received.get(0).get("firstChannel").getAsString());
            assertEquals(2, received.get(0).get("broadcastResult").getAsInt());
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            server.stop();
        }
    }

    @Test
    public void engineErrorIsReportedWithResultThreeAndItsText() {
        speech.submit(payment("100", "12.50", null), SpeechManager.PlayMode.QUEUED);
        // The error arrives without a prior onStart; the report must still carry result 3.
        tts().getUtteranceProgressListener().onError("utterance1", TextToSpeech.ERROR_SYNTHESIS);
        JsonObject report = nextReports().get(0).getAsJsonObject();
        assertEquals("100", report.get("orderId").getAsString());
        assertEquals(3, report.get("broadcastResult").getAsInt());
        // The reason holds the engine error code, -3 for ERROR_SYNTHESIS.
        assertEquals("语音库异常合成失败,错误码-3", report.get("reason").getAsString());
    }

    @Test
    public void anErrorAfterTheStartRestoresTheVolumeAndTheQueueGoesOn() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        speech.submit(item("收款失败"), SpeechManager.PlayMode.QUEUED);
        speech.submit(item("收款结果未知"), SpeechManager.PlayMode.QUEUED);
        tts().getUtteranceProgressListener().onStart("utterance1");
        // The error comes after the start callback, when the volume has already been changed for
        // playback.
        tts().getUtteranceProgressListener().onError("utterance1", TextToSpeech.ERROR_SYNTHESIS);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The next queued item is spoken straight after the error, without a looper pass.
        assertEquals(Arrays.asList("收款失败", "收款结果未知"), tts().getSpokenTextList());
    }

    @Test
    public void anImmediateItemAmongQueuedOrdersLeavesEachReportedOnceAfterItsOwnEnd() {
        speech.submit(payment("1", "1", null), SpeechManager.PlayMode.QUEUED);
        // The immediate item cuts in while order 1 plays.
        speech.submit(item("收款失败"), SpeechManager.PlayMode.IMMEDIATELY);
        speech.submit(payment("2", "2", null), SpeechManager.PlayMode.QUEUED);
        mainLooper.idle();
        assertEquals("1", nextReports().get(0).getAsJsonObject().get("orderId").getAsString());
        assertEquals("2", nextReports().get(0).getAsJsonObject().get("orderId").getAsString());
        // Orders 1 and 2 are each reported in their own batch after their own utterance ends, and
        // never twice.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theManagerIsMadeAndSpeaksWhenTheOfflineModelsCannotBeCopied() throws Exception {
        File models = new File(context.getFilesDir(), "tts");
        // The model directory was filled by the manager built in the @Before method.
        for (File model : models.listFiles()) {
            model.delete();
        }
        models.delete();
        // A plain file now sits where the model directory should be, so copying the models fails.
        models.createNewFile();
        freshManager();
        speech.submit(item("收款失败"), SpeechManager.PlayMode.IMMEDIATELY);
        // The manager is still built and speaks in this state.
        assertEquals("收款失败", tts().getLastSpokenText());
    }

    @Test
    public void onlyAnErrorHolding91103PreparesTheOfflineResourceAgain() throws Exception {
        // offlineResource holds the path of the copied text model file.
        File textModel = new File(speech.offlineResource.getTextModel());
        String model = new String(Files.readAllBytes(textModel.toPath()), StandardCharsets.UTF_8);
        Files.write(textModel.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        speech.submit(item("收款失败"), SpeechManager.PlayMode.QUEUED);
        tts().getUtteranceProgressListener().onError("utterance1", TextToSpeech.ERROR_SYNTHESIS);
        // An ordinary synthesis error leaves the broken model file as it is.
        assertEquals("broken", new String(Files.readAllBytes(textModel.toPath()), StandardCharsets.UTF_8));
        tts().getUtteranceProgressListener().onError("utterance1", 91103);
        // An error with code 91103 copies the text model again, restoring the saved content.
        assertEquals(model, new String(Files.readAllBytes(textModel.toPath()), StandardCharsets.UTF_8));
    }
}
