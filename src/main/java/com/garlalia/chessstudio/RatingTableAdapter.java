/*
 * Renders a rating table from a list of CategoryVO, one row per entry, with position 0 used as a
 * header. Each entry's color field chooses the row style. A null color gives a full row with
 * rating, win percentage, games, best rating, the date it was achieved and RD. A non-null color
 * gives a reduced row naming white or black, with only win percentage and games. The same two
 * styles apply to the header, chosen by the color of the entry at position 0.
 */
package com.garlalia.chessstudio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlalia.chessstudio.vo.CategoryVO;

import java.util.List;

public class RatingTableAdapter extends ArrayAdapter<List>
{
	UserInfoActivity activity;
	int layoutResource;
	List<CategoryVO> categories = null;

	/**
	 * The context must be a UserInfoActivity, since its layout inflater builds the rows;
	 * categories is kept both by the superclass and here for direct access.
	 */
	public RatingTableAdapter(Context context, int layoutResource,
			List categories)
	{
		super(context, layoutResource, categories);
		this.layoutResource = layoutResource;
		this.activity = (UserInfoActivity) context;
		this.categories = categories;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;

		// At position 0 the entry's values aren't shown; only its color is read, to choose between
		// the two header styles.
		CategoryVO category = categories.get(position);

		// inflate the layout for a new row, then fill it; the first row is the header
		if(row == null)
		{
			row = activity.getLayoutInflater().inflate(layoutResource, parent,
					false);
		}

			// Row text is set on every call, so a passed-in convertView shows this position.
			if(position > 0)
			{
				// Entries without a color are overall category rows; in per-colour rows the rating
				// column shows white for W and black for any other value, and best, achieved-on
				// and RD are left blank.
				if(category.color == null)
				{
					((TextView) row.findViewById(R.id.category))
							.setText(category.category);
					((TextView) row.findViewById(R.id.rating))
							.setText(category.currentRating);

					// Win percentage counts a draw as half a win: 6 wins, 2 losses and 2 draws
					// give 10 games and (6 + 1) / 10 = 0.7, shown as 70%. The 0.5 factor makes the
					// division floating point, so zero games gives NaN, which Math.round turns
					// into 0%.
					int games = ((category.winGames + category
							.lossGames + category.drawnGames));
					((TextView) row.findViewById(R.id.performance))
							.setText(Math
									.round(((category.winGames + category
											.drawnGames * 0.5) / games) * 100)
									+ "%");
					((TextView) row.findViewById(R.id.games)).setText(games
							+ "");

					((TextView) row.findViewById(R.id.best))
							.setText(category.bestRating);
					((TextView) row.findViewById(R.id.achievedon))
							.setText(category.bestAchievedOn);

					((TextView) row.findViewById(R.id.rd)).setText(category
							.rd + "%");
				}
				else
				{
					((TextView) row.findViewById(R.id.category))
							.setText(category.category);
					((TextView) row.findViewById(R.id.rating))
							.setText(category.color.equals("W") ? "white"
									: "black");

					int games = ((category.winGames + category
							.lossGames + category.drawnGames));
					((TextView) row.findViewById(R.id.performance))
							.setText(Math
									.round(((category.winGames + category
											.drawnGames * 0.5) / games) * 100)
									+ "%");
					((TextView) row.findViewById(R.id.games)).setText(games
							+ "");

					((TextView) row.findViewById(R.id.best)).setText("");
					((TextView) row.findViewById(R.id.achievedon)).setText("");

					((TextView) row.findViewById(R.id.rd)).setText("");
				}
			}
			else
			{
				// Header labels follow the same split: the colour header labels only the Win and
				// Games columns.
				if(category.color == null)
				{
					((TextView) row.findViewById(R.id.category)).setText("");
					((TextView) row.findViewById(R.id.rating))
							.setText("Rating");
					((TextView) row.findViewById(R.id.performance))
							.setText("Win");
					((TextView) row.findViewById(R.id.games)).setText("Games");
					((TextView) row.findViewById(R.id.best)).setText("Best");
					((TextView) row.findViewById(R.id.achievedon))
							.setText("Achieved On");
					((TextView) row.findViewById(R.id.rd)).setText("RD");
				}
				else
				{
					((TextView) row.findViewById(R.id.category)).setText("");
					((TextView) row.findViewById(R.id.rating)).setText("");
					((TextView) row.findViewById(R.id.performance))
							.setText("Win");
					((TextView) row.findViewById(R.id.games)).setText("Games");
					((TextView) row.findViewById(R.id.best)).setText("");
					((TextView) row.findViewById(R.id.achievedon)).setText("");
					((TextView) row.findViewById(R.id.rd)).setText("");
				}
			}

		return row;
	}
}
