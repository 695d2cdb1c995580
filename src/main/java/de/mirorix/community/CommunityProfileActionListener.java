package de.mirorix.community;

/**
 * Implemented by the profile and account activities; the retained request fragments report to it.
 */
public interface CommunityProfileActionListener {

    void showMessage(int resId);

    /**
     * The stored profile changed on the server: the screen is rebuilt from a fresh profile.
     */
    void onRestartRequested();

    default void onMessage(int resId) {
        // By default the message is shown like any other.
        showMessage(resId);
    }

    /**
     * Signs the user out of the community on this device.
     */
    default void onLogout() {
        // A new SessionManager takes the application context, so this default works in any
        // implementer.
        new SessionManager().clearLogin();
    }
}
