/*
 * Shows a fixed list of programme-type labels and returns the tapped row to the screen that
 * started it. onCreate reads the rdsType and pty extras from the starting Intent, then setupList
 * attaches the adapter and click handler and fills ptyNames with one of two label sets chosen by
 * rdsType. The adapter reads ptyNames directly, so the row count and text follow that list. A tap
 * reports the row position as the result code along with an empty data Intent, which RdsActivity
 * uses to tell a choice from a cancel.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evratia.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PTYListActivity extends BaseActivity {
    private static final String TAG = MusicListActivity.class.getName();

    private ImageButton cancelButton;
    private ListView listView;
    private TextView ptyView;
    /**
     * Row labels in display order. A row's index is the value sent back as the result code, so
     * reordering entries changes what the caller receives.
     */
    private List<String> ptyNames = new ArrayList<String>();
    /**
     * Selects the label set: 0 picks the first list and any other value picks the second. It is
     * overwritten from the Intent extra in onCreate.
     */
    private int rdsType = 0;
    private int pty = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ptylist);
        listView = (ListView) findViewById(R.id.lvPTYList);
        cancelButton = (ImageButton) findViewById(R.id.btnCancel);
        // Finishing without setResult leaves the default canceled result and no data Intent, so
        // the caller sees no selection.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrate(PTYListActivity.this);
                finish();
            }
        });
        Intent intent = getIntent();
        // A missing extra falls back to 0 here, which selects the first label set, and to 0xFF for
        // pty.
        rdsType = intent.getIntExtra("rdsType", 0);
        pty = intent.getIntExtra("pty", 0xFF);
        // setupList must run after rdsType is read, because it chooses the label set from that
        // field.
        setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupList() {
        // The adapter reads ptyNames each time the list asks for a count or a row, so the labels
        // added further down are shown even though they are added after this call.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i(TAG, "[onItemClick]position:" + i);
                AppUtils.vibrate(PTYListActivity.this);
                // The row position becomes the result code. The empty Intent makes the caller's
                // data non-null, and the caller checks that to tell a pick from Cancel or Back.
                // For example, tapping the third row returns 2.
                setResult(i, new Intent());
                finish();
            }
        });

        // rdsType 0 gives 30 labels at positions 0 to 29, and any other value gives 24 labels at
        // positions 0 to 23. Both lists end with NONE.
        if (rdsType == 0) {
            ptyNames.add("POP  M");
            ptyNames.add("ROCK");
            ptyNames.add("EASY M");
            ptyNames.add("LIGHT M");
            ptyNames.add("CLASSIC");

            ptyNames.add("OTER M");
            ptyNames.add("JAZZ");
            ptyNames.add("COUNTRY");
            ptyNames.add("NATION M");
            ptyNames.add("OLDIES");

            ptyNames.add("FOLK  M");
            ptyNames.add("NEWS");
            ptyNames.add("AFFAIRS");
            ptyNames.add("INFO");
            ptyNames.add("SPORT");

            ptyNames.add("EDUCATE");
            ptyNames.add("DRAMA");
            ptyNames.add("CULTURE");
            ptyNames.add("SCIENCE");
            ptyNames.add("VARIED");

            ptyNames.add("WEATHER");
            ptyNames.add("FINANCE");
            ptyNames.add("CHILDREN");
            ptyNames.add("SOCIAL");
            ptyNames.add("RELIGION");

            ptyNames.add("PHONE IN");
            ptyNames.add("TRAVEL");
            ptyNames.add("LEISURE");
            ptyNames.add("DOCUMENT");
            ptyNames.add("NONE");
        } else {
            ptyNames.add("COUNTRY");
            ptyNames.add("OLDIES");
            ptyNames.add("SOFT");
            ptyNames.add("NOSTALGA");
            ptyNames.add("JAZZ");

            ptyNames.add("CLASSICL");
            ptyNames.add("NEWS");
            ptyNames.add("INFORM");
            ptyNames.add("SPORT");
            ptyNames.add("TALK");

            ptyNames.add("ROCK");
            ptyNames.add("CLS ROCK");
            ptyNames.add("ADLT HIT");
            ptyNames.add("SOFT ROCK");
            ptyNames.add("TOP 40");

            ptyNames.add("R AND B");
            ptyNames.add("SOFT R AND B");
            ptyNames.add("LANGUAGE");
            ptyNames.add("REL MUSIC");
            ptyNames.add("REL TALK");

            ptyNames.add("PERSONALITY");
            ptyNames.add("PUBLIC");
            ptyNames.add("COLLEGE");
            ptyNames.add("NONE");
        }
    }

    /**
     * Adapter over ptyNames. getItem and getItemId carry no data, so rows are identified only by
     * their position.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return ptyNames.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = getLayoutInflater();
            if (view == null) {
                // A row is inflated only when no recycled view is passed in. Otherwise the
                // recycled row is reused and only its text is replaced.
                view = inflater.inflate(R.layout.layout_pty_item, null);
            }
            // ptyView is a single field reassigned for every row bound, so it refers only to the
            // row drawn last.
            ptyView = (TextView) view.findViewById(R.id.tvPTY);
            ptyView.setText(ptyNames.get(i));
            return view;
        }
    };
}
