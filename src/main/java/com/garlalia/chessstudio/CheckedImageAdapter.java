/*
 * Array adapter that pairs each text entry with the image resource at the same index and shows a
 * check mark on one preselected position, in white text. The imageResIds array must have at least
 * as many entries as there are objects.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

public class CheckedImageAdapter extends ArrayAdapter<CharSequence> {

	private int checkedIndex = 0;
	private int[] imageResIds = null;

	public CheckedImageAdapter(Context ctx, int layoutResourceId, CharSequence[] objects, int[] imgResIds,
			int checkedIdx) {
		super(ctx, layoutResourceId, objects);
		this.checkedIndex = checkedIdx;
		imageResIds = imgResIds;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored. Each row therefore
		// starts unchecked, and only the row at checkedIndex is set checked. The context must be
		// an Activity, or this cast fails.
		View v = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.listitem, parent, false);
		ImageView image = (ImageView) v.findViewById(R.id.image);
		image.setImageResource(imageResIds[position]);
		CheckedTextView checkedText = (CheckedTextView) v.findViewById(R.id.check);
		checkedText.setText(getItem(position));
		checkedText.setTextColor(Color.WHITE);
		if (position == checkedIndex) {
			checkedText.setChecked(true);
		}
		return v;
	}
}
