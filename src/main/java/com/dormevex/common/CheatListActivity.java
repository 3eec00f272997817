/*
 * Lists the cheat codes for one ROM as a checkable list and lets the user add, edit, delete and
 * enable them. onCreate loads the cheats for the ROM path in the intent into an EmuCheat and
 * mirrors them one to one in the adapter, so a list position is also the cheat's index. Ticks
 * write through to each cheat's enabled flag, and additions and edits update both EmuCheat and the
 * adapter. The file is saved on every pause and released on destroy, and leaving with any cheat
 * enabled asks for confirmation first.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.johnsneslite.R;

public class CheatListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Intent extra key holding the path of the ROM whose cheats are listed.
	 */
	public static final String INTENT_ROMPATH = "path";
	protected EmuCheat mCheat= new EmuCheat();
    /**
     * Holds the same CheatCode objects as mCheat in the same order; each row shows its object's
     * toString().
     */
    protected ArrayAdapter<EmuCheat.CheatCode> mAdapter = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// コンテンツsetup
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cheatlist);

        // 追加ボタンのクリックイベントリスナ
		findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCheatCodeDialog(null);
			}
		});

		// Helpボタンのクリックイベントリスナ
		findViewById(R.id.buttonHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});

		// タッチスクリーンがありHoneycomb以降の場合はボタンを隠す
		boolean hideButtons = EmuEnvironment.isHoneycombOrLater();
		// Both conditions must hold; the options menu still offers add and help, so both actions
		// stay reachable.
		if (EmuEnvironment.isExistTouchScreen(this) && hideButtons) {
			findViewById(R.id.buttonAdd).setVisibility(View.GONE);
			findViewById(R.id.buttonHelp).setVisibility(View.GONE);
		}

		// ROMパス
		String romPath = getIntent().getStringExtra(INTENT_ROMPATH);
		// Must run before initCheatList(), which reads the loaded cheats.
		mCheat.init(romPath, false);

		// リスト
		initCheatList();
	}

	@Override
	public void onPause() {
		// Saving on every pause writes edits and ticks whenever the screen leaves the foreground.
		mCheat.saveFile();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mCheat.uninit(false);
		mCheat = null;
		super.onDestroy();
	}

    /**
     * チートリストをセットアップ
     */
    private void initCheatList() {
    	// アダプタ作成
    	mAdapter = new ArrayAdapter<EmuCheat.CheatCode>(this, android.R.layout.simple_list_item_multiple_choice);

    	// リスト取得
		ListView listView = (ListView)findViewById(R.id.listView_cheat);
		listView.setOnItemClickListener(this);
		// The activity itself supplies onCreateContextMenu, so a long press on a row opens the
		// cheat list context menu.
		listView.setOnCreateContextMenuListener(this);
		// In multiple-choice mode the list keeps its own checked state per position, which the
		// loop at the end of this method sets from each cheat's enabled flag.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);

		// リストにセット
		int num = mCheat.getCount();
		for (int i = 0; i < num; i++) {
			EmuCheat.CheatCode cc = mCheat.getCheatCode(i);
			mAdapter.add(cc);
		}
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// Enableセット
		for (int i = 0; i < num; i++) {
			boolean checked = mCheat.getCheatCode(i).enabled;
			// Ticks are set after setAdapter using the same indexes as mCheat, so row i reflects
			// cheat i.
			listView.setItemChecked(i, checked);
		}
     }

	/**
	 * Helpダイアログ表示
	 */
	protected void showHelpDialog() {
		LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.help_dialog, null);
		TextView tv = (TextView)layout.findViewById(R.id.textView_help);
		tv.setText(R.string.msg_cheat_help);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.menu_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

    /**
     * 入力文字列をチートコード最適化してフォーマットし直す
     */
    protected String formatCode(String s0) {
    	int num = 0;
    	String ret = "";
    	// Example: "ab12 cd34\r\n\nef" becomes "AB12\nCD34\nEF", because letters are uppercased,
    	// carriage returns are removed, spaces become line breaks, and the empty line is dropped.
    	s0 = s0.toUpperCase();
    	s0 = s0.replace("\r", "");
    	s0 = s0.replace(" ", "\n");
    	for (;;) {
    		// Reads numbered lines until getStringLine returns null.
    		String s = EmuCheat.getStringLine(s0, num++);
    		if (s == null) break;
    		// Empty lines are skipped, and a newline is added only between kept lines, so the
    		// result has no leading or trailing break.
    		if (s.length() != 0) {
    			if (ret.length() != 0) ret += "\n";
    			s = s.trim();
    			ret += s;
    		}
    	}
    	return ret;
	}

	/**
	 * チートコード編集ダイアログ
	 *
	 * @param z_cc null:新規追加       non-null:既存編集
	 */
	protected void showCheatCodeDialog(final EmuCheat.CheatCode z_cc) {
		LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.cheat_dialog, null);
		final EditText editTextName = (EditText)layout.findViewById(R.id.editTextCheatName);
		final EditText editTextCode = (EditText)layout.findViewById(R.id.editTextCheatCode);
		// A new entry starts with a default name, which selectAll() below highlights so that
		// typing replaces it.
		editTextName.setText(R.string.title_new_cheat_code);

		// 既存エントリの編集時
		if (z_cc != null) {
			if (z_cc.name != null) {
				editTextName.setText(z_cc.name);
			}
			if (z_cc.code != null) {
				editTextCode.setText(z_cc.code);
			}
		}
		editTextName.selectAll();

		// ボタンの実装
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(z_cc == null ? R.string.menu_add : R.string.menu_edit);
		// OK and help get null listeners here and real ones after show(), because a builder
		// listener always closes the dialog; wiring them later lets an invalid code keep the
		// dialog open.
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.menu_help, null);
		builder.setNegativeButton(R.string.button_cancel, null);

		// ボタンのソースを自作する
		final AlertDialog dlg = builder.show();
		Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);	// OK
		b.setOnClickListener(new View.OnClickListener() {		// record
			@Override
			public void onClick(View v) {
	    		// 最適化
				String cheatName = editTextName.getText().toString();
				String cheatCode = editTextCode.getText().toString();
				// The code is reformatted before checking, so both the validity test and the
				// stored text use the reformatted form.
				cheatCode = formatCode(cheatCode);

				// エラーチェック
				if (EmuCheat.isValidCheatCode(cheatCode) == false) {
					Toast.makeText(CheatListActivity.this, R.string.msg_error_invalid_cheat_code, Toast.LENGTH_SHORT).show();
					return;
				}

				// 追加時
				if (z_cc == null) {
					// When adding fails, a toast is shown and the dialog stays open.
					if (mCheat.add(cheatName, cheatCode, true) == false) {
						Toast.makeText(CheatListActivity.this, R.string.msg_error_add_cheat, Toast.LENGTH_SHORT).show();
						return;
					}
					// The new cheat is taken as the last entry of mCheat, which puts it at the
					// same index as the row appended to the adapter and as its tick.
					int n = mCheat.getCount() - 1;
					EmuCheat.CheatCode cc = mCheat.getCheatCode(n);
					mAdapter.add(cc);
					mAdapter.notifyDataSetChanged();
					if (cc.enabled) {
						((ListView)findViewById(R.id.listView_cheat)).setItemChecked(n, true);
					}
				} else {
					// 既存エントリの編集時
					z_cc.name = cheatName;
					// The adapter holds this same object, so refreshing the adapter redraws the
					// row from the changed object.
					z_cc.code = cheatCode;
					mAdapter.notifyDataSetChanged();
				}
				dlg.dismiss();
			}
		});
		b = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);			// neutral
		b.setOnClickListener(new View.OnClickListener() {		// help dialog
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
	}

    //##########################################################
    // オプションメニュー関連
    //##########################################################
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cheatlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// オプションメニュー決定ごとの処理
		switch (item.getItemId()) {
		default:
			break;
		case R.id.menu_cheatlist_add:	// チートを追加
			showCheatCodeDialog(null);
			break;
		case R.id.menu_cheatlist_help:	// ヘルプ
			showHelpDialog();
			break;
		}
		// Returns true even for items not handled above.
		return true;
	}

	//##############################################
    // リストセレクト
    //##############################################
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView)parent;
		boolean checked = listView.isItemChecked(position);
		// In multiple-choice mode the tap has already toggled the tick, so its new state is copied
		// into the cheat at the same index.
		mCheat.getCheatCode(position).enabled = checked;
	}

    //##############################################
    // コンテキストメニュー
    //##############################################

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cheatlist_ctx, menu);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
		// The menu position equals the cheat's index because the adapter mirrors mCheat.
		EmuCheat.CheatCode cc = mCheat.getCheatCode(menuInfo.position);
		switch (item.getItemId()) {
		default:
			break;

		case R.id.menu_cheatlist_edit:
			showCheatCodeDialog(cc);
			break;
		case R.id.menu_cheatlist_delete:
			// The row is removed by object and the cheat by index; both must go so the two lists
			// stay in step.
			mAdapter.remove(cc);
			mCheat.remove(menuInfo.position);
			// The list keeps its ticks by position, so they are set again from the cheats.
			ListView listView = (ListView)findViewById(R.id.listView_cheat);
			for (int i = 0; i < mCheat.getCount(); i++) {
				listView.setItemChecked(i, mCheat.getCheatCode(i).enabled);
			}
			break;
		}
		return super.onContextItemSelected(item);
    }

    /**
     * Enableなチートを所持しているかどうかを返す
     */
    private boolean isEnableCheat() {
		for (int i = 0; i < mCheat.getCount(); i++) {
			if (mCheat.getCheatCode(i).enabled) return true;
		}
    	return false;
    }

    @Override
    public void onBackPressed() {
    	// With no cheat enabled, back works as usual; otherwise the dialog below decides.
    	if (isEnableCheat() == false) {
    		super.onBackPressed();
    		return;
    	}

    	// 有効なチートがあるとき、注意促し
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_cheat);
		builder.setMessage(R.string.msg_cheat_confirm);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only OK finishes the activity; Cancel leaves the screen open.
				finish();
			}
		});
		builder.show();
    }
}
