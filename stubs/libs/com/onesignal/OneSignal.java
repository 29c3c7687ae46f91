// Stand-in for the OneSignal push SDK: its servers can't be had here. It keeps the handler the app
// registers; openNotification is the device's part, a user opening a delivered notification.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    public enum LOG_LEVEL { NONE, VERBOSE }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    private static OSNotificationOpenedHandler openedHandler;

    /**
     * These three do nothing here; OneSignal's set logging, start the SDK and take the app ID.
     */
    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLevel) {
    }

    public static void initWithContext(Context context) {
    }

    public static void setAppId(String appId) {
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void openNotification(OSNotificationOpenedResult result) {
        if (openedHandler != null)
            openedHandler.notificationOpened(result);
    }
}
