/*
 * Shows backup items read through MediaIndexer in a ListView, with each item's fields laid out for
 * inspection. reload replaces the whole map. getItem and getView each turn a list position into
 * the entry at that position in the map's insertion order by walking the map on every call.
 */
package net.welrato.cjroic.fragment.backup.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.log.Logger;
import net.welrato.cjroic.R;
import net.welrato.cjroic.backup.db.MediaIndexer;
import net.welrato.cjroic.backup.model.BackupItem;

public class BackupItemAdapter extends BaseAdapter {

	private Context mContext;
	private boolean mIsSort;
	private LinkedHashMap<Integer, BackupItem> arrBackupItem = new LinkedHashMap<Integer, BackupItem>();

	public BackupItemAdapter(Context c, boolean _isSort) {
		super();
		mContext = c;
		mIsSort = _isSort;
		// Passing true skips notifyDataSetChanged, since no list is observing the adapter yet
		// during construction.
		reload(true);

	}

	public int getSize() {
		return arrBackupItem.size();
	}

	/**
	 * The argument only decides whether observers are notified; sorting always follows the mIsSort
	 * value given to the constructor.
	 */
	public void reload(boolean _isSort) {
		MediaIndexer indexer = new MediaIndexer(mContext);
		arrBackupItem.clear();
		// The map is replaced by the indexer's result, so the clear above only empties the
		// previous map.
		arrBackupItem = indexer.refreshItems(mIsSort);
		if (!_isSort) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {

		if (arrBackupItem != null) {
			return arrBackupItem.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the item at that index in iteration order, as getView does.
		int i = 0;
		for (BackupItem item : arrBackupItem.values()) {
			if (i++ == position) {
				return item;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		Context c = parent.getContext();

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_backupitem, parent, false);
		}

		TextView tv_index = (TextView) view.findViewById(R.id.tv_index);
		TextView tv_path = (TextView) view.findViewById(R.id.tv_path);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_extension = (TextView) view.findViewById(R.id.tv_extension);
		TextView tv_regularDate = (TextView) view.findViewById(R.id.tv_regular_date);
		TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
		TextView tv_size = (TextView) view.findViewById(R.id.tv_size);
		TextView tv_pieceSize = (TextView) view.findViewById(R.id.tv_piece_size);
		TextView tv_completed = (TextView) view.findViewById(R.id.tv_completed);
		TextView tv_removed = (TextView) view.findViewById(R.id.tv_removed);
		TextView tv_failCount = (TextView) view.findViewById(R.id.tv_fail_count);

		// Every key is written to the error log on each row bind, so log output grows with the
		// item count.
		Set keys = arrBackupItem.keySet();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			Logger.logError("HashMap values key=" + iterator.next() + " !");
		}

		List<Integer> keyList = new ArrayList<Integer>();
		Set<Integer> setKey = arrBackupItem.keySet();
		for (Integer key : setKey) {
			keyList.add(key);
		}

		// map the list position to the key at that position in insertion order
		int correctKey = -1;
		for (int i = 0; i < keyList.size(); i++) {
			int _key = keyList.get(i);
			Logger.logError("key=" + _key + " !");
			// Example: with keys 7, 3, 9 in insertion order, position 1 gives correctKey 3.
			if (i == position) {
				correctKey = _key;
			}
		}

		// A position past the last key, or a negative key, leaves correctKey below zero, and the
		// view is returned without being bound.
		if (correctKey < 0) {
			Logger.logError("안돌았다");
			return view;
		}

		BackupItem item = arrBackupItem.get(correctKey);

		// Shows the item's own index, its map key and the list position side by side so the three
		// can be compared.
		tv_index.setText("[" + item.getIndex() + " :: " + correctKey + " :: " + position + "]");
		tv_path.setText(item.getPath());
		tv_name.setText(item.getName());
		tv_extension.setText(item.getExtension());
		tv_regularDate.setText(item.getDateString());
		tv_date.setText("(" + item.getDate() + ")");
		tv_size.setText(item.getSize() + "kb");
		tv_pieceSize.setText(item.loadPieces().size() + "조각");
		tv_completed.setText("completed: " + item.isCompleted());
		tv_removed.setText("removed: " + item.isRemoved());
		tv_failCount.setText("failCount: " + item.getFailCount());

		return view;
	}

}
