/*
 * Offers a band choice and reports it to the calling screen through the activity result: FM1 to
 * FM3 return 1 to 3, WM1 and WM2 return 4 and 5, and Weather returns 6, each after a vibration and
 * finish. Cancel finishes without setting a result, so the caller gets RESULT_CANCELED (0). Since
 * RESULT_OK is -1, a caller has to test for these numbers rather than RESULT_OK.
 */
package com.evratia.blecar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.evratia.util.AppUtils;

/**
 * Unlike AboutActivity and AuxActivity it extends AppCompatActivity rather than BaseActivity, and
 * all seven buttons route clicks through this one listener.
 */
public class BandOptionActivity extends AppCompatActivity implements View.OnClickListener {
    private Button fm1Button;
    private Button fm2Button;
    private Button fm3Button;
    private Button wm1Button;
    private Button wm2Button;
    private Button weatherButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_band_option);

        fm1Button = (Button)findViewById(R.id.btnFM1);
        fm1Button.setOnClickListener(this);

        fm2Button = (Button)findViewById(R.id.btnFM2);
        fm2Button.setOnClickListener(this);

        fm3Button = (Button)findViewById(R.id.btnFM3);
        fm3Button.setOnClickListener(this);

        wm1Button = (Button)findViewById(R.id.btnWM1);
        wm1Button.setOnClickListener(this);

        wm2Button = (Button)findViewById(R.id.btnWM2);
        wm2Button.setOnClickListener(this);

        weatherButton = (Button)findViewById(R.id.btnWeather);
        weatherButton.setOnClickListener(this);

        cancelButton = (Button)findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Clicks from any other view id fall through and do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.btnFM1:
                AppUtils.vibrate(this);
                // 1 equals Activity.RESULT_FIRST_USER, the lowest value set aside for app-defined
                // results.
                setResult(1);
                this.finish();
                break;

            case R.id.btnFM2:
                AppUtils.vibrate(this);
                setResult(2);
                this.finish();
                break;

            case R.id.btnFM3:
                AppUtils.vibrate(this);
                setResult(3);
                this.finish();
                break;

            case R.id.btnWM1:
                AppUtils.vibrate(this);
                setResult(4);
                this.finish();
                break;

            case R.id.btnWM2:
                AppUtils.vibrate(this);
                setResult(5);
                this.finish();
                break;

            case R.id.btnWeather:
                AppUtils.vibrate(this);
                setResult(6);
                this.finish();
                break;

            case R.id.btnCancel:
                AppUtils.vibrate(BandOptionActivity.this);
                this.finish();
                break;
        }
    }
}
