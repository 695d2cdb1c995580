/*
 * Maps the outcome of a community API action to the string resource the user sees. resultFor uses
 * forAction to build a fresh ActionMessages for the ActionType. That instance holds a success
 * string id, a failure string id and the server error codes the action knows. resultForError then
 * turns the ApiError into a CommunityError. No state is shared between calls; each call builds its
 * own instance and discards it.
 */
package de.mirorix.community;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;

public final class ActionMessages
{
	/**
	 * String resource id given to CommunityError in the fallback case, when no specific error code
	 * matches.
	 */
	private int successMessage;
	/**
	 * String resource id for this action's generic failure text, used in the same fallback as
	 * successMessage.
	 */
	private int failureMessage;
	/**
	 * Server error codes this action recognises by message text. resultForError compares them with
	 * custom API errors. The array is empty for actions with no specific codes.
	 */
	private CommunityError.ErrorCode[] errorCodes;

	/**
	 * Used by actions with no specific error codes. The empty array makes the match loop in
	 * resultForError run zero times, so every error falls back to the generic messages.
	 */
	private ActionMessages(int successMessage, int failureMessage)
	{
		this(successMessage, failureMessage, new CommunityError.ErrorCode[]{});
	}

	private ActionMessages(int successMessage, int failureMessage, CommunityError.ErrorCode[] errorCodes)
	{
		this.successMessage = successMessage;
		this.failureMessage = failureMessage;
		this.errorCodes = errorCodes;
	}

	/**
	 * Entry point for the fragments' onError callbacks. A null actionType would throw in the
	 * switch in forAction, since Java switches on an enum reference.
	 */
	public static CommunityError resultFor(ActionType actionType, ApiError error)
	{
		ActionMessages messages = forAction(actionType);
		return messages.resultForError(error);
	}

	private CommunityError resultForError(ApiError error)
	{
		CommunityError result = null;
		// Only errors of type CUSTOM are compared with the known codes, by exact message equality.
		// Every other type goes straight to the generic result.
		if (error.getType() == ApiError.ApiErrorType.CUSTOM)
		{
			// The loop does not break. If several codes carry the same message, the last one in
			// the array wins.
			for (CommunityError.ErrorCode errorCode : errorCodes)
				if (errorCode.getMessage().equals(error.getMessage()))
					result = new CommunityError(errorCode);
		}
		// Fallback example: a CHANGE_PASSWORD error of type CUSTOM whose message differs from that
		// of WRONG_PASSWORD ends here. It gets a CommunityError built from the error type and this
		// action's two string ids.
		return result != null ? result : new CommunityError(error.getType(), successMessage, failureMessage);
	}

	/**
	 * Each call builds a new instance; nothing is cached between calls.
	 */
	private static ActionMessages forAction(ActionType actionType)
	{
		switch (actionType)
		{
			case LOGIN:
				return createLoginMessages();
			case RESET_PASSWORD:
				return createResetPasswordMessages();
			case REGISTER:
				return createRegisterMessages();
			case ACTIVATION:
				return createActivationMessages();
			case CHANGE_PASSWORD:
				return createChangePasswordMessages();
			case UPDATE_PROFILE:
				return createUpdateProfileMessages();
			case NEW_CONDITION:
				return createNewConditionMessages();
			case DELETE_CONDITION:
				return createDeleteConditionMessages();
			case NEW_COMMENT:
				return createNewCommentMessages();
			case DELETE_TOUR:
				return createDeleteTourMessages();
		}
		// Every current ActionType constant has a case above, so this load-data set is reached
		// only for a constant without a case.
		return createLoadDataMessages();
	}

	/**
	 * Loading data has no constant here; its messages are only the fallback at the end of
	 * forAction.
	 */
	public enum ActionType
	{
		LOGIN,
		RESET_PASSWORD,
		REGISTER,
		ACTIVATION,
		CHANGE_PASSWORD,
		UPDATE_PROFILE,
		NEW_CONDITION,
		DELETE_CONDITION,
		NEW_COMMENT,
		DELETE_TOUR
	}

