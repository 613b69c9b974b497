/*
 * Shows a list of strings one per row in textView1 of the given layout. The text view is cached in
 * a tag map so recycled rows skip findViewById. The context must be an Activity, because it is
 * cast to get the layout inflater.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class StringListAdapter extends ArrayAdapter {

	Context context = null;
	int layoutResId;
	List<String> items = null;

	public StringListAdapter(Context ctx, int layoutResourceId, List objects) {
		super(ctx, layoutResourceId, objects);
		layoutResId = layoutResourceId;
		this.context = ctx;
		items = objects;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		HashMap<String, TextView> theTags;

		// The lookup runs only when a row is first inflated; recycled rows take the cached view
		// from their tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);
			theTags = new HashMap<String, TextView>();
			TextView label = null;
			label = (TextView) row.findViewById(R.id.textView1);
			(theTags).put("line1", label);
			row.setTag(theTags);
		} else {
			theTags = (HashMap<String, TextView>) row.getTag();
		}

		// The list is raw, so an element that is not a String throws ClassCastException here
		// rather than when the adapter is built.
		String itemAt = items.get(position);
		(theTags.get("line1")).setText(itemAt);
		return (row);
	}
}
