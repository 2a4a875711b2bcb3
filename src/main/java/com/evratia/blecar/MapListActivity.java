/*
 * Lets the user choose which installed navigation app is used. setupMapList checks a fixed set of
 * package names, adds one row per installed app in a fixed order, and restores the highlighted row
 * from the package saved through AppUtils. A tap on an installed row saves that package and moves
 * the highlight. When no listed app is installed, a single disabled row for GOOGLE_MAPS_PKG is
 * shown instead. The push listener handles the same three command codes as the manual screen.
 */
package com.evratia.blecar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evratia.audio.MapItem;
import com.evratia.blebase.BleManager;
import com.evratia.util.AppUtils;
import com.evratia.view.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航选择
 */
public class MapListActivity extends BaseActivity {

    private static final String logTag = MapListActivity.class.getName();

    public static final String GOOGLE_MAPS_PKG = "com.google.android.apps.maps";
    public static final String GOOGLE_MAPS_LITE_PKG = "com.google.android.apps.mapslite";
    public static final int GOOGLE_MAP_NAME_RES = R.string.str_google_map;

    public static final String BAIDU_MAP_PKG = "com.baidu.BaiduMap";
    public static final int BAIDU_MAP_NAME_RES = R.string.str_baidu_map;

    public static final String GAODE_MAP_PKG = "com.autonavi.minimap";
    public static final int GAODE_MAP_NAME_RES = R.string.str_gaud_map;

    public static final String TENCENT_MAP_PKG = "com.tencent.map";
    public static final int TENCENT_MAP_NAME_RES = R.string.str_tencent_map;

    public static final String YANDEX_MAP_PKG = "ru.yandex.yandexmaps";
    public static final int YANDEX_MAP_NAME_RES = R.string.str_yandex_map;

    private ListView mapList;
    private ImageView topImage;
    /**
     * Rows in display order. The adapter, the click listener and selectedIndex all index into this
     * list, which is filled once in setupMapList and never reordered.
     */
    private List<MapItem> mapItems = new ArrayList<MapItem>();

    private TextView mapNameView;
    private ImageView currentMarkView;
    private ConstraintLayout rootLayout;

    /**
     * Position of the highlighted row in mapItems; the adapter draws the mark only if the item at
     * this position is installed.
     */
    private int selectedIndex = 0;

    private BleManager bleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate is called.
        setContentView(R.layout.activity_maplist);
        super.onCreate(savedInstanceState);

        rootLayout = (ConstraintLayout) findViewById(R.id.bg_maplist);

        StatusBarHelper.setTranslucent(this, true);
        StatusBarHelper.setDarkText(this);

