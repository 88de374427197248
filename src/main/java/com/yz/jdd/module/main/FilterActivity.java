/*
 * Runs one search screen: the order type comes from the caller's extras and is fixed at creation,
 * the date box starts at today, and each tap on search sends one request for the first page of
 * that day's orders. Each answer replaces both the orders field and the adapter's rows. The two
 * are kept in the same order, so a tapped row's position picks the order opened in the detail
 * view.
 */
package com.yz.jdd.module.main;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.entity.OrderBean;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.webview.Router;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 订单筛选：在订单页当前的类型里（"isCashList" 为所显示的类型名，"收银订单" 时是收银订单，否则是 "orderType"
 * 的订单）查一天（yyyy-MM-dd，默认今天）的订单；点一笔打开它的详情。
 */
public class FilterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only page 1 with up to this many orders is requested, so a day with more orders shows just
     * the first 100.
     */
    private static final int MAX_ORDERS = 100;

    private final List<OrderBean> orders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText dateInput;
    private boolean cash;
    private String orderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // String.valueOf turns a missing extra into "null", which never equals "收银订单", so such a
        // screen searches by orderType.
        String typeName = String.valueOf(getIntent().getCharSequenceExtra("isCashList"));
        cash = "收银订单".equals(typeName);
        orderType = getIntent().getStringExtra("orderType");
        TextView backView = findViewById(R.id.activity_title_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        ((TextView) findViewById(R.id.activity_title_back_text)).setText("筛选" + typeName);
        dateInput = findViewById(R.id.edt_filter_date);
        // The default is today's date, formatted in the device's default time zone.
        dateInput.setText(new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()));
        findViewById(R.id.tv_filter_search).setOnClickListener(this);
        ListView listView = findViewById(R.id.filter_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderBean order = orders.get(position);
                // Cash orders open with type "0" instead of orderType.
                Router.startOrderDetail(FilterActivity.this, order.getOrderId(), cash ? "0" : orderType, order.getShopId(), "0", "0", "");
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_title_back) {
            finish();
            return;
        }
        // Every click other than back comes from the search button, the only other view given this
        // listener; the date goes out as typed, only trimmed.
        String date = dateInput.getText().toString().trim();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                // Both lists are cleared before refilling so their indexes stay aligned; a row
                // reads like "¥12.50  订单号 " followed by the order id.
                orders.clear();
                orders.addAll(Arrays.asList((OrderBean[]) response.getResultObject()));
                adapter.clear();
                for (OrderBean order : orders) {
                    adapter.add("¥" + order.getTotalAmount() + "  订单号 " + order.getOrderId());
                }
                if (orders.isEmpty()) {
                    showToast("没有符合条件的订单");
                }
            }

            @Override
            public void onFail(Response_Base response) {
                showToast(response.getMsg());
            }

            @Override
            public void onNeedLogin(String msg) {
                showToast(msg);
            }
        };
        if (cash) {
            RequestSender.getCashOrders(date, 1, MAX_ORDERS, callback);
        } else {
            RequestSender.getOrderList(orderType, date, 1, MAX_ORDERS, callback);
        }
    }
}
