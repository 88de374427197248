/*
 * Tests the account-binding screen against a local backend that the server_url pref points to.
 * Each test starts a fresh server and opens the activity with aliUserId 2088001. type fills the
 * phone and code fields. The tests cover when the bind button is enabled, the verification-code
 * request and its 60-second countdown, a successful bind that opens the main screen and stores a
 * session, and error toasts carrying the backend's message.
 */
package com.yz.jdd.module.bind;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.yz.jdd.R;
import com.yz.jdd.module.bind.view.BindAccountActivity;
import com.yz.jdd.module.main.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.MerchantServer;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class BindAccountActivityTest {

    private static final String PHONE = "13900000001";

    private final Context context = RuntimeEnvironment.getApplication();
    private MerchantServer server;
    private BindAccountActivity activity;
    private Button codeButton;
    private Button bindButton;

    @Before
    public void open() throws Exception {
        server = new MerchantServer();
        // The pref is written before the activity is built, so its requests go to this test's
        // server port.
        PrefUtil.putString(context, "server_url", "http://127.0.0.1:" + server.start(0) + "/");
        // This aliUserId is the key the backend's bound phone is checked under after binding.
        activity = Robolectric.buildActivity(BindAccountActivity.class, new Intent().putExtra("aliUserId", "2088001")).setup().get();
        codeButton = (Button) activity.findViewById(R.id.btn_get_verify_code);
        bindButton = (Button) activity.findViewById(R.id.btn_bind);
    }

    @After
    public void stopServer() {
        server.stop();
    }


    /**
     * Sets both fields on every call, so an empty argument clears that field.
     */
    private void type(String phone, String code) {
        ((EditText) activity.findViewById(R.id.edt_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.edt_code)).setText(code);
    }

    @Test
    public void theBindButtonIsEnabledOnlyWithBothFields() {
        assertFalse(bindButton.isEnabled());
        type(PHONE, "");
        assertFalse(bindButton.isEnabled());
        type("", "123456");
        assertFalse(bindButton.isEnabled());
        type(PHONE, "123456");
        assertTrue(bindButton.isEnabled());
    }

    @Test
    public void theCodeButtonHasACodeSentAndCountsDown() throws Exception {
        type(PHONE, "");
        codeButton.performClick();
        // The countdown text starts at 60 once the code request succeeds, and the button stays
        // disabled while it runs.
        await(() -> codeButton.getText().toString().startsWith("60"));
        assertFalse(codeButton.isEnabled());
        // The backend keeps the code it issued for the phone, and it has six characters.
        assertEquals(6, server.verifyCode(PHONE).length());
        // Advancing the main looper's clock 30 seconds moves the label from 60 to 30. Another 30
        // seconds restores the original label and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30秒后重新获取", codeButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("获取验证码", codeButton.getText().toString());
        assertTrue(codeButton.isEnabled());
    }

    @Test
    public void bindingOpensTheMainScreenSignedIn() throws Exception {
        type(PHONE, "");
        codeButton.performClick();
        // The code is read back from the backend, so the bind uses the code actually issued.
        await(() -> server.verifyCode(PHONE) != null);
        type(PHONE, server.verifyCode(PHONE));
        bindButton.performClick();
        // A successful bind finishes this screen, starts MainActivity, records the phone against
        // the aliUserId and stores a non-empty sessionId.
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PHONE, server.boundPhone("2088001"));
        assertFalse(PrefUtil.getString(context, "sessionId").isEmpty());
    }

    @Test
    public void failuresShowTheServersMessage() throws Exception {
        // "123" is not a valid phone, so the backend's message is shown and no countdown starts;
        // the button stays enabled.
        type("123", "");
        codeButton.performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(codeButton.isEnabled());

        // A wrong code shows the backend's error and leaves the screen open.
        type(PHONE, "000000");
        bindButton.performClick();
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
