/*
 * Checks that pressing start on the welcome screen stores app version 1 under INT_APP_VERSION,
 * opens the login screen and finishes itself.
 */
package com.yz.jdd.module.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.yz.jdd.R;
import com.yz.jdd.module.login.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class WelcomActivityTest {

    @Test
    public void startingStoresTheVersionAndGoesToLogin() {
        WelcomActivity activity = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        activity.findViewById(R.id.btn_start).performClick();
        // The default -1 comes back only if nothing was stored, so this shows the click wrote 1.
        assertEquals(1, PrefUtil.getInt(activity, "INT_APP_VERSION", -1));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
