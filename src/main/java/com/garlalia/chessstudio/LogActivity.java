/*
 * Shows the file name and the log lines passed by ImportService in the filename and data extras,
 * one row per line through StringListAdapter. Any error while binding is printed and leaves the
 * list as it is.
 */
package com.garlalia.chessstudio;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class LogActivity extends android.support.v7.app.AppCompatActivity{
	ListView listView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		listView = (ListView) this.findViewById(R.id.listView);
		try {
			((TextView)findViewById(R.id.file)).setText("Importing "+getIntent().getStringExtra("filename")+"...");
			List data=(List<String>)getIntent().getSerializableExtra("data");
			StringListAdapter rowAdapter = new StringListAdapter(this, R.layout.log_data_layout, data);
			listView.setAdapter(rowAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
