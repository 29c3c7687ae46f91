// Stand-in for OneSignal's OSNotificationReceivedEvent: nothing delivers one here.
package com.onesignal;

/**
 * Empty, unlike OneSignal's, which has getNotification and complete.
 */
public class OSNotificationReceivedEvent {
}
