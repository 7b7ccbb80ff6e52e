/*
 * Receives a notification's title, message and Date. DUMMY discards every call.
 */
package io.quatafen.app.platform;

import java.util.Date;

public interface NotificationsHandler {
	NotificationsHandler DUMMY = new NotificationsHandler() {
		@Override
		public void showNotification(String title, String message, Date at) {
		}
	};

	void showNotification(String title, String message, Date at);
}
