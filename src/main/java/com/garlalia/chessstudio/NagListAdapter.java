/*
 * Lists annotation entries, each shown as a numbered description with its symbol in a second text
 * view. Each row caches both TextViews in a tag map, and the context must be an Activity for
 * inflation. The number shown is the entry's id minus one.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlalia.chessstudio.vo.NagVO;

import java.util.HashMap;
import java.util.List;

public class NagListAdapter extends ArrayAdapter{

    List<NagVO> nags = null;
    int layoutResId;
    /**
     * The constructor always replaces this default with the value it is given.
     */
    String placeholder = "none";
    Context context = null;

    public NagListAdapter(Context context, int textViewResourceId, List elements, String placeholder) {
        super(context, textViewResourceId, elements);

        this.layoutResId = textViewResourceId;
        this.context = context;
        this.nags = elements;
        this.placeholder = placeholder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // REUSE OR CREATE A NEW ROW
        View view = convertView;
        HashMap<String,TextView> holder;
        if(view == null){
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResId, parent, false);

            holder = new HashMap<>();
            holder.put("line1", (TextView) view.findViewById(R.id.textView1));
            holder.put("symbol", (TextView) view.findViewById(R.id.textView2));
            view.setTag(holder);
        }
        else{
            holder = (HashMap<String,TextView>) view.getTag();
        }

        // POPULATE THE ROW

        NagVO vo = nags.get(position);
        // The id is converted to text and parsed as an int, so it must be numeric or a
        // NumberFormatException is thrown. The subtraction happens before the string
        // concatenation. Example: id 3 with the description "Good move" gives "2.Good move ".
        String description = new Integer(vo.getId().toString()).intValue() - 1 + "." + vo.getDescription() + " ";
        String symbol = vo.getSymbol();

        holder.get("line1").setText(description);
        holder.get("symbol").setText(symbol);

        return view;
    }
}
