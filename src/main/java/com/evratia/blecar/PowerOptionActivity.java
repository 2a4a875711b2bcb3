/*
 * Two-button confirmation screen. Power off finishes with result code 1, and Cancel finishes
 * without setting a result, which leaves the caller the default canceled code. Both buttons
 * vibrate first, and the status bar is tinted with the dark primary colour.
 */
package com.evratia.blecar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.evratia.util.AppUtils;
import com.evratia.view.StatusBarHelper;

public class PowerOptionActivity extends AppCompatActivity {
    private Button powerOffButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_option);
        StatusBarHelper.setStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));
        powerOffButton = findViewById(R.id.btnPowerOff);
        powerOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(PowerOptionActivity.this);
                // The result is set before finish so that the caller receives code 1 for the
                // power-off choice.
                setResult(1);
                finish();
            }
        });
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(PowerOptionActivity.this);
                finish();
            }
        });
    }
}
