/*
 * Lets the user type a voucher code by hand and sends it, with the shop id and name read from
 * preferences, to Router.startCancelVerifi. onCreate inflates the layout and then calls initViews.
 * initViews reads the two preference values and wires the back button, the confirm button and the
 * text watcher. The watcher keeps the confirm button enabled only while the field holds text.
 */
package com.yz.jdd.module.scan.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.webview.Router;

import util.PrefUtil;

public class InputCodeActivity extends BaseActivity implements View.OnClickListener {
    TextView backView;
    TextView titleView;
    Button confirmButton;
    EditText codeInput;

    String shopName;
    String shopId;

    void initViews() {
        // The shop id and name use the same preference keys that ScanEvoucherActivity reads in
        // onResume, but here they are read only once, so later changes to those preferences are
        // not seen by this screen.
        shopId=PrefUtil.getString(MyApplication.application,"pref_evoucher_shopid");
        shopName=PrefUtil.getString(MyApplication.application,"pref_evoucher_shopname");
        backView=findViewById(R.id.activity_title_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        titleView=findViewById(R.id.activity_title_back_text);
        titleView.setText("电子券核销");
        confirmButton=findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        codeInput=findViewById(R.id.input_code);
        // The watcher touches confirmButton, so it is attached only after the button has been
        // looked up.
        codeInput.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.activity_title_back){
            finish();
        }else if (v.getId()==R.id.confirm_btn){
            // The typed code is trimmed before sending, and the literal "0" is passed where
            // ScanEvoucherActivity passes "1" for camera-scanned codes.
            Router.startCancelVerifi(InputCodeActivity.this,shopId,shopName,"0",codeInput.getText().toString().trim());
        }
    }

    /**
     * 输入框监听
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Any character, including a lone space, enables the confirm button, and clearing the
            // field disables it again.
            if (TextUtils.isEmpty(s.toString())) {
                confirmButton.setEnabled(false);
            } else {
                String str = codeInput.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_input_evoucher_code);
        initViews();
    }

}
