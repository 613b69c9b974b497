/*
 * Renders a mixed list of DataVO items, namely accounts, offers, games and groups, into rows with
 * five text labels, an optional selection checkbox and a background that marks the selection. The
 * row views are cached in a HashMap stored as the row tag, so recycled rows skip the findViewById
 * calls. A checkbox tap flips the selected flag of the item found through the row's one-based
 * index label, redraws the list and calls updateSelectionState on the owning FolderActivity. That
 * activity must be the context passed to the constructor.
 */
package com.garlalia.chessstudio;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlalia.chessstudio.vo.AccountVO;
import com.garlalia.chessstudio.vo.DataVO;
import com.garlalia.chessstudio.vo.GameVO;
import com.garlalia.chessstudio.vo.GroupVO;
import com.garlalia.chessstudio.vo.OfferVO;

import java.util.HashMap;
import java.util.List;

public class DataListAdapter extends ArrayAdapter<DataVO> {

	/**
	 * Set by casting the constructor's context; any context other than a FolderActivity throws
	 * ClassCastException there.
	 */
	FolderActivity folderActivity = null;
	int layoutResId;
	/**
	 * This is the same list object given to the ArrayAdapter superclass, so the click handler's
	 * changes to selected flags are visible to both.
	 */
	List<DataVO> items = null;

	public DataListAdapter(Context ctx, int layoutResourceId, List<DataVO> objects) {
		super(ctx, layoutResourceId, objects);
		layoutResId = layoutResourceId;
		this.folderActivity = (FolderActivity) ctx;
		items = objects;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataVO itemAt = items.get(position);

		View row = convertView;
		HashMap<String, TextView> theTags;

		// A new row builds its tag map once. The map is typed for TextView but also holds the
		// CheckBox under "box", which works because CheckBox extends TextView.
		if (row == null) {
			LayoutInflater inflater = folderActivity.getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);
			theTags = new HashMap<String, TextView>();
			TextView label = null;
			label = (TextView) row.findViewById(R.id.textView1);
			(theTags).put("line1", label);
			label = (TextView) row.findViewById(R.id.textView2);
			(theTags).put("line2", label);
			label = (TextView) row.findViewById(R.id.textView4);
			(theTags).put("line3", label);
			label = (TextView) row.findViewById(R.id.textView3);
			(theTags).put("date", label);
			label = (TextView) row.findViewById(R.id.index);
			(theTags).put("index", label);
			CheckBox chkCb = (CheckBox) row.findViewById(R.id.selected);
			if (chkCb != null) {
				// The listener is attached once per inflated row and finds its item when clicked,
				// because a recycled row shows different positions over time. It uses
				// v.getParent(), so the checkbox must be a direct child of the row that carries
				// the tag map.
				chkCb.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						View parentView = (View) v.getParent();
						// the row's index label identifies the clicked item
						HashMap<String, TextView> tags = (HashMap<String, TextView>) parentView.getTag();
						TextView itemNum = tags.get("index");
						String selectedItemNo = itemNum.getText().toString();
						try {
							// The label shows position + 1, so 1 is subtracted back: a label of
							// "3" flips item 2. Parse and index errors are swallowed, leaving
							// every selection unchanged.
							int position = Integer.parseInt(selectedItemNo) - 1;
							items.get(position).selected = !items.get(position).selected;
						} catch (Exception nfe) {
						}
						DataListAdapter.this.notifyDataSetChanged();
						folderActivity.updateSelectionState();
					}
				});
				(theTags).put("box", chkCb);
			}
			row.setTag(theTags);
		} else {
			theTags = (HashMap<String, TextView>) row.getTag();
		}
		// Both branches set the background and the checkbox, so a recycled row never keeps the
		// previous item's selection look.
		if (itemAt.selected) {
			row.setBackgroundColor(folderActivity.getResources().getColor(R.color.lightgreen));
			CheckBox box = (CheckBox) (theTags.get("box"));
			if (box != null) {
				box.setChecked(true);
			}
		} else {
			row.setBackgroundColor(Color.TRANSPARENT);
			CheckBox box = (CheckBox) (theTags.get("box"));
			if (box != null) {
				box.setChecked(false);
			}

		}
		// Each item type writes all five labels, including clearing line3, so no text from a
		// recycled row's earlier item remains.
		if (itemAt instanceof AccountVO) {
			AccountVO acc = (AccountVO) itemAt;
			(theTags.get("index")).setText("" + (position + 1));
			(theTags.get("line1")).setText(acc.getUser());
			(theTags.get("line2")).setText(acc.getSite());
			(theTags.get("date")).setText(acc.isDefaultInd() ? "default" : "");
			(theTags.get("line3")).setText("");
		} else if (itemAt instanceof OfferVO) {
			OfferVO offer = (OfferVO) itemAt;
			(theTags.get("index")).setText("" + (position + 1));
			(theTags.get("line1")).setText(offer.toString());
			(theTags.get("line2")).setText(offer.time + " min + " + offer.increment);
			(theTags.get("date")).setText(offer.rated + " " + offer.category + " " + offer.color);
			(theTags.get("line3")).setText("");

		} else if (itemAt instanceof GameVO) {
			GameVO game = (GameVO) itemAt;
			(theTags.get("index")).setText("" + (position + 1));
			// Elo values are shown in brackets only when they are non-blank. Example: White "A"
			// with elo "2100" and Black "B" with a blank elo gives "A (2100) - B".
			StringBuilder labelStr = new StringBuilder().append(game.White).append(
					game.getWhiteelo().trim().equals("") ? "" : " (" + game.getWhiteelo() + ")").append(" - ").append(
							game.Black).append(game.getBlackelo().trim().equals("") ? "" : " (" + game
									.getBlackelo() + ")");

			(theTags.get("line1")).setText(labelStr.toString());
			(theTags.get("line2")).setText(game.Result + " " + game.event);
			(theTags.get("date")).setText(game.getDateTimeStr());
			(theTags.get("line3")).setText(game.Opening + " " + game.Eco);
		} else {
			// Any item that is not an account, offer or game is cast to GroupVO, so another DataVO
			// subtype would throw ClassCastException here.
			GroupVO group = (GroupVO) itemAt;
			(theTags.get("index")).setText("" + (position + 1));
			(theTags.get("line1")).setText(group.getName());
			(theTags.get("line2")).setText(group.getContentSummary());
			(theTags.get("date")).setText(group.getLast_mod_date_time() + "");
			(theTags.get("line3")).setText(group.getDescription());
		}
		return (row);
	}
}
