/*
 * Static helpers that move a geo game between its screens: opening a game, continuing after
 * answers, showing finish and lottery dialogs and launching the mail screen. Each step reads the
 * per-game GameSession from AppSettings by game id. It then either starts DetailsTabActivity with
 * extras such as "ooi", "game_id", "start_game" or "show_finished_dialog", or shows a dialog whose
 * callback continues the flow. Location permission is requested or checked before a game is
 * started or resumed, and starting needs connectivity; offline, GeoGamingService is stopped
 * instead. The mail screen is opened for a result, and onEmailSent records the sent mail in the
 * session.
 */
package de.mirorix.tools;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.GameSession;
import de.mirorix.application.PermissionRequester.OnChecksReady;
import de.mirorix.application.PermissionRequester.OnPermissionsComplete;
import de.mirorix.application.PermissionRequester.PermissionChecks;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.framework.Connectivity;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.views.DialogFactory;

import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.concurrent.tasks.Toaster;

import java.util.Locale;

public class GameNavigator {

	/**
	 * Opens the given game.
	 *
	 * @param activity The calling activity.
	 * @param game The game that will be opened.
	 */
	public static void openGame(final BaseActivity activity, final GeoGame game) {
		// A null game is ignored with no feedback.
		if (game == null) {
			return;
		}

		final GameSession session = AppSettings.getSession(game.getId());
		// Only a started session with a network connection goes through the permission request and
		// session routing; otherwise the game service is stopped and the plain details screen of
		// the game's related object opens.
		if (session.isStarted() && Connectivity.isConnected(activity)) {
			checkLocationAndOpen(activity, game.getId());
		} else {
			activity.stopService(new Intent(activity, GeoGamingService.class));

			TourOrPoi geoObj = game.getRelatedOoi();
			Intent intent = new Intent(activity, DetailsTabActivity.class);

			ActivityHelper.putHeaderText(intent, game.getTitle());
			intent.putExtra("ooi", geoObj);
			intent.putExtra("game_id", game.getId());
			// save_offline carries the inverse of the session's finished flag.
			intent.putExtra("save_offline", !AppSettings.getSession(game.getId()).isFinished());

			activity.startActivity(intent);
		}
	}


