/*
 * An editor for a short remark. The field is pre-filled from the "remark" intent extra, and the
 * cursor is placed after the existing text. Confirm returns the current text under "remark" with
 * result code 30. Cancel finishes without setting a result. The text watcher only shows a toast at
 * 20 or more characters; it never shortens the text.
 */
package com.yz.jdd.module.cashier;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;

public class CashierRemarkActivity extends BaseActivity implements View.OnClickListener {
    private TextView backView;
    private TextView titleView;
    private EditText remarkInput;
    private Button confirmButton;

    private void initViews() {
        // The cancel control is a TextView in the bar, and it shares onClick with the confirm
        // button.
        backView = (TextView) findViewById(R.id.cancel);
        backView.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.barTitle);
        titleView.setText("备注信息");
        remarkInput = (EditText) findViewById(R.id.remarkInput);
        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change while the length is 20 or more, so typing the 20th
                // character shows the toast, and so does each further edit, deletions down to 20
                // included.
                if(s.toString().length() >=20)
                {
                    Toast.makeText(CashierRemarkActivity.this, "最多输入20个字", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // Finishes with no setResult call, so the caller gets the platform's default cancelled
            // result and no "remark" data.
            case R.id.cancel:
                finish();
                break;
            case R.id.confirm:
                String remark = remarkInput.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("remark", remark);
                // The result code is 30, not RESULT_OK, so a caller that checks resultCode has to
                // test for 30. An empty remark is still returned as "".
                setResult(30, intent);
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashier_remark);
        initViews();
        String remarkContent = getIntent().getStringExtra("remark");
        // Null or empty extras leave the field blank. Otherwise setSelection puts the cursor at
        // the end, e.g. index 3 for "abc".
        if(!TextUtils.isEmpty(remarkContent))
        {
            remarkInput.setText(remarkContent);
            remarkInput.setSelection(remarkContent.length());
        }
    }
}
