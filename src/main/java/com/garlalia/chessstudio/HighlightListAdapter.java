/*
 * Shows strings one per row in textView1 of the given layout. A line is white when it begins with
 * OnlineService.username and yellow otherwise. Row views are cached in a tag map for recycled
 * rows, and the context must be an Activity.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class HighlightListAdapter extends ArrayAdapter {

	Context context = null;
	int layoutResId;
	List<String> items = null;

	public HighlightListAdapter(Context ctx, int layoutResourceId, List objects) {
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

		if (row == null) {
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);
			theTags = new HashMap<String, TextView>();
			TextView label = null;
			label = (TextView) row.findViewById(R.id.textView1);
			(theTags).put("line", label);
			row.setTag(theTags);
		} else {
			theTags = (HashMap<String, TextView>) row.getTag();
		}

		// Text and colour are both set on every bind, so a recycled row never keeps its previous
		// colour. Example: with username "user1", "user1: hi" is white and "user2: hi" is yellow.
		String line = items.get(position);
		(theTags.get("line")).setText(line);
		theTags.get("line")
				.setTextColor(line.startsWith(OnlineService.username) ? Color.WHITE : Color.YELLOW);
		return (row);
	}
}
