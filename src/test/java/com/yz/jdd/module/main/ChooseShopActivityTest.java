/*
 * Tests the shop choice screen against a local MerchantServer that serverWithTwoShops fills and
 * signs in to, and offers that helper and choose to other test classes. serverWithTwoShops must
 * run before choose, because the list loads from the server in the stored session. choose then
 * waits for the list and clicks a row, and the tests read the result code, the serialized shop in
 * the result intent, and prefs.
 */
package com.yz.jdd.module.main;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.yz.jdd.R;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.entity.ShopListItem;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;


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
public class ChooseShopActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MerchantServer server;

    @Before
    public void startServer() throws Exception {
        server = serverWithTwoShops(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the stand-in server, gives an account two shops and signs in to it (pref sessionId). */
    public static MerchantServer serverWithTwoShops(final Context context) throws Exception {
        MerchantServer server = new MerchantServer();
        PrefUtil.putString(context, "server_url", "http://127.0.0.1:" + server.start(0) + "/");
        // Two shops for the account that signs in and one for another account, so the list count
        // of two checked in choose shows that only the signed-in account's shops are listed.
        server.addShop("13900000001", "s1", "一号店");
        server.addShop("13900000001", "s2", "二号店");
        server.addShop("13900000002", "s3", "别家店");
        // Login goes through the app's own RequestSender; only onSuccess acts, storing
        // resultObject as the session, while the other callbacks leave the pref as it was.
        RequestSender.login("13900000001", "123456", new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                PrefUtil.putString(context, "sessionId", (String) response.getResultObject());
            }

            @Override
            public void onFail(Response_Base response) {
            }

            @Override
            public void onNeedLogin(String msg) {
            }
        });
        // Login is asynchronous, so this blocks until onSuccess has written a non-empty sessionId.
        await(() -> !PrefUtil.getString(context, "sessionId").isEmpty());
        return server;
    }

    /** Opens the shop choice with the intent and picks the row at position once the list is in. */
    public static ChooseShopActivity choose(Intent intent, int position) throws Exception {
        ChooseShopActivity activity = Robolectric.buildActivity(ChooseShopActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.shop_list);
        // Waits until the requested row exists; for example, position 1 needs at least two rows.
        await(() -> list.getCount() > position);
        // Once the row is there, the whole list must hold exactly the account's two shops.
        assertEquals(2, list.getCount());
        // With a null view, the position doubles as the row id.
        list.performItemClick(null, position, position);
        return activity;
    }


    @Test
    public void theChosenShopGoesBackAsResult2002WithoutBecomingTheEvoucherShop() throws Exception {
        // With isSettingsActivity set, picking row 1, the second shop, finishes the screen with
        // result code 2002 and the shop as the shopsBean extra.
        ChooseShopActivity activity = choose(new Intent().putExtra("isSettingsActivity", true), 1);
        assertTrue(activity.isFinishing());
        assertEquals(2002, shadowOf(activity).getResultCode());
        ShopListItem.ResultObjectBean.PageDataBean.ShopsBean shop = (ShopListItem.ResultObjectBean.PageDataBean.ShopsBean)
                shadowOf(activity).getResultIntent().getExtras().getSerializable("shopsBean");
        assertEquals("s2", shop.getShopId());
        assertEquals("二号店", shop.getShopName());
        // The evoucher shop pref stays empty, so in this mode the pick is only returned, not
        // stored.
        assertEquals("", PrefUtil.getString(context, "pref_evoucher_shopid"));
    }

    @Test
    public void anUnknownSessionShowsTheServersMessage() throws Exception {
        // A session the server does not know makes the load fail with the server's message and
        // leaves the list empty.
        PrefUtil.putString(context, "sessionId", "gone");
        ChooseShopActivity activity = Robolectric.buildActivity(ChooseShopActivity.class).setup().get();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.shop_list)).getCount());
    }
}
