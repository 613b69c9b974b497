/*
 * Lists the moves of a Line, one row per move, in a figurine font loaded once from assets. Each
 * row shows the move number, a ".. " marker for Black's moves and the move's medium notation. The
 * row for the line's current move is drawn in yellow and every other row in white. Rows cache
 * their TextView in a tag map, as in the other list adapters, and the context must be an Activity.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlalia.chessstudio.board.ChessMove;
import com.garlalia.chessstudio.board.Line;

import java.util.HashMap;

public class MoveListAdapter extends ArrayAdapter<ChessMove> {

    int layoutResId;
    Line line = null;
    Context context = null;
    Typeface typeface = null;

    public MoveListAdapter(Context context, int textViewResourceId, Line line) {
        super(context, textViewResourceId, line.getMoves());

        this.layoutResId = textViewResourceId;
        this.context = context;
        this.line = line;

        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/FIG-TN-1.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The move is read from the line by position, while the row count comes from the list
        // given to the superclass, so both must stay in the same order and size.
        ChessMove move = line.getChessMoveAt(position);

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
            holder = (HashMap<String,TextView>) view.getTag();
        }

        // POPULATE THE ROW

        String prefix = move.getMoveIndex() + ". ";
        // Example: Black's reply at move 3 gets the prefix "3. .. ", and White's move gets "3. ".
        if(!move.isWhiteMove()){
            prefix += ".. ";
        }

        String description = prefix + move.toMediumForm();

        holder.get("line1").setTypeface(typeface);
        holder.get("line1").setText(description);

        TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        try {
            // The comparison is by identity, so only the exact object the line reports as current
            // is highlighted. Every row sets a color, which stops a recycled row from keeping the
            // highlight of another position.
            textView1.setTextColor(move == line.getCurrentMove() ? Color.parseColor("#f4dc2a") : Color.WHITE);
        }
        catch(Exception ex){
            // keep the current text color on failure
        }

        return view;
    }
}
