/*
 * Array adapter that renders one row per UserVO: the 1-based position and the user's text, bold
 * white when the user is present and light grey otherwise, with a hand cursor image on the row at
 * selectedIndex. Child views are cached in a HashMap stored as each row's tag.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.chessstudio.vo.UserVO;

import java.util.HashMap;
import java.util.List;

public class UserListAdapter extends ArrayAdapter {

    List<UserVO> users = null;

    /**
     * -1 marks no row as selected; the value is set only in the constructor.
     */
    int selectedIndex = -1;

    int layoutResource;
    Context context;

    /**
     * context must be an Activity, because getView casts it to inflate rows.
     */
    public UserListAdapter(Context context, int layoutResource, List users, int selectedIndex) {
        super(context, layoutResource, users);
        this.layoutResource = layoutResource;
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.users = users;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is recycled; its TextView and ImageView are looked up
        // once and kept in the tag map.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutResource, parent, false);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("line", (TextView) convertView.findViewById(R.id.textView1));
            map.put("img", (ImageView) convertView.findViewById(R.id.imgView1));

            convertView.setTag(map);
        }

        HashMap<String, Object> map = ((HashMap<String, Object>) convertView.getTag());

        UserVO user = users.get(position);

        ((TextView) map.get("line")).setText((position + 1) + "." + user.toString());

        // Both branches set the color and the typeface, because a recycled row keeps the styling
        // of the user it showed before.
        if (user.present) {
            ((TextView) map.get("line")).setTextColor(Color.WHITE);
            ((TextView) map.get("line")).setTypeface(Typeface.DEFAULT_BOLD);
        }
        else {
            ((TextView) map.get("line")).setTextColor(Color.LTGRAY);
            ((TextView) map.get("line")).setTypeface(Typeface.DEFAULT);
        }

        if (selectedIndex == position) {
            ((ImageView) map.get("img")).setImageResource(R.drawable.hand_cursor2);
        }
        else {
            ((ImageView) map.get("img")).setImageResource(R.drawable.empty32);
        }

        return convertView;
    }

}
