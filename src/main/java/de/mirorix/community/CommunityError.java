/*
 * Pairs an error state with the string resource to show for it. It is built either from an
 * ErrorCode, taking that code's resource id, or from an ApiErrorType, in which case the code is
 * NONE and the resource id is chosen by the error type.
 */
package de.mirorix.community;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;

public class CommunityError {

  /**
   * Each constant pairs a server message text with the resource shown for it; NONE has an empty
   * text and resource id 0.
   */
  public enum ErrorCode {
    NONE("", 0),
    RESET_WRONG_EMAIL_MISSPELLED("username unkown", R.string.Die_Emailadresse_ist_falsch),
    RESET_WRONG_EMAIL("username unknown", R.string.Die_Emailadresse_ist_falsch),
    RESET_INVALID_HASH_KEY("hashkey invalid", R.string.Das_Passwort_konnte_nicht_zurueckgesetzt_werden),
    LOGIN_WRONG_EMAIL("sth went wrong", R.string.Die_Emailadresse_ist_falsch),
    BAD_SECRET("bad secret", R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung),
    ACCESS_LOCKED("user not active - accept tos", R.string.Account_nicht_aktiviert),
    ALREADY_REGISTERED("email in use", R.string.Diese_EMail_ist_bereits_in_der_outdooractive_Community_registriert_),
    WRONG_EMAIL("wrong email", R.string.Die_Emailadresse_ist_falsch),
    WRONG_PASSWORD("wrong password", R.string.Das_Passwort_ist_falsch);

    private String message;
    private int resId;

    ErrorCode(String message, int resId) {
      this.message = message;
      this.resId = resId;
    }

    public String getMessage() {
      return message;
    }

    public int getResId() {
      return resId;
    }
  }

  private int resId;

  private ErrorCode errorCode;

  public CommunityError(ErrorCode errorCode) {
    this.errorCode = errorCode;
    this.resId = errorCode.getResId();
  }
  public int getResId() {
    return resId;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * For an error built from an ApiErrorType this returns NONE's empty text.
   */
  public String getMessage() {
    return getErrorCode().getMessage();
  }

  /**
   * For example, NO_NETWORK always yields the could-not-be-performed text, SUCCESS yields
   * msgResId, and any type not listed yields defResId.
   */
  public CommunityError(ApiError.ApiErrorType errorType, int msgResId, int defResId) {
    errorCode = ErrorCode.NONE;
    switch (errorType) {
      case SUCCESS:
        resId = msgResId;
        break;
      case NO_NETWORK:
        resId = R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_;
        break;
      case INVALID_HTTP:
        resId = R.string.Es_gab_ein_technisches_Problem;
        break;
      case EMPTY_RESULT:
      case NO_VALID_RESULT:
      case INTERNAL_ERROR:
        resId = R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_;
        break;
      default:
        resId = defResId;
        break;
    }
  }
}
