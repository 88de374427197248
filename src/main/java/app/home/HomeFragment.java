/*
 * Home screen that shows the store name, a menu grid, a news line, an ad banner and today's
 * payment, income and refund totals. onCreateView binds the views and sends the first home-page
 * request. onResume re-applies the menu configuration stored as JSON in preferences, and
 * onHiddenChanged reloads the totals whenever the fragment is shown again. Clicks from the layout
 * and from the scan popup all go through onClick, which opens web pages through Router, the scan
 * or cashier screens, or the sales-manager popup. The scan popup shares a two-state alpha
 * animation that dims and restores the host window, so showing and dismissing must alternate.
 */
package app.home;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.yz.jdd.R;
import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.activity.BaseFragment;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.cashier.CashierActivity;
import com.yz.jdd.module.main.ActivityPopupWindow;
import com.yz.jdd.module.main.entity.HomePageBean;
import com.yz.jdd.module.main.entity.MenuInfoBean;
import com.yz.jdd.module.scan.view.ScanActivity;
import com.yz.jdd.module.scan.view.ScanEvoucherActivity;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback2;
import com.yz.jdd.network.response.Response_BdInfo;
import com.yz.jdd.webview.Router;
import com.yz.jdd.widget.MyGridView;

import adapter.HomeMenuAdapter;

import bus.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import loader.BannerImageLoader;

