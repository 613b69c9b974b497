/*
 * Fills one page of a two-column score sheet in which each row shows two White/Black move pairs.
 * The right column holds the moves a fixed distance after the left column: 24 on the first page
 * and 28 on later pages. Position 0 is a header row with the column titles, and every other row
 * reads four cells from its list. Move numbers are worked out from the page and the position, not
 * from the data. The context must be a ChessActivity, because the constructor casts it.
 */
package com.garlalia.chessstudio;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MoveTableAdapter extends ArrayAdapter<List> {

    List<List> rows = null;
    int layoutResId;
    ChessActivity activity;
    int page;
    Typeface typeface;

    public MoveTableAdapter(Context context, int textViewResourceId, List<List> elements, int pageNumber) {
        super(context, textViewResourceId, elements);

        this.layoutResId = textViewResourceId;
        this.activity = (ChessActivity) context;
        this.rows = elements;

        // The pageNumber is 1-based, not 0-based so normalize to use it as an offset
        this.page = pageNumber - 1;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FIG-TN-1.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // index distance between the left and the right column
        final int rowSpan = (page > 0 ? 28 : 24);

        List pair = this.rows.get(position);

        // REUSE OR CREATE A NEW ROW
        View view = convertView;
        // Rows keep no holder, so every call looks up its TextViews again.
        if(view == null){
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(layoutResId, parent, false);
        }

            // A move row needs a list of at least four non-null elements, because cells 0 to 3 are
            // each converted with toString.
            if(position > 0) {

                // MOVE ROW
                ((TextView) view.findViewById(R.id.index)).setText((((page * 48) + position) - ((page) * 8))+ ".");
                ((TextView) view.findViewById(R.id.wmove)).setTypeface(typeface);
                ((TextView) view.findViewById(R.id.wmove)).setText(rows.get(position).get(0).toString());
                ((TextView) view.findViewById(R.id.bmove)).setTypeface(typeface);
                ((TextView) view.findViewById(R.id.bmove)).setText(rows.get(position).get(1).toString());
                ((TextView) view.findViewById(R.id.index3)).setText(((((page * 48) + position + rowSpan) - ((page) * 8))) + ".");
                ((TextView) view.findViewById(R.id.wmove3)).setTypeface(typeface);
                ((TextView) view.findViewById(R.id.wmove3)).setText(rows.get(position).get(2).toString());
                ((TextView) view.findViewById(R.id.bmove3)).setTypeface(typeface);
                ((TextView) view.findViewById(R.id.bmove3)).setText(rows.get(position).get(3).toString());
            }
            else {

                // HEADER ROW
                ((TextView) view.findViewById(R.id.index)).setText("");
                ((TextView) view.findViewById(R.id.wmove)).setText("White");
                ((TextView) view.findViewById(R.id.bmove)).setText("Black");
                ((TextView) view.findViewById(R.id.index3)).setText("");
                ((TextView) view.findViewById(R.id.wmove3)).setText("White");
                ((TextView) view.findViewById(R.id.bmove3)).setText("Black");
            }

        return view;
    }
}
