/*
 * Shows the merchant's shops in a plain list filled from one shop-list request, and turns a tap
 * into the chosen shop handed back to the caller. The shops field and the adapter's rows are
 * filled together in the same order, so a row's position is also its index into shops. Leaving by
 * the title's back button sets no result, so the caller gets the activity's default cancelled
 * result.
 */
package com.yz.jdd.module.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.entity.ShopListItem;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import util.PrefUtil;

/**
 * 选择门店：列出商户的门店，选中的门店以结果码 2002 和 "shopsBean" 返回；
 * 从 ScanEvoucherActivity（"from" 为 "ScanEvoucherActivity"）打开时，同时存为电子券核销的门店。
 */
public class ChooseShopActivity extends BaseActivity {

    /**
     * Kept beside the adapter because the adapter holds only names, while chooseShop needs the
     * whole bean.
     */
    private final List<ShopListItem.ResultObjectBean.PageDataBean.ShopsBean> shops = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_shop);
        TextView backView = findViewById(R.id.activity_title_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.activity_title_back_text)).setText("选择门店");
        ListView listView = findViewById(R.id.shop_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseShop(shops.get(position));
            }
        });
        RequestSender.getShopList(new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                ShopListItem.ResultObjectBean result = (ShopListItem.ResultObjectBean) response.getResultObject();
                // Rows are added in list order, so row i shows shops.get(i).
                shops.addAll(result.getPageData().getShops());
                for (ShopListItem.ResultObjectBean.PageDataBean.ShopsBean shop : shops) {
                    adapter.add(shop.getShopName());
                }
            }

            @Override
            public void onFail(Response_Base response) {
                // A failure or lost session only shows the message; the list stays empty and
                // nothing can be chosen.
                showToast(response.getMsg());
            }

            @Override
            public void onNeedLogin(String msg) {
                showToast(msg);
            }
        });
    }

    private void chooseShop(ShopListItem.ResultObjectBean.PageDataBean.ShopsBean shop) {
        // The count saved is how many shops this list holds, e.g. 3 when three rows were shown;
        // any other caller only gets the result back.
        if ("ScanEvoucherActivity".equals(getIntent().getStringExtra("from"))) {
            PrefUtil.putString(this, "pref_evoucher_shopid", shop.getShopId());
            PrefUtil.putString(this, "pref_evoucher_shopname", shop.getShopName());
            PrefUtil.putInt(this, "pref_evoucher_shopnum", shops.size());
        }
        Intent data = new Intent();
        // ShopsBean is Serializable, which lets the whole bean travel as the extra.
        data.putExtra("shopsBean", shop);
        setResult(2002, data);
        finish();
    }
}