        mapList = (ListView) findViewById(R.id.lvMapList);
        bleHelper = BleManager.getInstance(this);
        setupMapList();
    }

    @Override
    public void onResume() {
        super.onResume();
        bleHelper.setResponseListener(pushListener);
        // Only a positive resource id is applied; otherwise the layout keeps its own background.
        final int bgResId = AppUtils.getBackgroundResource(this);
        if (bgResId > 0) {
            rootLayout.setBackgroundResource(bgResId);
        }
    }

    /**
     * Finds the row by display name, not by position. indexOfMapName returns 0 when no name
     * matches, so an unknown name targets the first row. A row that is not installed is left
     * unselected and nothing is saved.
     */
    private void selectMap(String mapName){
        int found = indexOfMapName(mapName);
        MapItem item = mapItems.get(found);
        if (item != null && item.installed) {
            AppUtils.savePackage(MapListActivity.this, item.packageName);
            selectedIndex = found;
            mapAdapter.notifyDataSetChanged();
        }
    }

    private void setupMapList(){
        mapList.setAdapter(mapAdapter);
        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(logTag, "[onItemClick]position:"+position);
                AppUtils.vibrate(MapListActivity.this);
                MapItem item = mapItems.get(position);
                final String mapName = item.name;
                selectMap(mapName);
            }
        });

        // 添加Google Map
        if (AppUtils.isPackageInstalled(MapListActivity.this, GOOGLE_MAPS_PKG)) {
            mapItems.add(new MapItem(GOOGLE_MAPS_PKG, getResources().getString(GOOGLE_MAP_NAME_RES)));
        }else if(AppUtils.isPackageInstalled(MapListActivity.this, GOOGLE_MAPS_LITE_PKG)) {
            // Reached only when the full package is missing, so at most one of the two packages is
            // ever listed, with the full one preferred.
            mapItems.add(new MapItem(GOOGLE_MAPS_LITE_PKG, getResources().getString(GOOGLE_MAP_NAME_RES)));
        }
        // 添加百度地图
        if (AppUtils.isPackageInstalled(MapListActivity.this, BAIDU_MAP_PKG)) {
            mapItems.add(new MapItem(BAIDU_MAP_PKG, getResources().getString(BAIDU_MAP_NAME_RES)));
        }
        // 添加高德地图
        if (AppUtils.isPackageInstalled(MapListActivity.this, GAODE_MAP_PKG)) {
            mapItems.add(new MapItem(GAODE_MAP_PKG, getResources().getString(GAODE_MAP_NAME_RES)));
        }
        // 添加腾讯地图
        if (AppUtils.isPackageInstalled(MapListActivity.this, TENCENT_MAP_PKG)) {
            mapItems.add(new MapItem(TENCENT_MAP_PKG, getResources().getString(TENCENT_MAP_NAME_RES)));
        }
        // 添加Yandex地图
        if (AppUtils.isPackageInstalled(MapListActivity.this, YANDEX_MAP_PKG)) {
            mapItems.add(new MapItem(YANDEX_MAP_PKG, getResources().getString(YANDEX_MAP_NAME_RES)));
        }

        // With no supported app installed, a single row is added through the three-argument
        // constructor with false. The adapter greys out and disables any item whose installed flag
        // is false, and selectMap ignores it.
        if (mapItems.size() == 0) {
            mapItems.add(new MapItem(GOOGLE_MAPS_PKG, getResources().getString(GOOGLE_MAP_NAME_RES), false));
        }

        // The adapter was attached before the rows were added, so it is told to redraw now that
        // the rows and the selected index are known.
        selectedIndex = findSelectedIndex();
        mapAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the saved package to a row. If nothing is saved, the first row is chosen and, when
     * installed, its package is saved so the default persists. If the saved package is not listed,
     * for example an uninstalled app, the loop finds nothing and 0 is returned without saving.
     * Example: a saved BAIDU_MAP_PKG with rows for GAODE_MAP_PKG and BAIDU_MAP_PKG gives 1.
     */
    private int findSelectedIndex() {
        String curPackage = AppUtils.getPackage(this);
        if (TextUtils.isEmpty(curPackage)) { // 未曾刻意选择过地图
            if (mapItems.get(0).installed) {
                AppUtils.savePackage(MapListActivity.this, mapItems.get(0).packageName);
            }
            return 0;
        }
        int index = 0;
        for (int i = 0; i < mapItems.size(); i++) {
            MapItem item = mapItems.get(i);
            if (item.packageName.equals(curPackage)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the first row whose name equals mapName, or 0 when none does. mapName must not be
     * null, because equals is called on it.
     */
    private int indexOfMapName(String mapName) {
        int foundIndex = 0;
        for (int i = 0; i < mapItems.size(); i++) {
            MapItem mapItem = mapItems.get(i);
            if (mapName.equals(mapItem.name)) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Unknown codes are ignored. applyLanguage and openPowerPage post their work to the UI thread,
     * while openFeatures starts its activity directly.
     */
    private BleManager.ResponseListener pushListener = new BleManager.ResponseListener() {
        @Override
        public void onResponse(int cmd, boolean success, Object obj) {
            Log.i(logTag, "[onPushBack]cmd="+String.format("%02x", cmd));
            switch (cmd){
                case 2676:
                    applyLanguage(obj);
                    break;

                case 1080:
                    openFeatures(obj);
                    break;

                case 2594:
                    openPowerPage(obj);
                    break;

                default:
                    break;
            }
        }
    };

    private void applyLanguage(Object obj){
        final String language = (String) obj;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.restartWithLocale(MapListActivity.this, language);
            }
        });
    }

    /**
     * The pushed value becomes the action. SINGLE_TOP with CLEAR_TOP reuses a FeaturesActivity
     * already in the task and closes the screens above it.
     */
    private void openFeatures(Object obj){
        String action = (String) obj;
        Intent intent = new Intent(this, FeaturesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        startActivity(intent);
    }

    /**
     * Only the value off opens the power screen; anything else, null included, does nothing.
     */
    private void openPowerPage(Object obj){
        String action = (String) obj;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action!=null && action.equals("off")) {
                    Intent intent = new Intent(MapListActivity.this, PowerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(action);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Rows are drawn straight from mapItems. getItem and getItemId are not used, because the click
     * handler reads mapItems by position.
     */
    private BaseAdapter mapAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mapItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // Rows are recycled, so every branch below sets the text color, enabled state and
            // mark, and nothing carries over from a previous row.
            if (view == null) {
                view = inflater.inflate(R.layout.layout_map_item, null);
            }

            MapItem mapItem = mapItems.get(position);

            // mapNameView and currentMarkView are only scratch references to the row being built,
            // and afterwards they point at the last row drawn.
            mapNameView = (TextView) view.findViewById(R.id.tvMap);
            mapNameView.setText(mapItem.name);

            currentMarkView = (ImageView) view.findViewById(R.id.imgCurrent);
            // The mark needs both conditions, the selected position and an installed app, so the
            // placeholder row is never marked.
            if (position == selectedIndex && mapItem.installed) {
                currentMarkView.setSelected(true);
            }else {
                currentMarkView.setSelected(false);
            }

            if (!mapItem.installed) { // 已卸载
                mapNameView.setTextColor(Color.GRAY);
                view.setEnabled(false);
            }else {
                mapNameView.setTextColor(Color.WHITE);
                view.setEnabled(true);
            }

            return view;
        }
    };
}
