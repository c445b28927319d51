package com.urbanairship.push.letitguide;

/**
 * Counter of the notifications received and not read yet. It is kept for the running app: the
 * splash initialises it, the push receiver adds to it and the notification list resets it once
 * shown.
 */
public class NotificationsCounter {

	private static int notificationsCount = -1;

	/**
	 * Starts the counter at zero on the first start; later calls keep the current count.
	 */
	public static void initNotificationCount() {
		if (notificationsCount < 0)
			notificationsCount = 0;
	}

	public static int getNotificationsCount() {
		return (notificationsCount < 0) ? 0 : notificationsCount;
	}

	/**
	 * Called for every notification that arrives.
	 */
	public static void addNotification() {
		notificationsCount = getNotificationsCount() + 1;
	}

	public static void resetNotificationsCount() {
		notificationsCount = 0;
	}

	/**
	 * Icon of the notifications menu item: a marked one while there are unread notifications.
	 */
	public static int loadNotificationsIcon() {
		if (getNotificationsCount() > 0)
			return android.R.drawable.stat_notify_more;
		return android.R.drawable.ic_popup_reminder;
	}
}
