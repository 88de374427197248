/*
 * A screen where the user types a phone number and a verification code to bind an account. The
 * activity serves as the BindAccountView for a BindAccountPresenter built in onCreate: clicks on
 * the get-code and bind buttons go to the presenter, and the presenter gets this activity, whose
 * view methods expose the inputs, the countdown button and navigation. onCreate inflates the
 * layout and wires the views first, then passes the "aliUserId" extra to presenter.init. The bind
 * button starts disabled, and two text watchers enable it only while both fields are non-empty.
 */
package com.yz.jdd.module.bind.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.main.MainActivity;
import com.yz.jdd.widget.TimerButton;
import presenter.BindAccountPresenter;
import contract.BindAccountView;

public class BindAccountActivity extends BaseActivity implements BindAccountView, View.OnClickListener {
    ImageView backButton;
    TextView titleView;
    EditText phoneInput;
    EditText verifyCodeInput;
    TimerButton verifyCodeButton;
    Button bindButton;

    private BindAccountPresenter presenter;
    /**
     * Read from the "aliUserId" intent extra in onCreate and handed to presenter.init; it is null
     * when the extra is absent.
     */
    private String aliUserId;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and every
     * later call on these fields depends on it. All three click targets route to onClick.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_header_title);
        phoneInput = (EditText) findViewById(R.id.edt_phone);
        verifyCodeInput = (EditText) findViewById(R.id.edt_code);
        verifyCodeButton = (TimerButton) findViewById(R.id.btn_get_verify_code);
        bindButton = (Button) findViewById(R.id.btn_bind);

        backButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);

        titleView.setText("绑定账号");
        backButton.setVisibility(View.VISIBLE);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are read here, not just the edited one, so the button state always
                // reflects the pair: phone "138" with an empty code leaves it disabled.
                String phone = phoneInput.getText().toString();
                String verfiyCode = verifyCodeInput.getText().toString();
                if (phone.length() >= 1 && verfiyCode.length() >= 1) {
                    bindButton.setEnabled(true);
                } else {
                    bindButton.setEnabled(false);
                }
            }
        });

        // Same rule on the code field. Both watchers are needed because either field can be the
        // last one edited, e.g. typing "1" into an empty code field while the phone is "138"
        // enables the button here.
        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = phoneInput.getText().toString();
                String verfiyCode = verifyCodeInput.getText().toString();
                if (phone.length() >= 1 && verfiyCode.length() >= 1) {
                    bindButton.setEnabled(true);
                } else {
                    bindButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public String getPhoneNum() {
        // Raw field text with no trimming or checking; an empty field gives "".
        return phoneInput.getText().toString();
    }

    @Override
    public void startTimer() {
        // The countdown behaviour belongs to TimerButton; this only exposes it through the view
        // contract.
        verifyCodeButton.startCountDown();
    }

    @Override
    public void disableVerifyCode() {
        verifyCodeButton.setEnabled(false);
    }

    @Override
    public void enableVerifyCode() {
        verifyCodeButton.setEnabled(true);
    }

    @Override
    public String getVerifyCode() {
        return verifyCodeInput.getText().toString();
    }

    @Override
    public void setH5WebActivity() {
        // Opens MainActivity without finishing this screen.
        startActivity(new Intent(this,MainActivity.class));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_bind:
                presenter.bindAccount();
                break;
            case R.id.btn_get_verify_code:
                //发送验证码
                presenter.requestVerifyCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_account);
        initViews();
        // Read after initViews, just before the presenter is created, so init receives the extra
        // directly.
        aliUserId = getIntent().getStringExtra("aliUserId");
        presenter = new BindAccountPresenter(this);
        presenter.init(aliUserId);
        // Needed because the watchers only fire on text changes, and no text has changed yet when
        // the screen opens.
        bindButton.setEnabled(false);
    }
}
