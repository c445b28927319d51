package com.urbanairship.push.letitguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtetia.database.aGuideDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives the pushes Urban Airship delivers: stores each notification in the guide database
 * (with its arrival time, UTC as the server's) and counts it as unread.
 */
public class PushReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_TEXT = "text";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_PUSH_RECEIVED.equals(intent.getAction()))
			return;
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		aGuideDatabase.getInstance(context).insertNotification(sdf.format(new Date()),
				intent.getStringExtra(EXTRA_ALERT), intent.getStringExtra(EXTRA_TEXT));
		NotificationsCounter.addNotification();
	}
}
