package de.mirorix.tools;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.views.DialogFactory;

import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;

/**
 * Holds the connection to a running GeoGamingService.
 */
public class GameServiceConnection implements ServiceConnection {

	/**
	 * Receives tab selection and dialog calls and performs the unbind.
	 */
	private final DetailsTabActivity activity;
	private final String gameId;
	private final boolean startGame;
	private final GameStateListener listener;
	private GeoGamingService gameService;
	/**
	 * True only after onServiceConnected; guards unbindGame against unbinding twice.
	 */
	private boolean bound;

	public GameServiceConnection(DetailsTabActivity activity, String gameId, boolean startGame, GameStateListener listener) {
		this.activity = activity;
		this.gameId = gameId;
		this.startGame = startGame;
		this.listener = listener;
		this.bound = false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		GeoGamingService.LocalBinder binder = (GeoGamingService.LocalBinder) service;
		gameService = binder.getService();
		if (startGame) {
			// The service runs one game at a time; its game id tells whether this game is new, a
			// different one, or already running.
			if (gameService.getGameId() == null) { // no other game running -> start current game
				activity.getIntent().putExtra("startTabKey", "map"); // select the map tab
				activity.selectInitialTab();
				gameService.addListener(listener); // register listener
				gameService.loadGame(gameId);
			} else if (!gameService.getGameId().equals(gameId)) { // another game currently running -> issue warning
				activity.showDialogWithCallback(ListDialogBuilder.create()
					.messageRes(R.string.Anderes_Quiz_aktiv)
					.negativeButton(R.string.Abbrechen)
					.positiveButton(R.string.yes)
					, DialogFactory.wrap(new ListCallback() {
						@Override
						public boolean onResult(int dialog, ResultType which, Intent data) {
							if (which == ResultType.POSITIVE) {
								// The running game is reset before this one is loaded, only after
								// the user confirms.
								gameService.resetGame();
								activity.getIntent().putExtra("startTabKey", "map"); // select the map tab
								activity.selectInitialTab();
								gameService.addListener(listener); // register listener
								gameService.loadGame(gameId);
							} else {
								// Removing start_game keeps the declined start from being retried
								// from the same intent.
								activity.getIntent().removeExtra("start_game");
							}
							// Unlike the other dialog callbacks here, this one returns false.
							return false;
						}
					}));
			} else { // current game already running
				activity.getIntent().putExtra("startTabKey", "map"); // select the map tab
				activity.selectInitialTab();
				gameService.addListener(listener); // register listener
				gameService.advanceToNextStation();
			}
		} else {
			// not starting a game -> only listen if this game is the running one
			if (gameService.getGameId() != null && gameService.getGameId().equals(gameId))
				gameService.addListener(listener); // register listener
		}
		bound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Assumes onServiceConnected set gameService before the disconnect.
		gameService.removeListener(listener); // remove listener
		gameService = null;
		bound = false;
	}

	public void unbindGame() {
		if (bound) {
			// The listener is removed before unbinding so the service stops calling into this
			// activity.
			gameService.removeListener(listener); // remove listener
			activity.unbindService(this);
			bound = false;
		}
	}
}
