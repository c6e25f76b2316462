/*
 * Shows a list of strings as rows of black text. SetFileList keeps the given list by reference and
 * installs a fresh adapter so the view reloads from it. getView builds a new TextView on every
 * call rather than reusing the recycled view.
 */
package com.soltetra.anychat;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageListView extends ListView implements AdapterView.OnItemClickListener {

	private Context context;
	private FileListAdapter fileListAdapter;
	private ArrayList<String> fileList = new ArrayList<String>();

	public MessageListView(Context context) {
		super(context);
		this.context = context;
		this.setCacheColorHint(0);
		fileListAdapter = new FileListAdapter(this.context);
		this.setAdapter(fileListAdapter);

		this.setOnItemClickListener(this);
	}

	public void SetFileList(ArrayList<String> list) {
		fileList = list;
		// A new adapter is set instead of notifying the old one, and setAdapter makes the list
		// reload its rows from the newly assigned fileList.
		fileListAdapter = new FileListAdapter(context);
		this.setAdapter(fileListAdapter);
		this.invalidate();
	}

	/**
	 * Reads the outer fileList directly, so it always sees whichever list is assigned at the time.
	 */
	private class FileListAdapter extends BaseAdapter {

		private Context context;

		public FileListAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return fileList.size();
		}

		public Object getItem(int arg0) {
			return fileList.get(arg0);
		}

		/**
		 * Item ids are simply the row positions.
		 */
		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2) {
			TextView tv = new TextView(context);
			tv.setTextColor(Color.BLACK);
			tv.setPadding(0, 2, 0, 2);
			tv.setTextSize(18);
			tv.setBackgroundColor(android.R.color.black);
			tv.setText(fileList.get(arg0));
			return tv;
		}

	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
}
