/*
 * Shows an upgrade prompt with the text of the "msg" extra and lets the user either dismiss it or
 * start DownLoadService. Every way of leaving sets the same result code: 1 when the "Force" extra
 * is true and 2 otherwise. The caller therefore learns whether the prompt was forced, not which
 * button was pressed.
 */
package com.dalmenia.logistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalmenia.logistics.service.DownLoadService;

public class UpgradeActivity extends BaseActivity {

    private Button cancle;
    private Button sure;
    private TextView content;
    String msg;
    int resultCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade);
        BaseApp.addActivity(this);
        // Overrides the field default of 1; a missing Force extra counts as false and gives 2.
        resultCode = getIntent().getBooleanExtra("Force", false) ? 1 : 2;
        content = (TextView) findViewById(R.id.content);
        cancle = (Button) findViewById(R.id.cancle);
        sure = (Button) findViewById(R.id.sure);
        msg = getIntent().getStringExtra("msg");

        content.setText(msg);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(resultCode);
                finish();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(resultCode);
                // The download service is started before finish, so it runs on after this screen
                // closes.
                Intent service = new Intent(UpgradeActivity.this, DownLoadService.class);
                startService(service);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home closes the prompt with the same result code, and the key is still passed on
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ) {
            setResult(resultCode);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
