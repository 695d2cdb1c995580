package de.mirorix.framework;

/**
 * The buttons of the app's media and recording notifications, sent to the service as the
 * serializable extra "intent_extra_notification_action".
 */
public enum NotificationAction {
    /**
     * The enum travels as a serializable extra by its constant name, so sender and service must
     * use the same names.
     */
    PLAY,
    PAUSE,
    STOP
}
