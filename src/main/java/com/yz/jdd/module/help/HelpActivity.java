/*
 * Shows a fixed help layout; its back view closes the screen, returning to whichever screen opened
 * it.
 */
package com.yz.jdd.module.help;

import android.os.Bundle;
import android.view.View;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;

/**
 * 帮助文档: how to keep the voice announcements working.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // The back control only finishes; no result is returned.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
