/*
 * Lists offers by their long description, with an image next to each row. The row at selectedIndex
 * shows a hand cursor, and every other row shows an empty image. The selection is fixed when the
 * adapter is built, so a new selection needs a new adapter. Rows cache the text and image views in
 * a tag map of plain objects, which are cast back to their types when used, and the context must
 * be an Activity.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.chessstudio.vo.OfferVO;

import java.util.HashMap;
import java.util.List;

public class OfferListAdapter extends ArrayAdapter{

    int layoutResId;
    List<OfferVO> offers = null;
    /**
     * A value of -1 matches no position, so no row is marked.
     */
    int selectedIndex = -1;
    Context context;

    public OfferListAdapter(Context context, int textViewResourceId, List elements, int selectedIndex) {
        super(context, textViewResourceId, elements);

        this.layoutResId = textViewResourceId;
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.offers = elements;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // REUSE OR CREATE A NEW ROW
        View view = convertView;
        HashMap<String,Object> holder;
        if(view == null){
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResId, parent, false);

            holder = new HashMap<>();
            holder.put("line", (TextView) view.findViewById(R.id.textView1));
            holder.put("img", (ImageView) view.findViewById(R.id.imgView1));
            view.setTag(holder);
        }
        else{
            holder = (HashMap<String,Object>) view.getTag();
        }

        // POPULATE THE ROW

        OfferVO vo = offers.get(position);
        String description = vo.getLongDescription();

        ((TextView) holder.get("line")).setText(description);

        // Both branches set an image, so a recycled row never keeps the cursor from the position
        // it showed before.
        if(selectedIndex == position) {
            ((ImageView) holder.get("img")).setImageResource(R.drawable.hand_cursor2);
        }
        else {
            ((ImageView) holder.get("img")).setImageResource(R.drawable.empty32);
        }

        return view;
    }
}
