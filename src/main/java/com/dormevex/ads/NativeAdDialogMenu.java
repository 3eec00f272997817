/*
 * Shows a menu's visible items as a list inside a dialog, with a native ad from a NativeAdUnit
 * placed above them as a list header. The constructor copies the visible items into the inner
 * adapter once. show() builds a fresh ListView, takes an ad view from the unit, and opens the
 * dialog. A tap turns the list position back into an adapter index, passes that menu item to the
 * registered listener, and closes the dialog. The dismiss listener is attached only inside show(),
 * so it must be registered before show() is called, while the item listener is read at tap time.
 */
package com.dormevex.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

/**
 * ネイティブ広告対応のダイアログメニュー
 */
public class NativeAdDialogMenu implements AdapterView.OnItemClickListener {
    /**
     * Read only when an item is tapped, so it may be set before or after show(); when null, a tap
     * just closes the dialog.
     */
    private MenuItem.OnMenuItemClickListener mMenuItemClickListener = null;         // activityからの通知
    private DialogInterface.OnDismissListener mDismissListener = null;        // activityからの通知
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private AlertDialog mDialog = null;
    private ListView mListView = null;
    private MenuAdapter mAdapter = null;
    private NativeAdUnit mAdUnit = null;

    //############################
    // コンストラクタ
    //############################
    public NativeAdDialogMenu(Context context, Menu menu, NativeAdUnit adUnit) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Visibility is checked only here, so items hidden or shown after construction do not
        // change the list.
        mAdapter = new MenuAdapter(menu);
        mAdUnit = adUnit;
    }

    //############################
    // OnMenuItemClickリスナ登録
    //############################
    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener l) {
        mMenuItemClickListener = l;
    }

    //############################
    // OnDismissリスナ登録
    //############################
    public void setOnDismissListener(DialogInterface.OnDismissListener l) {
        mDismissListener = l;
    }

    //############################
    // ダイアログ開始
    //############################
    public void show() {
        // Each call builds a new ListView and takes a new ad view from the unit, which uses up the
        // unit's stored ad, so a second call shows no ad unless the unit has loaded another one in
        // between.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // ネイティブ広告ビューを取得
        UnifiedNativeAdView adView = mAdUnit.getAdView();

        // リストを作る
        mListView = new ListView(mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // リストのヘッダとして広告ビューを追加
        if (adView != null) {
            // The header is added as non-selectable so the ad does not act as a menu entry; when
            // the unit has no ad, the list starts straight with the menu items.
            mListView.addHeaderView(adView, null, false);
        }

        // ダイアログを開始する
        builder.setView(mListView);
        builder.setCancelable(true);
        mDialog = builder.show();

        // 破棄リスナ
        if (mDismissListener != null) mDialog.setOnDismissListener(mDismissListener);
    }

    //############################
    // 位置からメニューアイテムを抽出してコールバック発火
    //############################
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mMenuItemClickListener != null) {
            // Header views take the first list positions, so the index is shifted back by their
            // count: with the ad header present, position 1 maps to menu item 0, and without it,
            // position 1 maps to item 1.
            MenuItem m = mAdapter.getItem(position - mListView.getHeaderViewsCount());
            // The listener's boolean result is ignored, and the dialog is closed below either way.
            mMenuItemClickListener.onMenuItemClick(m);
        }

        // ダイアログを閉じる。
        mDialog.dismiss();
    }

    /**
     * DialogMenu内部のリスト表示を取扱うアダプタ
     * ダイアログ作成時のメニューから不可視のアイテムを除く
     */
    public class MenuAdapter extends BaseAdapter {
        /**
         * Holds the visible items in menu order; getItem, getItemId and getView all index into
         * this list, so adapter positions never count the header.
         */
        ArrayList<MenuItem> mMenuItems = new ArrayList<MenuItem>();

        //############################
        // コンストラクタ
        //############################
        public MenuAdapter(Menu menu) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (!item.isVisible()) continue;
                mMenuItems.add(item);
            }
        }

        //############################
        // 個数
        //############################
        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        //############################
        // 項目
        //############################
        @Override
        public MenuItem getItem(int position) {
            return mMenuItems.get(position);
        }

        //############################
        // 項目ID
        //############################
        @Override
        public long getItemId(int position) {
            return mMenuItems.get(position).getItemId();
        }

        //############################
        // 描画
        //############################
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when the list has no recycled row to hand back; either
                // way its text1 is overwritten with the current item's title.
                convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(mMenuItems.get(position).getTitle());
            return convertView;
        }
    }
}
