package de.mirorix.community;

import android.content.Intent;
import android.os.Bundle;

import de.mirorix.images.LoginData;

/**
 * Implemented by the community activity: the screens of the sign-in, registration and password
 * flows ask it for the next step, and AccountFragment reports the server's answers to it.
 */
public interface CommunityActionListener {

    /**
     * Both message methods take a string resource id.
     */
    void showMessage(int resId);

    void onMessage(int resId);

    void onShowRegister();

    void onShowLogin();

    void onSaveRegisterData(Bundle data);

    void onRegister(Bundle data);

    void onShowGeneralTerms();

    void onRegistrationFinished();

    void onForgotPassword();

    void onResetPassword(String emailAddress);

    void onChangePassword(Bundle data);

    void onClearLogin();

    void onReLogin();

    /**
     * LoginData carries the email, the password and the keep-data choice, as SessionManager stores
     * them.
     */
    void onLoginDataEntered(LoginData login);

    void onLogin(LoginData login);

    void onActivationLogin(LoginData login);

    void onReplaceWithLogin();

    void onResendActivation();

    void onContinue();

    void onStartIntent(Intent data);
}
