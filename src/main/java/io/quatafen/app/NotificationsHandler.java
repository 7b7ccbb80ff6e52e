/*
 * Declares one callback that shows a titled notification message at a given date.
 */
package io.quatafen.app;

import java.util.Date;

public interface NotificationsHandler {
    void showNotification(String title, String message, Date atDate);
}
