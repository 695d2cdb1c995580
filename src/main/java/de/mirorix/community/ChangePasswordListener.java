package de.mirorix.community;

import android.os.Bundle;

/**
 * Implemented by the password change activity: the form asks for the change, and
 * BaseChangePasswordFragment reports the result.
 */
public interface ChangePasswordListener {

    void onPasswordChangeRequested(Bundle data);

    void onPasswordChanged();

    /**
     * Both message methods take a string resource id.
     */
    void onMessage(int resId);

    void showMessage(int resId);
}
