/*
 * Picks one of three layouts from its extras. A phone number takes precedence over a router; with
 * neither, the error text is shown and the action hidden. Any click, on the action or on close,
 * finishes the popup.
 */
package com.yz.jdd.module.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.webview.Router;

/**
 * 销售经理弹窗：有 "salesManagerTel" 时可拨打销售经理的电话，有 "router" 时可打开那个页面（联系客服），
 * 否则显示 "erro" 的提示。
 */
public class ActivityPopupWindow extends BaseActivity implements View.OnClickListener {

    private String salesManagerTel;
    private String router;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_window);
        salesManagerTel = getIntent().getStringExtra("salesManagerTel");
        router = getIntent().getStringExtra("router");
        TextView messageView = findViewById(R.id.tv_popup_message);
        TextView actionView = findViewById(R.id.tv_popup_action);
        if (!TextUtils.isEmpty(salesManagerTel)) {
            messageView.setText("您的销售经理电话：" + salesManagerTel);
            actionView.setText("拨打电话");
        } else if (!TextUtils.isEmpty(router)) {
            messageView.setText("暂无专属销售经理，请联系客服");
            actionView.setText("联系客服");
        } else {
            // With neither extra, "erro" is the only text; if it is missing too, the message is
            // empty.
            messageView.setText(getIntent().getStringExtra("erro"));
            actionView.setVisibility(View.GONE);
        }
        actionView.setOnClickListener(this);
        findViewById(R.id.tv_popup_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_popup_action) {
            if (!TextUtils.isEmpty(salesManagerTel)) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + salesManagerTel)));
            } else {
                // Reached only when there is no phone number, so router is the value that chose
                // the second layout.
                Router.startWebView(this, router);
            }
        }
        finish();
    }
}
