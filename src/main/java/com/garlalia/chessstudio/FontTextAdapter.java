/*
 * Shows each list entry as a single text row drawn in a chess diagram font. The font is loaded
 * from assets once, in the constructor, and is applied to every row. A new row stores a map
 * holding its TextView as the view's tag, and a recycled row reads that map back, so findViewById
 * runs only once per row. The context must be an Activity because getView casts it to get the
 * layout inflater.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlalia.chessstudio.board.ChessMove;

import java.util.HashMap;
import java.util.List;

public class FontTextAdapter extends ArrayAdapter<ChessMove> {

    List<String> moves = null;
    int layoutResId;
    Context context = null;
    Typeface typeface = null;

    public FontTextAdapter(Context context, int textViewResourceId, List moves) {
        super(context, textViewResourceId, moves);

        this.layoutResId = textViewResourceId;
        this.context = context;
        this.moves = moves;

        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ChessAlphaDiagram.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Entries are read as strings, so the list passed in must hold String values even though
        // the superclass is typed for moves.
        String move = moves.get(position);

        // REUSE OR CREATE A NEW ROW
        View view = convertView;
        HashMap<String,TextView> holder;
        if(view == null){
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResId, parent, false);

            holder = new HashMap<>();
            holder.put("line1", (TextView) view.findViewById(R.id.textView1));
            view.setTag(holder);
        }
        else{
            // The tag is present because every row this adapter inflates gets its map before it is
            // handed out for reuse.
            holder = (HashMap<String,TextView>) view.getTag();
        }

        // POPULATE THE ROW

        holder.get("line1").setTypeface(typeface);
        holder.get("line1").setText(move);

        return view;
    }
}
