/*
 * Sends the entered credentials through RequestSender.login. On success it stores the returned
 * session and opens the main screen; a failure or a login prompt only dismisses the dialog and
 * shows a toast. An incoming logout flag blanks the stored session before the form is shown.
 */
package com.yz.jdd.module.login.view;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.MainActivity;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;

import util.PrefUtil;

/**
 * 登录: the account and password go to the server, and the session it returns is kept under pref "sessionId";
 * then the main screen opens.
 * Extra "logout" = "1" clears the old session first.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText accountInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if ("1".equals(getIntent().getStringExtra("logout"))) {
            // The session is overwritten with an empty string rather than removed.
            PrefUtil.putString(this, "sessionId", "");
        }
        accountInput = (EditText) findViewById(R.id.edt_account);
        passwordInput = (EditText) findViewById(R.id.edt_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        showLoading("登录中...");
        // The account is trimmed but the password is sent as typed, so spaces in it count.
        RequestSender.login(accountInput.getText().toString().trim(), passwordInput.getText().toString(), new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                dismissLoading();
                // The result object is taken to be the session id string.
                PrefUtil.putString(LoginActivity.this, "sessionId", (String) response.getResultObject());
                startMainActivity();
            }

            @Override
            public void onFail(Response_Base response) {
                dismissLoading();
                showToast(response.getMsg());
            }

            @Override
            public void onNeedLogin(String msg) {
                dismissLoading();
                showToast(msg);
            }
        });
    }

    private void startMainActivity() {
        MainActivity.start(this);
        // Finishing keeps back from the main screen from returning to login.
        finish();
    }
}