	/**
	 * Login recognises four server error codes. Any other failure shows the generic
	 * technical-problem text.
	 */
	private static ActionMessages createLoginMessages()
	{
		return new ActionMessages(R.string.Erfolgreich_eingeloggt,
				R.string.Es_gab_ein_technisches_Problem_bei_der_Anmeldung,
				new CommunityError.ErrorCode[] {
						CommunityError.ErrorCode.LOGIN_WRONG_EMAIL,
						CommunityError.ErrorCode.WRONG_PASSWORD,
						CommunityError.ErrorCode.BAD_SECRET,
						CommunityError.ErrorCode.ACCESS_LOCKED
				});
	}

	private static ActionMessages createResetPasswordMessages()
	{
		return new ActionMessages(R.string.Passwort_zurueckgesetzt,
				R.string.Das_Passwort_konnte_nicht_zurueckgesetzt_werden,
				new CommunityError.ErrorCode[] {
						CommunityError.ErrorCode.RESET_WRONG_EMAIL_MISSPELLED,
						CommunityError.ErrorCode.RESET_WRONG_EMAIL,
						CommunityError.ErrorCode.RESET_INVALID_HASH_KEY
				});
	}

	private static ActionMessages createRegisterMessages()
	{
		return new ActionMessages(R.string.Erfolgreich_registriert,
				R.string.Registrierung_fehlgeschlagen_,
				new CommunityError.ErrorCode[] {
						CommunityError.ErrorCode.WRONG_EMAIL,
						CommunityError.ErrorCode.ALREADY_REGISTERED
				});
	}

	/**
	 * Activation, like the later actions, uses the two-argument constructor and so has no specific
	 * codes.
	 */
	private static ActionMessages createActivationMessages()
	{
		return new ActionMessages(R.string.Die_Email_zur_Aktivierung_wurde_versendet_,
				R.string.Die_Aktivierung_konnte_nicht_durchgefuehrt_werden);
	}

	/**
	 * Only a wrong old password gets its own message; every other error falls back to the generic
	 * pair.
	 */
	private static ActionMessages createChangePasswordMessages()
	{
		return new ActionMessages(R.string.Das_neue_Passwort_wurde_erfolgreich_gesetzt_,
				R.string.Das_neue_Passwort_konnte_nicht_uebernommen_werden_,
				new CommunityError.ErrorCode[] {
						CommunityError.ErrorCode.WRONG_PASSWORD
				});
	}

	private static ActionMessages createUpdateProfileMessages()
	{
		return new ActionMessages(R.string.Einstellungen_erfolgreich_geändert,
				R.string.Die_Einstellung_konnte_nicht_aktualisiert_werden_);
	}

	private static ActionMessages createNewConditionMessages()
	{
		return new ActionMessages(R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_gesendet_,
				R.string.Beim_Senden_der_aktuellen_Bedingung_trat_ein_Fehler_auf_);
	}

	private static ActionMessages createDeleteConditionMessages()
	{
		return new ActionMessages(R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_geloescht_,
				R.string.Die_aktuelle_Bedingung_konnte_nicht_geloescht_werden_);
	}

	private static ActionMessages createNewCommentMessages()
	{
		return new ActionMessages(R.string.Die_Daten_wurden_erfolgreich_gesendet_,
				R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_);
	}

	private static ActionMessages createDeleteTourMessages()
	{
		return new ActionMessages(R.string.Die_Tour_wurde_erfolgreich_geloescht_,
				R.string.Die_Tour_konnte_nicht_geloescht_werden_);
	}

	private static ActionMessages createLoadDataMessages()
	{
		return new ActionMessages(R.string.Die_Daten_wurden_erfolgreich_geladen_,
				R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
	}
}
