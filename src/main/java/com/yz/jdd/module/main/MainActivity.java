/*
 * Builds the screen through a chain of requests: the shop-list answer, however it ends, starts the
 * menu request, and the menu answer, however it ends, calls addTabs. addTabs adds the pages and
 * wires the tab buttons, the event-bus handlers and the receiver, and only then starts the device
 * login for the heartbeat. The fragments array is the state the later paths share: showTab, the
 * receiver and the new-order handler all read it, so none of them can run before addTabs has
 * filled it. All five event-bus handlers are bound to the DESTROY lifecycle event, and the
 * receiver is unregistered in onDestroy.
 */
package com.yz.jdd.module.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.taldarel.iot.auth.Auth;
import com.taldarel.iot.http.Api;
import com.taldarel.iot.http.RequestClient;
import com.taldarel.iot.http.response.ResponseBase;
import com.taldarel.iot.service.HeartBeatService;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.entity.ShopListItem;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.webview.Router;
import com.yz.jdd.webview.H5BridgeFragment;

import java.util.List;

import app.home.BacklogFragment;
import app.home.HomeFragment;
import app.home.OrderListFragment;
import app.home.ProfileFragment;
import app.voice.OrderItem;
import app.voice.SpeechManager;
import bus.BusEvent;
import bus.Tracker;
import callback.EventCallback;
import lifecycle.LifecycleEvent;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import util.LogUtil;
import util.PrefUtil;
import rx.schedulers.Schedulers;

