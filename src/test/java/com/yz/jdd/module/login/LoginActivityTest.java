/*
 * Drives the login screen under Robolectric against a local MerchantServer that is started on a
 * free port before each test and stopped after it. Each test opens LoginActivity through open and
 * types credentials with logIn, then uses await for the asynchronous reply before checking the
 * sessionId pref, the next started activity or the latest toast. Setup seeds sessionId with "old",
 * so each test can tell whether the login replaced, kept or cleared it.
 */
package com.yz.jdd.module.login;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.yz.jdd.R;
import com.yz.jdd.module.login.view.LoginActivity;
import com.yz.jdd.module.main.MainActivity;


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
public class LoginActivityTest {

    /**
     * The application context whose prefs the activity reads and writes, so values put here are
     * what the screen sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MerchantServer server;

    @Before
    public void startServer() throws Exception {
        server = new MerchantServer();
        // start(0) lets the server pick a free port and returns it; writing the base URL into
        // server_url before any activity is built points the app's requests at this server.
        PrefUtil.putString(context, "server_url", "http://127.0.0.1:" + server.start(0) + "/");
        // A known earlier session, so a replaced, kept or cleared sessionId can be told apart.
        PrefUtil.putString(context, "sessionId", "old");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static LoginActivity open(String logout) {
        // setup runs create, start and resume, so the screen is ready for input; open(null) and
        // open("1") are compared in logoutClearsTheOldSessionOnOpening.
        return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("logout", logout)).setup().get();
    }

    private static void logIn(LoginActivity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.edt_account)).setText(account);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        // The click only starts the request; the reply arrives later, so callers must await its
        // effects.
        activity.findViewById(R.id.btn_login).performClick();
    }


    @Test
    public void loginStoresTheServersSessionAndGoesOnToTheMainScreen() throws Exception {
        LoginActivity activity = open(null);
        logIn(activity, "13900000001", "123456");
        // Finishing marks the end of the success path, after the main screen was started.
        await(activity::isFinishing);
        String sessionId = PrefUtil.getString(context, "sessionId");
        // The new session must be neither empty nor the seeded value.
        assertFalse(sessionId.isEmpty() || "old".equals(sessionId));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The session reaches the web URL as its s query parameter, with more parameters after it.
        assertTrue(main.getStringExtra("h5_web_url").contains("?s=" + sessionId + "&"));
    }

    @Test
    public void refusedLoginShowsTheServersMessageAndStays() throws Exception {
        LoginActivity activity = open(null);
        // An empty password is what the server refuses here.
        logIn(activity, "13900000001", "");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A refused login leaves the seeded session untouched.
        assertEquals("old", PrefUtil.getString(context, "sessionId"));
    }

    @Test
    public void logoutClearsTheOldSessionOnOpening() {
        open(null);
        assertEquals("old", PrefUtil.getString(context, "sessionId"));
        // The first open keeps the session; the logout extra "1" clears it to an empty string.
        open("1");
        assertEquals("", PrefUtil.getString(context, "sessionId"));
    }
}