import util.AnimHelper;
import util.LogUtil;
import util.PrefUtil;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    ImageView customerServiceIcon;
    public RefreshLayout refreshLayout;
    /**
     * Re-parsed from preferences on every resume; the click listeners read this field when the
     * click happens, so they always see the latest parse.
     */
    public MenuInfoBean menuInfo;
    /**
     * Copy of tab0.menuList that backs the grid adapter, rebuilt on each resume.
     */
    public List<MenuInfoBean.ConfigBean> menuItems;
    private HomeMenuAdapter menuAdapter;//首页动态菜单适配器
    private MyGridView menuGrid;
    private TextView shopNameView;//门店名
    private TextView payAmountView;//当日收款
    private TextView incomeView;//当日流水
    private TextView refundView;//当日退款
    private TextView updateTimeView;//刷新时间
    private TextView newsView;//新闻动态
    private RelativeLayout storeEntry;//门店简介入口
    private TextView messageEntry;//消息入口
    private ImageView verifyButton;//扫描按钮
    private TextView cashierButton;//扫码点餐按钮
    private ConstraintLayout messageEntryLayout;//消息入口布局
    private ConstraintLayout adLayout;//轮播广告条
    private Banner banner;//轮播组件
    private List<String> bannerImages;//轮播的广告图片地址
    private Context context;
    /**
     * Created once per view creation in onCreateView; its content view is inflated again on each
     * show.
     */
    private PopupWindow scanPopup;//首页扫一扫弹窗
    private AnimHelper popupAnimator;
    /**
     * Last window alpha written by the popup animation.
     */
    private float popupAlpha = 1;
    /**
     * Chooses the direction of the next popup animation: false dims the window, true restores it.
     * It flips only when an animation ends.
     */
    private boolean alphaReversed = false;
    private String shopName;
    private String regionName;
    private String cashShopId;
    /**
     * Written only by onHiddenChanged.
     */
    private boolean visible;// 标示是否显示

    /**
     * Needs an attached activity, since getActivity() is dereferenced directly. The dim flag is
     * added on every call, so it stays set after the alpha returns to 1.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = alpha;
        getActivity().getWindow().setAttributes(lp);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void applyCachedInfo() {
        //获取本地存储的shopName
        shopName = PrefUtil.getString(MyApplication.application, "PREF_SHOPNAME", "");
        regionName = PrefUtil.getString(MyApplication.application, "string_regionName", "");
        // The region name wins over the shop name. If both stored values are empty, the label
        // keeps whatever text it already had.
        if (!TextUtils.isEmpty(regionName)) {
            shopNameView.setText(regionName);
        } else {
            if (!TextUtils.isEmpty(shopName)) {
                shopNameView.setText(shopName);
            }
        }
        //加载动态菜单数据
        String menuInfoJson = PrefUtil.getString(MyApplication.application, "pref_menuinfo", "");
        // With no stored JSON, or a null parse result, the store entry, grid, news and banner keep
        // their previous visibility.
        if (!TextUtils.isEmpty(menuInfoJson)) {
            menuInfo = new Gson().fromJson(menuInfoJson, MenuInfoBean.class);
            if (menuInfo != null) {
                //显示门店简介入口
                if (menuInfo.tab0 != null && menuInfo.tab0.store != null) {
                    storeEntry.setVisibility(View.VISIBLE);
                } else {
                    storeEntry.setVisibility(View.GONE);
                }
                //显示动态菜单
                if (menuInfo.tab0 != null && menuInfo.tab0.menuList != null && menuInfo.tab0.menuList.size() > 0) {
                    menuGrid.setVisibility(View.VISIBLE);
                    // A new list and adapter are built on every resume, so no entries from an
                    // earlier parse remain.
                    menuItems = new ArrayList<>();
                    menuItems.addAll(menuInfo.tab0.menuList);
                    menuAdapter = new HomeMenuAdapter(context, menuItems);
                    menuGrid.setAdapter(menuAdapter);
                    menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Reads the original list by position. menuItems was filled from it
                            // with addAll in the same order, so a grid position maps to the same
                            // entry. Null entries and empty routers are ignored.
                            if (menuInfo.tab0.menuList.get(position) == null || TextUtils.isEmpty(menuInfo.tab0.menuList.get(position).router)) {
                                return;
                            }
                            String action = menuInfo.tab0.menuList.get(position).router;
                            Router.startWebView(context, action);
                        }
                    });
                } else {
                    menuGrid.setVisibility(View.GONE);
                }
                //新闻动态
                if (menuInfo.tab0 != null && menuInfo.tab0.news != null) {
                    // The listener is set only when news exists, because onClick dereferences
                    // tab0.news.
                    newsView.setOnClickListener(this);
                    newsView.setVisibility(View.VISIBLE);
                    newsView.setText(menuInfo.tab0.news.title);
                } else {
                    newsView.setVisibility(View.GONE);
                }
                //显示轮播图
                if (menuInfo.tab0 != null && menuInfo.tab0.adList != null && menuInfo.tab0.adList.size() > 0) {
                    adLayout.setVisibility(View.VISIBLE);
                    // Called only with a non-empty list, so the banner always gets at least one
                    // image.
                    setupBanner(menuInfo.tab0.adList);
                } else {
                    adLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    //请求销售经理信息
    private void requestSalesManager() {
        // While the fragment is still attached the popup opens on every outcome: with
        // salesManagerTel when the flag is set and a mobile is present, with router otherwise, or
        // with an "erro" text when there is no result object.
        RequestSender.getBdInfo(new ResponseCallback2() {
            @Override
            public void onSuccess(Response_Base response_base) {
                // The intent is built first, so each branch below only adds its extra.
                Intent intent = new Intent(context, ActivityPopupWindow.class);
                Response_BdInfo bdInfoBean = (Response_BdInfo) response_base.getResultObject();
                if (bdInfoBean != null) {
                    // The phone number is used only when the flag is true and the mobile is
                    // non-empty. Otherwise the router is passed, and the + "" turns a null router
                    // into the text "null".
                    if (bdInfoBean.isBdFlag() && !TextUtils.isEmpty(bdInfoBean.getBdMobile())) {
                        intent.putExtra("salesManagerTel", bdInfoBean.getBdMobile());
                    } else {
                        intent.putExtra("router", bdInfoBean.getRouter() + "");
                    }
                } else {
                    intent.putExtra("erro", "暂无销售经理,请联系客服");
                }
                // The callback can arrive after the fragment is detached, and
                // Fragment.startActivity throws IllegalStateException when no host is attached.
                if (isAdded()) {
                    startActivity(intent);
                }
            }

            @Override
            public void onFail(Response_Base response_base) {
                Intent intent = new Intent(context, ActivityPopupWindow.class);
                if (response_base == null || TextUtils.isEmpty(response_base.getMsg())) {
                    intent.putExtra("erro", "暂无销售经理,请联系客服");
                } else {
                    intent.putExtra("erro", response_base.getMsg());
                }
                if (isAdded()) {
                    startActivity(intent);
                }
            }

            // A need-login outcome opens nothing.
            @Override
            public void onNeedLogin(String msg) {

            }
        });
    }

    //轮播组件的设置
    private void setupBanner(List<MenuInfoBean.ConfigBean> menuInfoList) {
        // URLs are added in adList order, so a banner position is also the index into
        // menuInfo.tab0.adList used by the click listener below.
        bannerImages = new ArrayList<>();
        for (MenuInfoBean.ConfigBean config : menuInfoList) {
            bannerImages.add(config.imgUrl);
        }
        //设置图片集合
        banner.setImages(bannerImages);
        //设置banner显示样式
        banner.setBannerStyle(1);
        //设置图片加载器
        banner.setImageLoader(new BannerImageLoader());
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(2000);
        //设置指示器位置
        banner.setIndicatorGravity(6);
        //设置广告条点击监听
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                MenuInfoBean.ConfigBean config = menuInfo.tab0.adList.get(position);
                //router为ali时跳转支付宝
                if ("ali".equals(config.router)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("alipays://platformapi/startapp?appId=20000067&url=https%3A%2F%2Frender.alipay.com%2Fp%2Ff%2Ffd-jsb0un9e%2Fpages%2Fregister%2Findex.html%3FactivityCode%3DLANHAI_JL_20190122%26__webview_options__%3DtransparentTitle%253Dalways"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, "请安装最新版本支付宝", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //按target打开网页
                    if ("server".equals(config.target)) {
                        Router.startNewWebView(context, config.router, config.backUrl, config.title, true);
                    } else if ("local".equals(config.target)) {
                        Router.startNewWebView(context, config.router, config.backUrl, config.title, false);
                    } else {
                        Router.startNewWebView(context, config.router, config.backUrl, config.title, false);
                    }
                }
            }
        });
        //banner设置方法全部调用完毕时最后调用
        banner.start();
    }

    //展示首页数据
    private void showHomeData(HomePageBean bean) {
        // The time shown is the device clock when the data is displayed, formatted in the default
        // locale and time zone, not a time sent by the server.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(System.currentTimeMillis());

        payAmountView.setText(bean.getPayAmt());
        incomeView.setText(bean.getIncome());
        refundView.setText(bean.getRefundMoney());
        updateTimeView.setText("数据更新时间: " + date);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for listeners, toasts and the popup. onCreateView runs after onAttach, so the popup
        // built there gets a non-null context.
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_message_entry:
                Log.e("lkf", "send");
                // Posts an event with this name and an empty payload through Tracker; the fragment
                // does nothing else on this click.
                Tracker.getInstance().post("event_fragment_change", "");
                break;
            case R.id.rl_store:
                // The polarity is the opposite of the banner: here only "local" passes false and
                // every other target passes true. The store entry is visible only when tab0.store
                // is non-null.
                if ("local".equals(menuInfo.tab0.store.target)) {
                    Router.startWebView(context, menuInfo.tab0.store.router, false);
                } else {
                    Router.startWebView(context, menuInfo.tab0.store.router, true);
                }
                break;
            case R.id.tv_news:
                if ("local".equals(menuInfo.tab0.news.target)) {
                    Router.startWebView(context, menuInfo.tab0.news.router, false);
                } else {
                    Router.startWebView(context, menuInfo.tab0.news.router, true);
                }
                break;
            // Launches the same ScanActivity, with the same extras, as tv_1. This entry is shown
            // only when the verification flag is false.
            case R.id.tv_message:
                LogUtil.debug("=== iv_scan");
                //跳转到扫码界面
                Intent intent = new Intent(context, ScanActivity.class);
                intent.putExtra("title", "扫描设备二维码");
                intent.putExtra("from","homeFragment");
                startActivity(intent);
                break;
            case R.id.iv_scan:
                // Shows the popup, then runs the dimming half of the animation. The popup's
                // dismiss listener runs the restoring half.
                showScanPopup();
                startPopupAnimation();
                break;
            case R.id.iv_cashier:
                LogUtil.error("扫码支付.........");
                startActivity(new Intent(getActivity(), CashierActivity.class));
                break;
            case R.id.iv_kefu:
                LogUtil.debug("=== kefu");
                requestSalesManager();
                break;
            // tv_1 and tv_2 are in the popup content and are wired to this listener in
            // showScanPopup.
            case R.id.tv_1:
                LogUtil.debug("=== tv_1");
                Intent intent1 = new Intent(context, ScanActivity.class);
                intent1.putExtra("title", "扫描设备二维码");
                intent1.putExtra("from","homeFragment");
                startActivity(intent1);
                break;
            case R.id.tv_2:
                LogUtil.debug("=== tv_2");
                Intent intent2 = new Intent(context, ScanEvoucherActivity.class);
                startActivity(intent2);
                break;
        }

    }

    //展示扫描弹窗
    private void showScanPopup() {
        //设置contentView
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_scan_window, null);
        scanPopup.setContentView(contentView);
        scanPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        scanPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together with focusable and outside-touchable, the background lets a tap outside the
        // popup or the back key dismiss it.
        scanPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        scanPopup.setAnimationStyle(R.style.popup_window_anim);
        scanPopup.setFocusable(true);
        scanPopup.setTouchable(true);
        scanPopup.setOutsideTouchable(true);
        //显示PopupWindow
        scanPopup.showAsDropDown(verifyButton, 0, 0);

        // Dismissal by any means runs the animation again, which undoes the dim applied when the
        // popup opened.
        scanPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                startPopupAnimation();
            }
        });
        contentView.findViewById(R.id.tv_1).setOnClickListener(this);
        contentView.findViewById(R.id.tv_2).setOnClickListener(this);
    }

    /**
     * Worked trace: with alphaReversed false, alpha = 1.7 - value, so value 0.7 gives 1.0 and
     * value 1.0 gives 0.7, which dims the window. After the end flip, alpha = value, so the window
     * goes from 0.7 back to 1.0. One show and one dismiss make a matched pair.
     */
    private void startPopupAnimation() {
        popupAnimator.setValues(0.7f, 1.0f, 500);
        popupAnimator.setUpdateListener(new AnimHelper.UpdateListener() {
            @Override
            public void onUpdate(float value) {
                if (!alphaReversed) {
                    popupAlpha = 1.7f - value;
                } else {
                    popupAlpha = value;
                }
                setWindowAlpha(popupAlpha);
            }
        });
        popupAnimator.setEndListener(new AnimHelper.EndListener() {
            @Override
            public void onEnd(Animator animation) {
                // Flipping on end makes the next call run the opposite direction.
                alphaReversed = !alphaReversed;
            }
        });
        popupAnimator.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.frag_home_page_new, container, false);

        cashierButton = rootView.findViewById(R.id.iv_cashier);
        cashierButton.setOnClickListener(this);

        scanPopup = new PopupWindow(context);
        popupAnimator = new AnimHelper();

        customerServiceIcon = rootView.findViewById(R.id.iv_kefu);
        customerServiceIcon.setOnClickListener(this);

        shopNameView = rootView.findViewById(R.id.tv_store_name);
        payAmountView = rootView.findViewById(R.id.tv_pay_amt);
        menuGrid = rootView.findViewById(R.id.gv_home_menu);
        incomeView = rootView.findViewById(R.id.tv_income);
        refundView = rootView.findViewById(R.id.tv_refund);
        messageEntry = rootView.findViewById(R.id.tv_message);
        verifyButton = rootView.findViewById(R.id.iv_scan);
        // A missing preference counts as true. Only the control that is made visible gets the
        // click listener.
        if (PrefUtil.getBoolean(context, "pref_verification_flag", true)) {
            verifyButton.setOnClickListener(this);
            verifyButton.setVisibility(View.VISIBLE);
            messageEntry.setVisibility(View.GONE);
        } else {
            messageEntry.setOnClickListener(this);
            messageEntry.setVisibility(View.VISIBLE);
            verifyButton.setVisibility(View.GONE);
        }
        updateTimeView = rootView.findViewById(R.id.tv_update_time);
        refreshLayout = rootView.findViewById(R.id.pull_refresh_layout);
        // Pull-to-refresh reloads. Every callback path in loadHomePage calls refreshLayout.finishRefresh(),
        // including need-login.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override public void onRefresh(RefreshLayout refreshLayout) {
                loadHomePage();
            }
        });
        newsView = rootView.findViewById(R.id.tv_news);
        storeEntry = rootView.findViewById(R.id.rl_store);
        storeEntry.setOnClickListener(this);
        messageEntryLayout = rootView.findViewById(R.id.cl_message_entry);
        messageEntryLayout.setOnClickListener(this);
        adLayout = rootView.findViewById(R.id.cl_ad);
        banner = rootView.findViewById(R.id.banner);
        // Initial load. Later loads come from pull-to-refresh and from onHiddenChanged.
        loadHomePage();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        visible = !hidden;
        if (visible && isVisible()) {
            loadHomePage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the cached store name and menu configuration, so stored changes appear each
        // time the fragment resumes.
        applyCachedInfo();
    }

    //加载首页数据
    public void loadHomePage() {
        RequestSender.getHomePage(new ResponseCallback2() {
            @Override
            public void onSuccess(Response_Base response_base) {
                refreshLayout.finishRefresh();
                // A null result leaves the previously shown totals in place.
                if (response_base.getResultObject() != null) {
                    HomePageBean homePageBean = (HomePageBean) response_base.getResultObject();
                    showHomeData(homePageBean);
                }
            }

            @Override
            public void onFail(Response_Base response_base) {
                refreshLayout.finishRefresh();
                // An empty message shows no toast.
                if (!TextUtils.isEmpty(response_base.getMsg())) {
                    Toast.makeText(context, response_base.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNeedLogin(String msg) {
                refreshLayout.finishRefresh();
            }
        });
    }

    //更新点餐按钮
    public void updateCashButton() {
        // Shows the cashier button only when a cash shop id is stored. Until this is called, the
        // button keeps the visibility set by the layout.
        cashShopId = PrefUtil.getString(context, "pref_cash_shopid", "");
        if (!TextUtils.isEmpty(cashShopId)) {
            cashierButton.setVisibility(View.VISIBLE);
        } else {
            cashierButton.setVisibility(View.GONE);
        }
    }
}