/**
 * 主界面：首页、订单、消息、我的四个标签页，底部一排按钮切换；"网页版" 用启动时给的 "h5_web_url"（没有则用
 * start 的地址）打开 H5 首页（H5BridgeFragment）。启动时先取商户的门店（第一家存为首页、收银和电子券的门店），
 * 再向服务端取菜单配置存入 pref "pref_menuinfo"（首页和我的从中读取），再放入各页。
 * 替各页做的事："event_fragment_change" 切到消息页；"event_302_code"（H5 页退出或去登录）关闭主界面；
 * "event_backlog_change" 从服务端取待办消息，存入 pref "pref_msg_count" 并以 "event_backlog_responese" 发出；广播 "updateNativePage"（"page" 为 "orderPage" /
 * "newsPage"）刷新订单或消息。
 * 各页放好后向设备云（pref "device_cloud_url"，空则用 RequestClient 的默认地址）取本机（"STRING_GUID"）的 MQTT
 * 登录信息，启动心跳服务 HeartBeatService；它发出的新订单 "event_voice_broadcat" 告诉订单页和打开的 H5 页
 * （广播 "updateH5Page"），收款 "event_qrcode_pay" 交给 SpeechManager 播报。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Index i means the same tab in TABS, TAGS and fragments; MESSAGE_TAB is the index of
     * tab_message and "message".
     */
    private static final int[] TABS = {R.id.tab_home, R.id.tab_order, R.id.tab_message, R.id.tab_profile};
    private static final String[] TAGS = {"home", "order", "message", "profile"};
    private static final int MESSAGE_TAB = 2;

    /**
     * Each slot stays null until addTabs fills it; it then holds the page added or restored under
     * TAGS[i].
     */
    private final Fragment[] fragments = new Fragment[TABS.length];

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The order page refreshes its cash list when the cash refresh layout is visible and
            // its other list otherwise; the cast relies on slot 1 being the OrderListFragment.
            if ("orderPage".equals(intent.getStringExtra("page"))) {
                OrderListFragment orders = (OrderListFragment) fragments[1];
                if (orders.cashRefreshLayout.getVisibility() == View.VISIBLE) {
                    orders.refreshCashOrders();
                } else {
                    orders.refreshOrders();
                }
            } else if ("newsPage".equals(intent.getStringExtra("page"))) {
                loadBacklog();
            }
        }
    };

    /** 进入主界面，带上 H5 首页的地址（LaunchActivity.startMainActivity 也由此进入）。 */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("h5_web_url", Router.homeUrl(context));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only the H5 button is wired here; the four tab buttons get their listener in addTabs, so
        // taps made before the pages exist do nothing.
        findViewById(R.id.tab_h5).setOnClickListener(this);
        RequestSender.getShopList(new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                // The shops are saved before the menu request starts, so the shop prefs are
                // written before any page is added.
                saveShops(((ShopListItem.ResultObjectBean) response.getResultObject()).getPageData().getShops());
                loadMenu();
            }

            @Override
            public void onFail(Response_Base response) {
                // A failure or lost session still moves on to the menu, so the screen is built
                // without fresh shop data and the older prefs stay as they were.
                loadMenu();
            }

            @Override
            public void onNeedLogin(String msg) {
                loadMenu();
            }
        });
    }

    /** 商户的第一家门店作为首页、收银和电子券核销的门店，门店数存入 "pref_evoucher_shopnum"。 */
    private void saveShops(List<ShopListItem.ResultObjectBean.PageDataBean.ShopsBean> shops) {
        // An empty or missing list leaves earlier values in place; with three shops, the first
        // shop's id and name are written along with the count 3.
        if (shops == null || shops.isEmpty()) {
            return;
        }
        ShopListItem.ResultObjectBean.PageDataBean.ShopsBean shop = shops.get(0);
        PrefUtil.putString(this, "PREF_SHOPNAME", shop.getShopName());
        PrefUtil.putString(this, "pref_cash_shopid", shop.getShopId());
        PrefUtil.putString(this, "pref_cash_shopname", shop.getShopName());
        PrefUtil.putString(this, "pref_evoucher_shopid", shop.getShopId());
        PrefUtil.putString(this, "pref_evoucher_shopname", shop.getShopName());
        PrefUtil.putInt(this, "pref_evoucher_shopnum", shops.size());
    }

    private void loadMenu() {
        RequestSender.getMenuInfo(new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                // The result object is stored in its string form, so a null result is stored as
                // "null"; success or not, the tabs are added next.
                PrefUtil.putString(MainActivity.this, "pref_menuinfo", String.valueOf(response.getResultObject()));
                addTabs();
            }

            @Override
            public void onFail(Response_Base response) {
                addTabs();
            }

            @Override
            public void onNeedLogin(String msg) {
                addTabs();
            }
        });
    }

    /** 放入四个标签页（重建时用 FragmentManager 留下的），显示首页，接上标签按钮、各页要的事件和广播。 */
    private void addTabs() {
        // The requests may answer after the screen is gone; in that case no page, listener or
        // receiver is set up for it.
        if (isDestroyed()) {
            return;
        }
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Fresh pages are built on every call but used only for slots that have no page under
        // their tag.
        Fragment[] created = {new HomeFragment(), new OrderListFragment(), new BacklogFragment(), new ProfileFragment()};
        for (int i = 0; i < TABS.length; i++) {
            // After recreation the FragmentManager still holds the pages under their tags; reusing
            // them keeps a second copy from being added.
            fragments[i] = manager.findFragmentByTag(TAGS[i]);
            if (fragments[i] == null) {
                fragments[i] = created[i];
                transaction.add(R.id.main_container, fragments[i], TAGS[i]);
            }
        }
        // This runs from a network callback that may arrive after the state was saved, when a
        // plain commit would throw.
        transaction.commitAllowingStateLoss();
        for (int tab : TABS) {
            findViewById(tab).setOnClickListener(this);
        }
        // Committed after the adds, so the show and hides act on pages already in the container.
        showTab(0);
        Tracker.with(this).tag("event_fragment_change").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                showTab(MESSAGE_TAB);
            }
        }).subscribe();
        Tracker.with(this).tag("event_backlog_change").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                loadBacklog();
            }
        }).subscribe();
        // Registered only here, after the pages exist, because the receiver reads fragments[1].
        registerReceiver(updateReceiver, new IntentFilter("updateNativePage"));
        Tracker.with(this).tag("event_voice_broadcat").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                ((OrderListFragment) fragments[1]).onNewOrder();
                sendBroadcast(new Intent("updateH5Page").putExtra("event", "event_voice_broadcat"));
            }
        }).subscribe();
        Tracker.with(this).tag("event_qrcode_pay").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                OrderItem item = new OrderItem();
                // The spoken text is the event data's string form.
                item.setContent(String.valueOf(event.getData()));
                SpeechManager.getInstance(getApplicationContext()).submit(item, SpeechManager.PlayMode.QUEUED);
            }
        }).subscribe();
        Tracker.with(this).tag("event_302_code").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                finish();
            }
        }).subscribe();
        // Started last, once the subscriptions are in place, so events that follow from the
        // heartbeat find their handlers.
        startHeartBeat();
    }

    /** 向设备云取 MQTT 登录信息，以 "auth" 启动 HeartBeatService；失败只记日志。 */
    private void startHeartBeat() {
        // The client is rebuilt against the saved device cloud address before the API is created
        // from it.
        RequestClient.getInstance().buildRetrofit(PrefUtil.getString(this, "device_cloud_url"));
        // The request runs on an IO thread and its answer comes back on the main thread, where
        // startService is called.
        RequestClient.getInstance().create(Api.class).doAuth(PrefUtil.getString(this, "STRING_GUID"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBase<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("设备登录失败: " + e);
                    }

                    @Override
                    public void onNext(ResponseBase<String> response) {
                        // A refused login is only logged; no heartbeat service is started and
                        // nothing retries.
                        if (!response.success()) {
                            LogUtil.e("设备登录失败: " + response.getMsg());
                            return;
                        }
                        // The result object is a JSON string, parsed into Auth and passed whole as
                        // the "auth" extra.
                        Auth auth = new Gson().fromJson(response.getResultObject(), Auth.class);
                        startService(new Intent(MainActivity.this, HeartBeatService.class).putExtra("auth", auth));
                    }
                });
    }

    private void showTab(int index) {
        // Shows one page and hides the other three in one transaction, marking only that page's
        // button as selected; e.g. showTab(2) shows the message page. All four slots must already
        // be filled.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < TABS.length; i++) {
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            findViewById(TABS[i]).setSelected(i == index);
        }
        transaction.commitAllowingStateLoss();
    }

    /** 取待办消息：存入 "pref_msg_count"，以 "event_backlog_responese" 交给消息页。 */
    private void loadBacklog() {
        RequestSender.getBacklog(new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                String msgJson = String.valueOf(response.getResultObject());
                PrefUtil.putString(MainActivity.this, "pref_msg_count", msgJson);
                Tracker.getInstance().post("event_backlog_responese", msgJson);
            }

            // Failures are ignored, so the stored count keeps its last value.
            @Override
            public void onFail(Response_Base response) {
            }

            @Override
            public void onNeedLogin(String msg) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_h5) {
            Intent intent = new Intent(this, H5BridgeFragment.class);
            String url = getIntent().getStringExtra("h5_web_url");
            // Falls back to the home URL when the screen was opened without the extra, i.e. not
            // through start.
            intent.putExtra("h5_web_url", url != null ? url : Router.homeUrl(this));
            intent.putExtra("sessionId", PrefUtil.getString(this, "sessionId"));
            intent.putExtra("intent", false);
            startActivity(intent);
            return;
        }
        // A tab button's id picks the slot with the same index.
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == v.getId()) {
                showTab(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // fragments[0] is set only in addTabs, where the receiver is registered, so it tells
        // whether to unregister; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (fragments[0] != null) {
            unregisterReceiver(updateReceiver);
        }
        super.onDestroy();
    }
}