	/**
	 * Requests location permission, then routes by session state. A finished game goes to the
	 * lottery mail screen when a geogame email is configured, or skips the email action and starts
	 * again. A reached station reopens that station, and anything else starts the game.
	 */
	public static void checkLocationAndOpen(final BaseActivity activity, final String gameId) {

		activity.withPermissions(PermissionGroup.LOCATION, new OnPermissionsComplete() {
			@Override
			public void onPermissionsComplete() {
				final GameSession session = AppSettings.getSession(gameId);

				if (session.isFinished()) {
					if (AppConfig2.hasGeogameEmail()) {
						openSendMail(activity, gameId);
					} else {
						// skipping email action
						session.skipEmailAction();
						startGame(activity, gameId);
					}
				} else if (session.isStationReached()) {
					openCurrentStation(activity, gameId);
				} else {
					startGame(activity, gameId);
				}
			}
		});
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing DetailsTabActivity in the task forward and closes
	 * the activities above it, instead of stacking another copy.
	 */
	public static void openCurrentStation(final Activity activity, final String gameId) {
		Intent intent = new Intent(activity, DetailsTabActivity.class);
		intent.putExtra("ooi", AppSettings.getSession(gameId).getCurrentStation());
		intent.putExtra("game_id", gameId);

		// remove previous activities
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}



	/**
	 * Hints are cleared in both branches. A given answer is stored as the session solution and
	 * leads to the end-of-game dialog. Otherwise the game continues through startGame after the
	 * location check, whose checks object is not consulted, so startGame runs whatever the
	 * outcome.
	 */
	public static void submitAnswer(final BaseActivity activity, final String gameId, final boolean answered, String userAnswer) {

		AppSettings.getSession(gameId).clearHintAvailability();
		if (answered) {
			// Question answered
			AppSettings.getSession(gameId).setSolution(userAnswer);
			showGameFinished(activity, gameId);

		} else {
			activity.checkPermissions(PermissionGroup.LOCATION, new OnChecksReady() {
				@Override
				public void onChecksReady(PermissionChecks checks) {
					startGame(activity, gameId);
				}
			});
		}
	}

	/**
	 * Informs the user of a wrong answer.
	 *
	 * @param activity The calling activity.
	 */
	public static void showWrongAnswer(final BaseActivity activity) {
		// Both sentences are joined by a newline into one message.
		String wrongAnswerMessage = activity.getString(R.string.Leider_ist_die_Antwort_falsch_);
		wrongAnswerMessage += "\n";
		wrongAnswerMessage += activity.getString(R.string.Bitte_nochmal_versuchen_);

		activity.showMessage(wrongAnswerMessage);
	}

	/**
	 * Shows the correct answer and continues the game once the dialog is confirmed.
	 */
	public static void showCorrectAnswer(final BaseActivity activity, final String gameId, final String teaserText, final String solutionText) {

		AppSettings.getSession(gameId).clearHintAvailability();

		// The message has up to three parts: the teaser plus a blank line, the labelled solution
		// so far plus a blank line, and always the unlock notice; null or empty texts are left
		// out. With only solution "X", it reads label, ": X", a blank line, then the notice.
		String showHint = "";
		if (teaserText != null && teaserText.length() > 0) {
			showHint += teaserText + "\n\n";
		}

		if (solutionText != null && solutionText.length() > 0) {
			showHint += activity.getString(R.string.Die_Loesung_bis_hierher);
			showHint += ": " + solutionText + "\n\n";
		}
		showHint += activity.getString(R.string.Die_naechste_Station_wurde_freigeschaltet_);

		ListDialogBuilder builder = ListDialogBuilder.create().title(R.string.Richtig_).message(showHint)
			.positiveButton(R.string.ok).cancelable(true);

		// The callback ignores which result it received, so every result it gets continues the
		// game after the location check.
		ListCallback callback = new ListCallback() {
			@Override
			public boolean onResult(int dialog, ResultType which, Intent data) {
				activity.checkPermissions(PermissionGroup.LOCATION, new OnChecksReady() {
					@Override
					public void onChecksReady(PermissionChecks checks) {
						startGame(activity, gameId);
					}
				});
				return true;
			}
		};
		activity.showDialogWithCallback(builder, DialogFactory.wrap(callback));
	}

	/**
	 * Shows the full solution and then the finished game.
	 */
	public static void showFullSolution(final BaseActivity activity, final String gameId, final String teaserText, final String solutionText) {

		// Unlike showCorrectAnswer, the revealed solution is stored in the session before the
		// dialog is shown.
		AppSettings.getSession(gameId).clearHintAvailability();
		AppSettings.getSession(gameId).setSolution(solutionText);


		String showHint = "";
		if (teaserText != null && teaserText.length() > 0) {
			showHint += teaserText;
		}

		if (solutionText != null && solutionText.length() > 0) {
			// The blank-line separator appears only when both teaser and solution are present; a
			// lone solution reads label, ": ", solution with nothing before it.
			if (!showHint.equals("")) {
				showHint += "\n\n";
			}
			showHint += activity.getString(R.string.Die_vollstaendige_Loesung_lautet);
			showHint += ": " + solutionText;
		}

		ListDialogBuilder builder = ListDialogBuilder.create().title(R.string.Richtig_).message(showHint)
			.positiveButton(R.string.ok);
		ListCallback callback = new ListCallback() {
			@Override
			public boolean onResult(int dialog, ResultType which, Intent data) {
				// Any result opens the finished view of DetailsTabActivity through
				// showFinishedDialog.
				showFinishedDialog(activity, gameId);
				return true;
			}
		};
		activity.showDialogWithCallback(builder, DialogFactory.wrap(callback));

	}

	/**
	 * Shows the end-of-game dialog again until the session records a sent email; a null id does
	 * nothing.
	 */
	public static void showFinishedIfNeeded(BaseActivity activity, String gameId) {
		if (gameId == null) {
			return;
		}
		final GameSession session = AppSettings.getSession(gameId);
		if (!session.isEmailSent()) {
			showGameFinished(activity, gameId);
		}
	}

	/**
	 * With a configured geogame email, the dialog offers the lottery and only the positive button
	 * opens the mail screen, while the negative button just closes it. Without one, a thank-you
	 * message is shown with no callback.
	 */
	private static void showGameFinished(final BaseActivity activity, final String gameId) {
		// game is finished
		if (AppConfig2.hasGeogameEmail()) {
			// show success screen to inform user about participation in geogame lottery
			String message = String.format(Locale.GERMAN, "%s\n%s",
				activity.getString(R.string.Das_Quiz_ist_beendet_),
				activity.getString(R.string.Am_Gewinnspiel_teilnehmen_)
			);

			final ListDialogBuilder builder = ListDialogBuilder.create().title(R.string.Geschafft_).message(message)
				.positiveButton(R.string.Zum_Gewinnspiel)
				.negativeButton(R.string.Spaeter);

			final ListCallback callback = new ListCallback() {
				@Override
				public boolean onResult(int dialog, ResultType which, Intent data) {
					if (which == ResultType.POSITIVE) {
						openSendMail(activity, gameId);
					}
					return true;
				}
			};

			activity.showDialogWithCallback(builder, DialogFactory.wrap(callback));
		} else {
			// no lottery, simply show end of game message to user
			String message = String.format(Locale.GERMAN, "%s\n%s",
				activity.getString(R.string.Das_Quiz_ist_beendet_),
				activity.getString(R.string.Danke_fuer_die_Teilnahme));

			final ListDialogBuilder builder = ListDialogBuilder.create().title(R.string.Geschafft_).message(message)
				.positiveButton(R.string.Fortfahren);

			activity.showDialogWithCallback(builder, null);
		}
	}

	/**
	 * The sent mail is recorded only when an id is given; the confirmation toast is shown either
	 * way.
	 */
	public static void onEmailSent(Activity activity, String gameId) {
		if (gameId != null) {
			AppSettings.getSession(gameId).markEmailSent();
		}
		Toaster.show(activity, R.string.Die_Email_wurde_versendet_);
	}

	/**
	 * When connected and the game is found in OfflineDataManager, opens its related tour with
	 * start_game set; an unknown id does nothing. Without connectivity the game service is stopped
	 * and no screen opens.
	 */
	private static void startGame(final BaseActivity activity, String gameId) {
		if (Connectivity.isConnected(activity)) {
			GeoGame geoGame = OfflineDataManager.getInstance(activity).getGeoGame(gameId);
			if (geoGame != null) {
				Intent intent = new Intent(activity, DetailsTabActivity.class);
				intent.putExtra("ooi", geoGame.getRelatedTour());
				intent.putExtra("game_id", gameId);
				intent.putExtra("start_game", true);
				// remove previous activities
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		} else {
			activity.stopService(new Intent(activity, GeoGamingService.class));
		}
	}

	/**
	 * Follows the same route as startGame but sets show_finished_dialog instead of start_game, and
	 * does not check connectivity.
	 */
	private static void showFinishedDialog(final Activity activity, String gameId) {
		GeoGame geoGame = OfflineDataManager.getInstance(activity).getGeoGame(gameId);
		if (geoGame != null) {
			final Intent intent = new Intent(activity, DetailsTabActivity.class);
			intent.putExtra("ooi", geoGame.getRelatedTour());
			intent.putExtra("game_id", gameId);
			intent.putExtra("show_finished_dialog", true);
			// remove previous activities
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
	}

	private static void openSendMail(Activity activity, String gameId) {
		String assetPath = AppConfig2.getGeogameMailTemplate();

		// Nothing happens when no mail template asset is configured.
		if (assetPath != null) {
			DebugLog.logDebug(GameNavigator.class, "opening success screen for geo game");

			Intent intent = new Intent(activity, SendMailActivity.class);
			ActivityHelper.putHeaderResId(intent, R.string.Gewinnspiel);
			intent.putExtra("assetPath", assetPath);
			// The recipient is passed as a string resource id, not as the resolved address, so the
			// receiving activity has to resolve it.
			intent.putExtra("recipient", R.string.geogame_email_address);
			intent.putExtra("subject", AppConfig2.getGeogameSubject(gameId));
			intent.putExtra("text_template", EmailTemplates.forGame(gameId));
			// Request code 5320 lets the calling activity recognise this mail screen's result in
			// onActivityResult.
			activity.startActivityForResult(intent, 5320);
		}
	}
}
