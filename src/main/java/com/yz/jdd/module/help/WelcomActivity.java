/*
 * Shows the welcome layout; the start button saves the installed version code, opens login and
 * closes itself.
 */
package com.yz.jdd.module.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.login.view.LoginActivity;

import util.DeviceUtil;
import util.PrefUtil;

/**
 * 欢迎页：某个版本第一次启动时显示；"立即体验" 记下这个版本（pref "INT_APP_VERSION"），然后去登录。
 */
public class WelcomActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The installed version code is stored under INT_APP_VERSION before leaving, so it
                // is saved even if login is then abandoned.
                PrefUtil.putInt(WelcomActivity.this, "INT_APP_VERSION", DeviceUtil.getVersionCode(WelcomActivity.this));
                startActivity(new Intent(WelcomActivity.this, LoginActivity.class));
                // Finishing removes the welcome page from the back stack, so pressing back from
                // login does not return to it.
                finish();
            }
        });
    }
}
