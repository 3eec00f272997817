/*
 * Lists the emulator save-state slots for the ROM path passed in the launching intent, and returns
 * the chosen slot's id and name as the activity result. onCreate reads whether the list is for
 * saving or loading, then makeStateList builds one StateItem per slot, each with a thumbnail, a
 * label and a timestamp. StateAdapter draws mStateList directly, so list positions and item
 * indices match. A context menu can delete a slot's files, which marks the item empty and redraws
 * the list; onDestroy recycles the item bitmaps.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.EmuDef;
import com.dormevex.johnsneslite.R;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class StateListActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String		INTENT_STATENAME = "state_name";
	public static final String		INTENT_STATEID = "state_id";

	public static final int			STATEID_ERROR = -100;
	/**
	 * The special entries use negative ids so they never clash with slot ids, which run from 0 to
	 * EmuDef.STATE_MAX - 1.
	 */
	public static final int			STATEID_PREV = -1;
	public static final int			STATEID_UNDO = -2;

	public static final String		INTENT_SAVE = "save";
	public static final String		INTENT_SAVEPATH = "path";

	private ArrayList<StateItem>	mStateList = new ArrayList<StateItem>();
	private StateAdapter			mAdapter = null;
	private boolean					mSave = false;
	private String					mRomPath = null;
	/**
	 * Shared placeholder for every item without a thumbnail; deleteState compares against it so
	 * the shared instance is never recycled there.
	 */
	private Bitmap					mEmptyBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statelist);

		setStyles();

		// Must exist before makeStateList runs, because createStateItem falls back to it.
		mEmptyBitmap = BitmapUtil.createBlankBitmap();

		final Intent intent = getIntent();
		// Read before makeStateList, because save mode leaves out the startup and undo entries.
		mSave = intent.getBooleanExtra(INTENT_SAVE, false);
		setTitle(getString(mSave ? R.string.title_statelist_save : R.string.title_statelist_load));

		mRomPath = intent.getStringExtra(INTENT_SAVEPATH);
		// If the engine is not open, the list stays empty and the screen shows no rows.
		makeStateList(mRomPath);

		mAdapter = new StateAdapter(this);

		final ListView listView = (ListView) findViewById(R.id.listView_state);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onDestroy() {
		if (mStateList != null) {
			for (int i = 0; i < mStateList.size(); i++) {
				final Bitmap bitmap = mStateList.get(i).bitmap;
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		super.onDestroy();
	}

	private void setStyles(){
		setRequestedOrientation(EmuPreferences.getInt(
			this,
			R.string.pref_key_other_orientation,
			ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}

	private void makeStateList(String path) {
		if (!EmuEngine.isOpened()) {
			return;
		}

		// Only load mode offers the startup and undo states. With STATE_MAX at 10, load mode gives
		// 12 rows (startup, undo, ids 0 to 9) and save mode gives 10, so a row's position is not
		// its id and the id travels in the item.
		if (!mSave) {
			StateItem item = null;

			item = createStateItem(
				STATEID_PREV,
				SaveFileName.getPrevAutoSaveStatePath(path),
				SaveFileName.getPrevAutoSaveBitmapPath(path));
			mStateList.add(item);

			item = createStateItem(
				STATEID_UNDO,
				SaveFileName.getUndoSaveStatePath(this, path),
				SaveFileName.getUndoSaveStateBitmapPath(this, path));
			mStateList.add(item);
		}

		for (int id = 0; id < EmuDef.STATE_MAX; ++id) {
			final StateItem item = createStateItem(
				id,
				SaveFileName.getSaveStatePath(path, id),
				SaveFileName.getSaveStateBitmapPath(path, id));
			mStateList.add(item);
		}
	}

	/**
	 * Builds one row from its file paths. An item counts as empty only when the state file is
	 * missing, whatever the thumbnail file holds.
	 */
	private StateItem createStateItem(int id, String statePath, String bitmapPath) {
		final StateItem item = new StateItem();
		item.id = id;
		item.saveFilePath = statePath;
		item.bitmapFilePath = bitmapPath;

		final File file = new File(item.saveFilePath);

		switch (id) {
		case STATEID_PREV:
			item.name = getString(R.string.title_state_startup);
			break;

		case STATEID_UNDO:
			item.name = getString(R.string.title_state_undo);
			break;

		// Slot labels are 1-based: id 0 uses its own string, and id 4 becomes the slot prefix
		// followed by "5".
		case 0:
			item.name = getString(R.string.title_state_slot1);
			break;

		default:
			item.name = getString(R.string.title_state_slot) + (id + 1);
			break;
		}

		// Any exception while decoding, cropping or recycling is swallowed, and whatever bitmap
		// was assigned is kept.
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at the file's own pixel size, with no density scaling.
			options.inScaled = false;
			final Bitmap tmp = BitmapFactory.decodeFile(item.bitmapFilePath, options);
			item.bitmap = BitmapUtil.getCroppedBitmap(tmp);
			tmp.recycle();
		} catch (Exception e) {
			// ignored
		}
		if (item.bitmap == null) {
			item.bitmap = mEmptyBitmap;
		}

		if (!file.exists()) {
			item.empty = true;
			item.time = getString(R.string.title_state_empty);
		} else {
			item.empty = false;
			item.time = getStateTime(file);
		}

		return item;
	}

	private String getStateTime(File file) {
		// Formats the state file's modification time as the default-locale date, a space, then the
		// default-locale time.
		final Date date = new Date(file.lastModified());
		String time = DateFormat.getDateInstance().format(date)
				+ " "
				+ DateFormat.getTimeInstance().format(date);
		return time;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ListView listView = (ListView) parent;
		final StateItem item = (StateItem) listView.getItemAtPosition(position);
		// In save mode any row can be picked, since saving overwrites the slot; in load mode empty
		// rows do nothing.
		if (mSave || !item.empty) {
			final Intent intent = new Intent();
			intent.putExtra(INTENT_STATENAME, item.name);
			intent.putExtra(INTENT_STATEID, item.id);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.statelist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == R.id.menu_statelist_delete) {
			deleteState(info.position);
		}
		// The delete action is handled above, and the result still comes from the superclass.
		return super.onContextItemSelected(item);
	}

	/**
	 * position indexes mStateList directly, the same indices the adapter uses. The startup entry
	 * and empty rows are never deleted, but the undo entry can be.
	 */
	private void deleteState(int position) {
		final StateItem item = mStateList.get(position);
		if (item.empty || (item.id == STATEID_PREV)) {
			return;
		}

		// Only a thumbnail owned by this item is recycled; the shared placeholder is left alone.
		if (item.bitmap!= null && !item.bitmap.equals(mEmptyBitmap)) {
			item.bitmap.recycle();
			item.bitmap = mEmptyBitmap;
		}
		File file = new File(item.saveFilePath);
		file.delete();
		file = new File(item.bitmapFilePath);
		file.delete();

		item.empty = true;
		item.time = getString(R.string.title_state_empty);

		// The item is updated in place, so notifying the adapter is enough to redraw it greyed
		// out.
		mAdapter.notifyDataSetChanged();
	}

	public class StateAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public StateAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mStateList.size();
		}

		public Object getItem(int position) {
			return mStateList.get(position);
		}

		/**
		 * Ids are list positions, not state ids; state ids are read from StateItem.id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses convertView when the list offers one, and inflates a new row only otherwise.
			if (view == null) {
				view = mInflater.inflate(R.layout.statelist_item, null);
			}
			final StateItem stateItem = mStateList.get(position);

			final ImageView imageView = (ImageView) view.findViewById(R.id.imageView_state_image);
			imageView.setImageBitmap(stateItem.bitmap);

			final TextView titleTextView = (TextView) view.findViewById(R.id.textView_state_name);
			titleTextView.setText(stateItem.name);
			// Empty slots show their text disabled.
			titleTextView.setEnabled(!stateItem.empty);

			final TextView timeTextView = (TextView) view.findViewById(R.id.textView_state_time);
			timeTextView.setText(stateItem.time);
			timeTextView.setEnabled(!stateItem.empty);

			return view;
		}
	}

	/**
	 * One row's data. The paths are fixed at creation, while bitmap, time and empty change when
	 * the slot is deleted.
	 */
	class StateItem {
		public int id;
		public String name;
		public String time;
		public Bitmap bitmap;
		public String saveFilePath;
		public String bitmapFilePath;
		public boolean empty;
	}
}
