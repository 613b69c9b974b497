/*
 * A ListPreference whose dialog rows also show images. Drawable names from a string array are
 * turned into drawable ids when the preference is built. The dialog then uses those ids, with the
 * checked row found from the stored value.
 */
package com.garlalia.chessstudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public class ImageListPreference extends ListPreference {
	private int[] drawableIds=null;

	public ImageListPreference(Context context,final AttributeSet attrs) {
		super(context,attrs);

		final TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
		// The index count minus one is passed as the attribute index whose string-array resource
		// lists the drawable names.
		final int values_array = a.getIndexCount()-1;

		// drawable names, resolved to drawable ids
		String[] entries=context.getResources().getStringArray(a.getResourceId(values_array,-1));
		drawableIds=new int[entries.length];
		String element;
		for(int i=0;i<entries.length;i++){
			element=entries[i];
			// A name with no matching drawable in the app package gives id 0.
			drawableIds[i]=context.getResources().getIdentifier(element, "drawable", context.getPackageName());
		}
		a.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		String key=getKey();
		String defaultValue="1";
		SharedPreferences settings=getSharedPreferences();
		// A missing stored value falls back to "1". findIndexOfValue returns -1 when the value is
		// not among the entry values.
		String value=settings.getString(key, defaultValue);
		ListAdapter adapter=new CheckedImageAdapter(getContext(),R.layout.listitem,getEntries(), drawableIds,findIndexOfValue(value));
		builder.setAdapter(adapter, this);
		super.onPrepareDialogBuilder(builder);
	}
}
