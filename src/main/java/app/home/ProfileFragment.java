/*
 * Builds the profile tab. The header shows the user's name and masked phone, fetched from the
 * server. Below it, menu rows are created from menu JSON cached in preferences, one run of rows
 * per group. Both loads start in onCreateView, after onAttach has set context and the views have
 * been found. Menu taps go by title to settings, a sales-manager contact lookup, or the configured
 * web route; tapping the header opens the personal info page.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.yz.jdd.R;
import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.activity.BaseFragment;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.entity.MenuInfoBean;
import com.yz.jdd.module.main.entity.UserInfoBean;
import com.yz.jdd.module.settings.SettingsActivity;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback2;
import com.yz.jdd.network.response.Response_BdInfo;
import com.yz.jdd.webview.Router;

import java.util.List;

import util.PrefUtil;

public class ProfileFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Assigned in onAttach. The network callbacks and menu builders use it for inflating views,
     * writing preferences and navigating.
     */
    private Context context;

    private LinearLayout menuContainer;
    private ConstraintLayout detailLayout;
    private TextView nameView;
    private TextView phoneView;

    private UserInfoBean userInfo;
    public MenuInfoBean menuInfo;
    private List<List<MenuInfoBean.ConfigBean>> menuGroups;
    ScrollView scrollView;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

    }

    private void loadUserInfo() {
        RequestSender.getUserInfo(new ResponseCallback2() {
            @Override
            public void onSuccess(Response_Base response) {
                if (response.getResultObject() != null){
                    // Cached so the header click can open the info page with real fields. The role
                    // id is also written to preferences under "roleId". Failures and login prompts
                    // are ignored, which leaves the header blank.
                    userInfo = (UserInfoBean) response.getResultObject();
                    PrefUtil.putString(context, "roleId", userInfo.getRoleId());
                    showUserInfo(userInfo);
                }
            }

            @Override
            public void onFail(Response_Base response) {

            }

            @Override
            public void onNeedLogin(String tips) {

            }
        });
    }

    private void loadMenuInfo() {
        // Reads through the application context, so it does not depend on this fragment's context.
        // An empty string means no menu, and nothing is added.
        String menuInfoJson = PrefUtil.getString(MyApplication.application, "pref_menuinfo", "");
        if (!TextUtils.isEmpty(menuInfoJson)){
            menuInfo = new Gson().fromJson(menuInfoJson, MenuInfoBean.class);
            if (menuInfo != null){
                menuGroups = menuInfo.tab3.menuList;
                if (menuGroups != null && menuGroups.size() != 0){
                    for (List<MenuInfoBean.ConfigBean> menuList : menuGroups) {
                        addMenuItems(menuList);
                    }
                }
            }
        }
    }

    /**
     * Called once per group, so the running count restarts for each one. The first row of every
     * group gets a 10dp top gap; later rows get a roughly -1dp margin, so neighbouring rows
     * overlap slightly.
     */
    private void addMenuItems(List<MenuInfoBean.ConfigBean> menuItems) {
        if (menuItems != null && menuItems.size() > 0){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            float density = context.getResources().getDisplayMetrics().density;
            // Converts dp to px with rounding. At density 2.0, 10 * 2 + 0.5 = 20.5 gives 20 px,
            // and -1 * 2 + 0.5 = -1.5 truncates toward zero to -1 px.
            final int TOP10 = (int) (10 * density + 0.5f);
            final int TOP0 = (int) (-1 * density + 0.5f);
            int count = 0;
            for (final MenuInfoBean.ConfigBean config : menuItems) {

                //第几个item
                if (count == 0) {
                    layoutParams.topMargin = TOP10;
                } else {
                    layoutParams.topMargin = TOP0;
                }

                View menuView = View.inflate(context, R.layout.layout_menu_item, null);
                // Each view gets its own copy of the shared params. Sharing one object would let
                // the next row's margin change alter rows already added.
                menuView.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));

                TextView itemName = (TextView) menuView.findViewById(R.id.menu_name);
                // String concatenation turns a null title into "null" instead of failing, so the
                // comparisons below never see null.
                final String title = "" + config.title;
                itemName.setText(title);
                menuView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Exact match for the voice-broadcast item and substring match for the
                        // sales-manager item. Any other title opens config.router in the web view.
                        if ("语音播报".equals(title)) {
                            //语音播报
                            startActivity(new Intent(context, SettingsActivity.class));
                        } else if (title.contains("销售经理")) {
                            //销售经理
                            showBdContact();
                        }else {
                            //配置路由
                            Router.startWebView(context,config.router);
                        }
                    }
                });

                menuContainer.addView(menuView);
                count ++;
            }
        }
    }

    private void showBdContact() {
        RequestSender.getBdInfo(new ResponseCallback2() {
            @Override
            public void onNeedLogin(String tips) {
            }

            @Override
            public void onFail(Response_Base response) {
                if (response != null && !TextUtils.isEmpty(response.getMsg())){
                    showToast(response.getMsg());
                }else {
                    showToast("暂无销售经理,请联系客服");
                }
            }

            @Override
            public void onSuccess(Response_Base response) {
                Response_BdInfo bdInfoBean = (Response_BdInfo) response.getResultObject();
                if (bdInfoBean != null){
                    // When a sales manager exists, the dialer opens prefilled with "tel:" plus the
                    // number (ACTION_DIAL does not place the call). An empty number does nothing.
                    // Without a manager, the server's route is used, falling back to the
                    // customer-service page.
                    if (bdInfoBean.isBdFlag()){
                        String bdMobile = bdInfoBean.getBdMobile();
                        if (!TextUtils.isEmpty(bdMobile)){
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            Uri phoneNumber = Uri.parse("tel:"+bdMobile);
                            intent.setData(phoneNumber);
                            startActivity(intent);
                        }
                    }else {
                        String bdUrl = bdInfoBean.getRouter();
                        //未找到销售经理 跳联系客服的路由
                        if (TextUtils.isEmpty(bdUrl)){
                            bdUrl =  "vuepages/index.html#/concat";
                        }
                        Router.startWebView(context, bdUrl);
                    }

                }

            }
        });
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.detail_layout) {
            //编辑用户
            if (userInfo == null){
                // Until the user info request succeeds there is no cached data, so the web detail
                // page opens instead.
                Router.startWebView(context,"vuepages/index.html#/myDetail");
                return;
            }

            // A null code is sent as an empty string. The other fields are passed as received.
            Router.startPersonInfo(context,userInfo.getAffiliationName(),TextUtils.isEmpty(userInfo.getCode())?"":userInfo.getCode(),userInfo.getMobile(),userInfo.getName(),userInfo.getRoleName());
            return;
        }

    }

    private void showUserInfo(UserInfoBean userInfo) {
        nameView.setText(userInfo.getName());
        if (!TextUtils.isEmpty(userInfo.getMobile())){
            StringBuilder builder = new StringBuilder(userInfo.getMobile());
            // Masks characters 4 to 7: 12345678901 becomes 123****8901. A number shorter than 7
            // characters has everything after its third character replaced by the four asterisks.
            builder.replace(3, 7, "****");
            phoneView.setText(builder.toString());
        }else {
            phoneView.setText("");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile,
                container, false);

        nameView = view.findViewById(R.id.name);
        phoneView = view.findViewById(R.id.phone);

        detailLayout = view.findViewById(R.id.detail_layout);
        detailLayout.setOnClickListener(this);

        menuContainer = view.findViewById(R.id.menu_container);
        scrollView = view.findViewById(R.id.sv);

        // User info arrives asynchronously, while menu rows are added at once from the cache, so
        // the menus do not wait for the request.
        loadUserInfo();
        loadMenuInfo();

        return view;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

}
