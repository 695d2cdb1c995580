/*
 * Runs the community account requests (login, login after activation, password reset, password
 * change, registration and resending the activation mail) and reports each outcome to the host
 * through CommunityActionListener. Each public action first checks its input and, if the input is
 * bad, only shows a message; otherwise it builds a fresh ApiCallback, stores it in callback and
 * starts a new ApiRequestTask with a progress message. Because the fragment is retained, task and
 * callback survive a configuration change: onAttach re-binds a pending task to the new activity,
 * and onDetach unbinds it. register only validates and stores the requests, so submitRegistration
 * expects register to have run first.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.EmailValidator;
import de.mirorix.api.ApiError;
import de.mirorix.api.callback.ApiCallback;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.CommunityLink;
import de.mirorix.images.LoginData;
import com.outdooractive.concurrent.tasks.Toaster;

import org.json.JSONObject;

public class AccountFragment extends Fragment {

  private CommunityActionListener listener;
  private Activity activity;
  private ApiClient helper;
  /**
   * The request currently in flight; each action replaces it, and onAttach drops it once it
   * reports finished.
   */
  private ApiRequestTask task;
  /**
   * Kept in a field so a retained task can be re-attached to the new activity with the same
   * callback after recreation.
   */
  private ApiCallback callback;
  /**
   * Built by register and sent by submitRegistration; it stays null until a register call passes
   * every check.
   */
  private JSONObject registrationRequest;
  /**
   * Login body for the last email used; resendActivation sends it, so it must be set by login,
   * loginAfterActivation or register first.
   */
  private JSONObject loginRequest;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this instance, and with it task and callback, across configuration changes; without it
    // a rotation would lose the running request.
    setRetainInstance(true);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // Fails at attach time with a readable message if the host does not implement the listener,
      // rather than failing later inside a callback.
      listener = (CommunityActionListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement ICommunityActionListener");
    }
    try {
      this.activity = (Activity) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " has to extend from Activity");
    }
    // A new client is bound to each new context, so nothing keeps using the previous activity.
    this.helper = new ApiClient(context);
    // A task still held from before recreation is re-bound to the new activity, client and stored
    // callback; once it is finished it is released.
    if (task != null) {
      task.attach(activity, helper, callback);
      if (task.isFinished()) {
        task = null;
      }
    }
  }
  @Override
  public void onDestroy() {
    // Cancels a pending request only on real destruction; a retained fragment is not destroyed by
    // a configuration change.
    if (task != null) {
      task.cancel();
    }
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    // Cleared before detaching the task, so no listener method runs after detach.
    listener = null;
    if (task != null) {
      // Unbinds the task from the departing activity so it keeps no reference to it.
      task.detach();
    }
    super.onDetach();
  }

  public void login(LoginData loginData) {
    // Missing credentials stop here with a message and no network call.
    if (!loginData.hasCredentials()) {
      if (listener != null) {
        listener.showMessage(R.string.Bitte_gib_eine_Emailadresse_und_ein_Passwort_an);
      }
    } else {
      loginRequest = RequestBuilder.buildLogin(loginData.getEmail());

      callback = new ApiCallback() {
        @Override
        public void onSuccess() {
          if (listener != null) {
            // A success response still counts as a failure unless AppSettings now reports the user
            // as logged in.
            if (AppSettings.getInstance().isLoggedIn()) {
              listener.onContinue();
            } else {
              // unknown login failure
              listener.showMessage(R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung);
            }
          }
        }

        @Override
        public void onError(ApiError error) {
          final CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.LOGIN, error);
          if (listener != null) {
            // A locked, not yet activated account goes to the registration-finished step instead
            // of an error message.
            if (errorData.getErrorCode() == CommunityError.ErrorCode.ACCESS_LOCKED) {
              listener.onRegistrationFinished();
            } else {
              listener.showMessage(errorData.getResId());
            }
          }
        }
      };
      task = new ApiRequestTask(activity, helper, callback);
      task.setMessage(R.string._Verarbeite_____);
      task.login(loginData.getEmail(), loginData.getPassword());
    }
  }

  /**
   * Same request as login, but it checks isValid instead of hasCredentials, and every failure
   * sends the user back to the login screen instead of showing a message.
   */
  public void loginAfterActivation(LoginData loginData) {
    if (!loginData.isValid()) {
      if (listener != null) {
        listener.onReplaceWithLogin();
      }
    } else {
      loginRequest = RequestBuilder.buildLogin(loginData.getEmail());

      callback = new ApiCallback() {
        @Override
        public void onSuccess() {
          if (listener != null) {
            if (!AppSettings.getInstance().isLoggedIn()) {
              // unknown login failure
              listener.onReplaceWithLogin();
            } else {
              listener.onContinue();
            }
          }
        }

        @Override
        public void onError(ApiError error) {
          CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.LOGIN, error);
          if (listener != null) {
            if (errorData.getErrorCode() == CommunityError.ErrorCode.ACCESS_LOCKED) {
              listener.onRegistrationFinished();
            } else {
              listener.onReplaceWithLogin();
            }
          }
        }
      };
      task = new ApiRequestTask(activity, helper, callback);
      task.setMessage(R.string.Anmeldung____);
      task.login(loginData.getEmail(), loginData.getPassword());
    }
  }

  public void startSocialLogin() {
    // Posted to the UI thread; the own-profile intent is built from the host activity and handed
    // to the listener to start.
    Toaster.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent intent = CommunityLink.ownProfileIntent(activity);
        if (listener != null) {
          listener.onStartIntent(intent);
        }
      }
    });
  }

  public void resetPassword(final String email, String server) {
    // email must not be null; an empty address and a badly formed one each get their own message.
    if (email.length() == 0) {
      if (listener != null) {
        listener.showMessage(R.string.Bitte_gib_eine_Emailadresse_an);
      }
    } else if (!EmailValidator.isValid(email)) {
      if (listener != null) {
        listener.showMessage(R.string.Die_Emailadresse_ist_falsch);
      }
    } else {
      callback = new ApiCallback() {
        @Override
        public void onSuccess() {
          if (listener != null) {
            // Stored login data is cleared before the confirmation is shown.
            listener.onClearLogin();
            listener.showMessage(R.string.Passwort_zurueckgesetzt);
          }
        }

        @Override
        public void onError(ApiError error) {
          CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.RESET_PASSWORD, error);
          if (listener != null) {
            listener.showMessage(errorData.getResId());
          }
        }
      };
      task = new ApiRequestTask(activity, helper, callback);
      task.setMessage(R.string._Verarbeite_____);
      task.resetPassword(email, server);
    }
  }

  public void changePassword(final Bundle params) {
    // hash has no default and may be null; the passwords default to empty strings.
    String hashCode = params.getString("hash");
    String password = params.getString("password", "");
    String passwordRepeated = params.getString("passwordRepeated", "");

    // Checks run in this order: empty, shorter than 8 characters, mismatch; for example
    // "abc"/"abd" fails on length and never reaches the comparison.
    if (password.length() == 0 || passwordRepeated.length() == 0) {
      if (listener != null) {
        listener.showMessage(R.string.Bitte_gib_die_noch_fehlenden_Daten_an_);
      }
    } else if (password.length() < 8) {
      if (listener != null) {
        listener.showMessage(R.string.Das_Passwort_sollte_mindestens_8_Zeichen_lang_sein_);
      }
    } else if (!password.equals(passwordRepeated)) {
      if (listener != null) {
        listener.showMessage(R.string.Die_beiden_Passwoerter_stimmen_nicht_ueberein_);
      }
    } else {
      callback = new ApiCallback() {
        @Override
        public void onSuccess() {
          if (listener != null) {
            listener.onReLogin();
            listener.showMessage(R.string.Das_neue_Passwort_wurde_erfolgreich_gesetzt_);
          }
        }

        @Override
        public void onError(ApiError error) {
          CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.CHANGE_PASSWORD, error);
          if (listener != null) {
            listener.showMessage(errorData.getResId());
          }
        }
      };
      task = new ApiRequestTask(activity, helper, callback);
      task.setMessage(R.string._Verarbeite_____);
      // The whole bundle is sent along with the hash.
      task.changePassword(hashCode, params);
    }
  }

  public void register(Bundle params, String type, String id) {
    String firstName = params.getString("firstname", "");
    String lastName = params.getString("lastname", "");
    String email = params.getString("email");
    String password = params.getString("password", "");
    // No default here: a missing repeated password makes equals return false and shows the
    // mismatch message.
    String passwordRepeated = params.getString("passwordRepeated");
    // Defaults to false when the key is absent.
    boolean subscribe = params.getBoolean("subscribe");

    if (firstName.length() == 0 || lastName.length() == 0) {
      if (listener != null) {
        listener.showMessage(R.string.Bitte_gib_einen_Vor_und_Nachnamen_an_);
      }
    } else if (!EmailValidator.isValid(email) || password.length() == 0) {
      if (listener != null) {
        listener.showMessage(R.string.Bitte_gib_eine_EMailadresse_und_ein_Passwort_für_dein_outdooractive_com_Konto_an_);
      }
    } else if (password.length() < 8) {
      if (listener != null) {
        listener.showMessage(R.string.Das_Passwort_sollte_mindestens_8_Zeichen_lang_sein_);
      }
    } else if (!password.equals(passwordRepeated)) {
      if (listener != null) {
        listener.showMessage(R.string.Die_beiden_Passwoerter_stimmen_nicht_ueberein_);
      }
    } else {
      // No request is sent here; both requests are stored and the listener is asked to show the
      // general terms, and submitRegistration sends registrationRequest later.
      loginRequest = RequestBuilder.buildLogin(email);
      registrationRequest = RequestBuilder.buildRegistration(
          firstName,
          lastName,
          email,
          password,
          subscribe,
          type,
          id);

      if (listener != null) {
        listener.onShowGeneralTerms();
      }
    }
  }

  public void submitRegistration() {
    callback = new ApiCallback() {
      @Override
      public void onSuccess() {
        if (listener != null) {
          listener.onRegistrationFinished();
        }
      }

      @Override
      public void onError(ApiError error) {
        CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.REGISTER, error);
        if (listener != null) {
          // An already registered email opens the login screen and still shows the message.
          if (errorData.getErrorCode() == CommunityError.ErrorCode.ALREADY_REGISTERED) {
            listener.onShowLogin();
          }
          listener.showMessage(errorData.getResId());
        }
      }
    };
    task = new ApiRequestTask(activity, helper, callback);
    task.setMessage(R.string._Verarbeite_____);
    task.register(registrationRequest);
  }

  public void resendActivation() {
    callback = new ApiCallback() {
      @Override
      public void onSuccess() {
        if (listener != null) {
          listener.showMessage(R.string.Die_Email_zur_Aktivierung_wurde_versendet_);
        }
      }

      @Override
      public void onError(ApiError error) {
        CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.ACTIVATION, error);
        if (listener != null) {
          listener.showMessage(errorData.getResId());
        }
      }
    };
    task = new ApiRequestTask(activity, helper, callback);
    task.setMessage(R.string._Verarbeite_____);
    // Sends the stored loginRequest, which is null if no login or register call has built it.
    task.activate(loginRequest);
  }
}
