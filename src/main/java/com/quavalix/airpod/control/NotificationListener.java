/*
 * Empty notification listener service that adds nothing to its platform base class.
 */
package com.quavalix.airpod.control;

import android.service.notification.NotificationListenerService;

public class NotificationListener extends NotificationListenerService {
}
