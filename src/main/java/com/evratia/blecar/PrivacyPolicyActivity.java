/*
 * Shows the policy header and two text blocks, each with a tappable link span, and records the
 * user's choice. Exit calls exitApp on the application and finishes with result 0. Continue saves
 * policy state 1 and finishes with result 1. For each block, indexOfLinkStart and
 * lastIndexOfLinkEnd locate the marked title, the span covers both marks, and each block gets its
 * own link target.
 */
package com.evratia.blecar;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evratia.util.AppUtils;

public class PrivacyPolicyActivity extends BaseActivity {
    private static final String TAG = PrivacyPolicyActivity.class.getName();

    private View panel;
    private TextView headerView;
    private TextView contentView1;
    private TextView contentView2;
    private Button exitButton;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android 8.0 rejects a fixed orientation on a translucent activity, so on that API level
        // the orientation is unlocked before super.onCreate runs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && AppUtils.isActivityTranslucent(this)) {
            AppUtils.unlockScreenOrientation(this);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        headerView = findViewById(R.id.tvHeader);
        panel = findViewById(R.id.vwPanel);
        contentView1 = findViewById(R.id.tvContent1);
        contentView2 = findViewById(R.id.tvContent2);
        exitButton = findViewById(R.id.btnExit);
        continueButton = findViewById(R.id.btnContinue);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BleApplication.getInstance().exitApp();
                // The caller tells the two choices apart by the result: 0 for Exit and 1 for
                // Continue.
                setResult(0);
                PrivacyPolicyActivity.this.finish();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The accepted state is saved before finishing, so it is stored even if the caller
                // ignores the result.
                AppUtils.savePolicyState(1, PrivacyPolicyActivity.this);
                setResult(1);
                PrivacyPolicyActivity.this.finish();
            }
        });

        String strHeader = getResources().getString(R.string.str_policy_title);
        headerView.setText(strHeader);

        String strContent = getResources().getString(R.string.str_policy_content1);
        SpannableString clickableContent = new SpannableString(strContent);
        int start = indexOfLinkStart(strContent);
        int end = lastIndexOfLinkEnd(strContent);
        // The swap keeps start at or before end. A missing mark is -1, and after the swap it
        // always lands in start, where the check below catches it. For «Terms», start is 0 and end
        // is 6.
        if (start > end) {
            int mark = start;
            start = end;
            end = mark;
        }
        // If either mark is missing, the text is shown unstyled and cannot be tapped. Start and
        // end may come from different mark styles, and reversed marks (»Terms«) are taken in
        // text order.
        if (start >= 0 && end >= 0) {
            ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
            // Adding 1 to end makes the span include the closing mark, since the span's end is
            // exclusive. For «Terms» the span covers indices 0 to 6.
            clickableContent.setSpan(span, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            URLSpan urlSpan = new URLSpan("http://www.vendor.example/terms.html");
            clickableContent.setSpan(urlSpan, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView1.setText(clickableContent);
        // Without LinkMovementMethod the URLSpan is drawn but does not respond to taps.
        contentView1.setMovementMethod(LinkMovementMethod.getInstance());

        // The second block goes through the same steps as the first, with a different link target.
        String strContent2 = getResources().getString(R.string.str_policy_content2);
        SpannableString clickableContent2 = new SpannableString(strContent2);
        int start2 = indexOfLinkStart(strContent2);
        int end2 = lastIndexOfLinkEnd(strContent2);
        if (start2 > end2) {
            int mark = start2;
            start2 = end2;
            end2 = mark;
        }
        if (start2 >= 0 && end2 >= 0) {
            ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
            clickableContent2.setSpan(span, start2, end2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            URLSpan urlSpan = new URLSpan("http://www.vendor.example/privacy.html");
            clickableContent2.setSpan(urlSpan, start2, end2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView2.setText(clickableContent2);
        contentView2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns the first opening mark, trying 《 first, then «, then a straight double quote. It
     * returns -1 if none is found. Only the first style that matches is used, so a text containing
     * both 《 and « picks 《.
     */
    private int indexOfLinkStart(String content) {
        int start = content.indexOf("《");
        if (start >= 0) {
            return start;
        }
        start = content.indexOf("«");
        if (start >= 0) {
            return start;
        }
        start = content.indexOf("\"");
        return start;
    }

    /**
     * Mirrors indexOfLinkStart but searches from the end: the last 》, else the last », else the
     * last double quote. With only straight quotes, a text such as "A" and "B" gives one span from
     * index 0 to 10, covering everything between the first and last quote.
     */
    private int lastIndexOfLinkEnd(String content) {
        int end = content.lastIndexOf("》");
        if (end >= 0) {
            return end;
        }
        end = content.lastIndexOf("»");
        if (end >= 0) {
            return end;
        }
        end = content.lastIndexOf("\"");
        return end;
    }
}
