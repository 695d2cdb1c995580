/*
 * Entry screen for community login, registration, account activation and password reset. An
 * AccountFragment is added to make the requests. The first visible fragment comes from a
 * "community" deep link, or from the activation state and the FIRST_FRAGMENT extra. Fragment
 * callbacks return through the listener methods, which push or replace fragments, store data in
 * the SessionManager, or forward work to the AccountFragment with the project's API key and id.
 * The activity finishes when no start fragment is found, when a started intent replaces it, or
 * when continuing returns to a caller.
 */
package de.mirorix.community;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.outdooractive.framework.navigation.DetailNavigator;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.fragments.GeneralTermsFragment;
import de.mirorix.images.LoginData;
import de.mirorix.ui.FragmentContainerActivity;

import java.util.List;

public class CommunityActivity extends FragmentContainerActivity implements CommunityActionListener,
                GeneralTermsFragment.GeneralTermsListener
{
    /**
     * Builds the argument bundle for each fragment and stores login and registration data between
     * screens.
     */
    private SessionManager session;
    private AppConfig appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setScreenTitle(R.string.Community);

        session = new SessionManager();
        appSettings = AppConfig2.getProjectInfo();

        if (savedInstanceState == null)
        {
            addFragment(new AccountFragment());

            CommunityBaseFragment firstFragment = null;

            Uri data = getIntent().getData();
            // A link with host "community" picks by first path segment. For example "/activate"
            // opens CommunityLoginFragment, and "/resetpassword?hash=abc" opens
            // NewPasswordFragment with "abc". Any other host or action leaves firstFragment null.
            if (data != null)
            {
                String host = data.getHost();
                if (host != null && host.equals("community"))
                {
                    List<String> params = data.getPathSegments();
                    if (params != null && params.size() > 0)
                    {
                        String action = params.get(0);
                        if (action.equals("activate"))
                        {
                            firstFragment = new CommunityLoginFragment();
                            firstFragment.setArguments(session.getLoginArguments());
                        }
                        else if (action.equals("resetpassword"))
                        {
                            // The encoded query with every "hash=" removed, so "hash=abc" becomes
                            // "abc".
                            String deepLink = data.getEncodedQuery();
                            firstFragment = new NewPasswordFragment();
                            firstFragment.setArguments(session.getResetPasswordArguments(deepLink.replace("hash=", "")));
                        }
                    }
                }
            }

            // Without a link, a pending activation takes priority over any requested start screen.
            if (data == null)
            {
                if (session.getLoginState().isActivationPending())
                {
                    firstFragment = new CommunityLoginFragment();
                    firstFragment.setArguments(session.getLoginArguments());
                }
                else
                {
                    if (getIntent().hasExtra("FIRST_FRAGMENT"))
                    {
                        StartScreen init = (StartScreen) getIntent()
                                        .getSerializableExtra("FIRST_FRAGMENT");
                        // LOGIN and REGISTER get their session arguments. INTRO falls to the
                        // default case and shows the intro, as does a missing extra.
                        switch (init)
                        {
                            case LOGIN:
                            {
                                firstFragment = new LoginFragment();
                                firstFragment.setArguments(session.getLoginArguments());
                                break;
                            }
                            case REGISTER:
                            {
                                firstFragment = new RegisterFragment();
                                firstFragment.setArguments(session.getRegisterArguments());
                                break;
                            }
                            default:
                            {
                                firstFragment = new CommunityIntroFragment();
                                break;
                            }
                        }
                    }
                    else
                    {
                        firstFragment = new CommunityIntroFragment();
                    }
                }
            }

            // Null only when a link was present but unrecognised, because the no-link path always
            // picks a fragment. The activity then closes without showing anything.
            if (firstFragment != null)
            {
                showFragment(firstFragment);
            }
            else
            {
                finish();
            }
        }
    }

    @Override
    public void onShowRegister()
    {
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(session.getRegisterArguments());
        // Pushed on top of the current screen, while onReplaceWithLogin and onRegistrationFinished
        // use showFragment instead.
        pushFragment(fragment);
    }

    @Override
    public void onShowLogin()
    {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(session.getLoginArguments());
        pushFragment(fragment);
    }

    @Override
    public void onSaveRegisterData(Bundle data)
    {
        session.saveRegisterData(data);
    }

    @Override
    public void onRegister(Bundle data)
    {
        // Registration uses the API key and project id from the project config read in onCreate.
        getMainFragment().register(data, appSettings.getApiKey(), appSettings.getProjectId());
    }

    @Override
    public void onShowGeneralTerms()
    {
        // Nothing is pushed or submitted here when the connection check returns false.
        if (checkInternetConnection())
        {
            pushFragment(new GeneralTermsFragment());
        }
    }

    @Override
    public void onGeneralTermsAccepted()
    {
        if (checkInternetConnection())
        {
            getMainFragment().submitRegistration();
        }
    }

    @Override
    public void onRegistrationFinished()
    {
        // The session completes registration before the welcome screen is shown.
        session.finishRegistration();
        showFragment(new WelcomeFragment());
    }

    @Override
    public void onForgotPassword()
    {
        RequestNewPasswordFragment fragment = new RequestNewPasswordFragment();
        fragment.setArguments(session.getLoginArguments());
        pushFragment(fragment);
    }

    @Override
    public void onResetPassword(String emailAddress)
    {
        getMainFragment().resetPassword(emailAddress, appSettings.getApiKey());
    }

    @Override
    public void onChangePassword(Bundle data)
    {
        getMainFragment().changePassword(data);
    }

    @Override
    public void onClearLogin()
    {
        session.clearLogin();
    }

    @Override
    public void onReLogin()
    {
        // The login is cleared first, so the arguments for the new LoginFragment come from the
        // cleared session.
        onClearLogin();

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(session.getLoginArguments());
        pushFragment(fragment);
    }

    @Override
    public void onLoginDataEntered(LoginData login)
    {
        session.setLoginData(login);

        // Credentials are stored only when the app reports a logged-in user; otherwise the login
        // data is only kept in the session.
        if (AppSettings.getInstance().isLoggedIn())
        {
            session.storeCredentials();
        }
    }

    @Override
    public void onLogin(LoginData login)
    {
        // Login data is recorded in the session first, then the AccountFragment performs the
        // login.
        onLoginDataEntered(login);
        getMainFragment().login(login);
    }

    @Override
    public void onActivationLogin(LoginData login)
    {
        onLoginDataEntered(login);
        getMainFragment().loginAfterActivation(login);
    }

    @Override
    public void onReplaceWithLogin()
    {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(session.getLoginArguments());
        showFragment(fragment);
    }

    @Override
    public void onResendActivation()
    {
        getMainFragment().resendActivation();
    }

    @Override
    public void onContinue()
    {
        // If a caller is waiting, the activity returns to it and finishes; otherwise social login
        // starts in the AccountFragment.
        if (DetailNavigator.returnToCaller(this))
        {
            finish();
        }
        else
        {
            getMainFragment().startSocialLogin();
        }
    }

    @Override
    public void onStartIntent(Intent data)
    {
        // A null intent is ignored, and the activity stays open.
        if (data != null)
        {
            data.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(data);
            finish();
        }
    }

    @Override
    public void onMessage(int resId)
    {
        showMessage(resId);
    }

    private AccountFragment getMainFragment()
    {
        return findDialog(AccountFragment.class);
    }

    /**
     * Values read from the FIRST_FRAGMENT extra; only LOGIN and REGISTER have their own cases.
     */
    enum StartScreen
    {
        INTRO, LOGIN, REGISTER
    }
}
