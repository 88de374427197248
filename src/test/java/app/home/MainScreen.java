/*
 * Opens the main screen the way a signed-in merchant sees it, against an in-process
 * MerchantServer. The constructor starts the server on a free port, points both the app server and
 * device cloud preferences at it, and blocks until the login callback hands back a session, which
 * it stores. Only after that may open() build MainActivity, which then reads those preferences.
 * The remaining helpers locate fragments and views by tag and consume started-activity intents
 * from the application shadow.
 */
package app.home;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.MainActivity;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.MerchantServer;
import util.PrefUtil;

/** The main screen as a signed-in merchant opens it: the stand-in server in-process at prefs server_url and device_cloud_url, MainActivity on it. */
final class MainScreen {

    /**
     * The merchant account used for login and for every server record the tests add.
     */
    static final String ACCOUNT = "13900000001";
    /**
     * Passed as the activity's h5_web_url extra; tests expect the H5 entry to forward it verbatim.
     */
    static final String H5_HOME = "file:///h5/vuepages/index.html#/?s=1";

    final Context context = RuntimeEnvironment.getApplication();
    final MerchantServer server = new MerchantServer();
    MainActivity activity;

    MainScreen() throws Exception {
        // start(0) returns the port actually bound, so the base URL here ends in that port and a
        // slash.
        PrefUtil.putString(context, "server_url", "http://127.0.0.1:" + server.start(0) + "/");
        PrefUtil.putString(context, "device_cloud_url", PrefUtil.getString(context, "server_url"));
        // A one-element array lets the anonymous callback write the session while the constructor
        // reads it.
        final String[] session = new String[1];
        RequestSender.login(ACCOUNT, "123456", new ResponseCallback() {
            public void onSuccess(Response_Base response) {
                session[0] = (String) response.getResultObject();
            }

            public void onFail(Response_Base response) {
            }

            public void onNeedLogin(String msg) {
            }
        });
        // onFail and onNeedLogin leave the slot empty, so a failed login never satisfies this
        // condition.
        await(() -> session[0] != null);
        PrefUtil.putString(context, "sessionId", session[0]);
    }

    /** Opens MainActivity and waits until its tabs are in. */
    MainActivity open() throws InterruptedException {
        // The h5_web_url extra is what the H5 tab later hands on.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("h5_web_url", H5_HOME)).setup().get();
        // A profile fragment that already has its view is what this helper treats as every tab
        // being in.
        await(() -> fragment("profile") != null && fragment("profile").getView() != null);
        return activity;
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T fragment(String tag) {
        // The cast is unchecked: a wrong type shows up as ClassCastException where the caller
        // assigns the result, and an unknown tag returns null.
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    View view(String tag, int id) {
        // Throws NullPointerException if the fragment is missing or has no view yet.
        return fragment(tag).getView().findViewById(id);
    }

    /** The next activity the app started, which must be the named one. */
    static Intent nextStarted(String className) {
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once; if none was started the next line fails on null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(className, intent.getComponent().getClassName());
        return intent;
    }

    /** The address of the next H5 page the app opened. */
    static String nextPage() {
        return nextStarted("com.yz.jdd.webview.H5BridgeActivity").getStringExtra("h5_web_url");
    }

}
