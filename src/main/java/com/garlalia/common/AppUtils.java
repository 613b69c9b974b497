package com.garlalia.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers shared by the app's screens and services.
 */
public class AppUtils {

	/**
	 * The channel of the import and video notifications.
	 */
	public static final String CHANNEL_ID = "notification_channel_location";

	/**
	 * Copies the whole input to the output, then closes both; callers hand over fresh streams.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		copyStream(in, out);
	}

	/**
	 * Creates the notification channel once; channels only exist from API 26.
	 */
	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Chess Studio", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setDescription("Imports and videos");
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	public static int dpToPx(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * A popup showing the text; a tap on it or outside it closes it. The caller shows it.
	 */
	public static PopupWindow createInfoPopup(Activity activity, String text) {
		TextView view = new TextView(activity);
		int padding = dpToPx(activity, 8);
		view.setPadding(padding, padding, padding, padding);
		view.setTextColor(Color.WHITE);
		view.setText(text);
		final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		popup.setOutsideTouchable(true);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		return popup;
	}
}
