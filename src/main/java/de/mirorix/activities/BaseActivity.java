package de.mirorix.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.outdooractive.framework.dialogs.BaseDialogFragment;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.dialogs.ProgressDialogFragment;
import com.outdooractive.framework.views.DialogStyle;

import de.mirorix.actions.DebugLog;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester;
import de.mirorix.format.AppServices;
import de.mirorix.framework.DialogListeners;
import de.mirorix.views.DialogFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for activities that include some common properties such as dialogues.
 * 
 */
public abstract class BaseActivity extends AppCompatActivity implements ListDialogBuilder.DialogCallback {
	/**
	 * Set to true only between onResume and onPause. The posted dialog runnables check it, so no
	 * fragment transaction is committed while the activity is paused.
	 */
	private boolean resumed;
	private boolean destroyed;
	private PermissionRequester permissionRequester;

	@Override
	public DialogStyle.Theme getDialogTheme() {
		return DialogFactory.createTheme();
	}

	/**
	 * The request code is the value the dialog helpers below pass to show(). BUTTON_POSITIVE marks
	 * a plain message and needs no action. BUTTON_NEGATIVE marks a close question, where a
	 * POSITIVE answer finishes the activity. Any other code returns false so the caller can handle
	 * it.
	 */
	@Override
	public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent result) {
		boolean handled = true;
		switch (requestCode) {
		case DialogInterface.BUTTON_POSITIVE:
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			if (resultType == DialogUtils.ResultType.POSITIVE) {
				finish();
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	/**
	 * Convenience method to show a simple message.
	 * 
	 * @param message - String resource id of the message to show.
	 */
	public void showMessage(int message) {
		showInfoDialog(0, message);
	}

	public void showTextMessage(final String message) {
		ListDialogBuilder.builder().setMessage(message).setPositiveButton(R.string.ok)
				.show(DialogInterface.BUTTON_POSITIVE, DialogListeners.forActivity(this));
	}

	/**
	 * Convenience method to show a simple message with title.
	 * 
	 * @param title - String resource id of the messages title.
	 * @param message - String resource id of the message to show.
	 */
	public void showInfoDialog(final int title, final int message) {
		ListDialogBuilder.builder().setTitle(title).setMessage(message).setPositiveButton(R.string.ok)
				.show(DialogInterface.BUTTON_POSITIVE, DialogListeners.forActivity(this));
	}

	/**
	 * False as soon as onDestroy has started or finish() has been called.
	 */
	public boolean isActive() {
		return !destroyed && !isFinishing();
	}

	public boolean isResumed2() {
		return resumed;
	}

	/**
	 * On each ACTION_DOWN, a focused text field that lies outside the touch point loses focus and
	 * the keyboard is hidden. The event is always passed on to super, so the touch still reaches
	 * its target.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			for (View v : getFocusedViews()) {
				Rect outRect = new Rect();
				// The global visible rect is in screen coordinates, which is why it is compared
				// with getRawX and getRawY rather than getX and getY.
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					v.clearFocus();
					hideKeyboard();
					// Only the first focused view outside the touch is handled.
					break;
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		DebugLog.logDebug(getClass(), "onRequestPermissionsResult");
		// When the requester consumed the result it is dropped, so the next check builds a new one
		// without the callbacks set for this request. Codes it does not handle go to super.
		if (!getPermissionRequester().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			permissionRequester = null;
		}
	}

	/**
	 * @see PermissionRequester#requestPermissions(PermissionRequester.PermissionGroup)
	 */
	public void checkPermissions(PermissionRequester.PermissionGroup group, final PermissionRequester.OnPermissionsComplete onPermissionsComplete) {
		// The callback is set on the shared requester before requesting. Until a result is
		// handled, the same requester and its callbacks are reused.
		getPermissionRequester().withFinishCallback(onPermissionsComplete).requestPermissions(group);
	}

	/**
	 * @see PermissionRequester#requestPermissions(PermissionRequester.PermissionGroup)
	 */
	public void checkPermissions(PermissionRequester.PermissionGroup group, final PermissionRequester.OnChecksReady onChecksReady) {
		getPermissionRequester().withCheckCallback(onChecksReady).requestPermissions(group);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	/**
	 * Cleared before super.onPause so that isResumed2 is already false while the pause is in
	 * progress.
	 */
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so that isActive reports false during teardown.
		destroyed = true;
		super.onDestroy();
	}

	public AppServices getTracker() {
		return AppServices.getInstance(this);
	}

	/** The app's services (formatters, address texts, ...). */
	public AppServices getServices() {
		return AppServices.getInstance(this);
	}

	public AppServices getFormatters() {
		return getServices();
	}

	public AppServices.AddressFormatter getAddressFormatter() {
		return getServices().getAddressFormatter();
	}

	public boolean isInForeground() {
		return isResumed2();
	}

	public boolean isForeground() {
		return isResumed2();
	}

	public void showMessage(String message) {
		showTextMessage(message);
	}

	/** Shows a message with a title (0 for none) and one button. */
	public void showMessage(int title, int message, int button) {
		showDialog(title, message, button);
	}

	protected void showDialog(int which, int title, int text, int yes, int no, boolean cancelable) {
		showCustomDialog(which, title, text, yes, no, cancelable);
	}

	public void requestPermissionGroup(PermissionRequester.PermissionGroup group, PermissionRequester.OnChecksReady onChecksReady) {
		checkPermissions(group, onChecksReady);
	}

	/** Shows the message itself: subclasses' showMessage overrides hand their messages here. */
	public void displayMessage(int message) {
		showInfoDialog(0, message);
	}

	/** Asks whether to leave; a positive answer finishes the activity (see onDialogResult). */
	protected void showCloseConfirmation(int title, int text) {
		showCustomDialog(DialogInterface.BUTTON_NEGATIVE, title, text, R.string.yes, R.string.no, true);
	}

	protected void showConfirmDialog(int which, int title, int text, int yes, int no, boolean cancelable) {
		showCustomDialog(which, title, text, yes, no, cancelable);
	}

	/** The fragment of that class, looked up by its class name as tag; null if there is none. */
	public <T extends Fragment> T findFragment(Class<T> fragmentClass) {
		return findDialog(fragmentClass);
	}

	// The permission helpers below all ask for the group's permissions and run the callback once
	// they are granted (OnPermissionsComplete) or once the checks are done (OnChecksReady).

	public void requestPermission(PermissionRequester.PermissionGroup group, PermissionRequester.OnPermissionsComplete onComplete) {
		checkPermissions(group, onComplete);
	}

	public void requestPermission(PermissionRequester.PermissionGroup group, PermissionRequester.OnChecksReady onChecksReady) {
		checkPermissions(group, onChecksReady);
	}

	public void requestPermissions(PermissionRequester.PermissionGroup group, PermissionRequester.OnPermissionsComplete onComplete) {
		checkPermissions(group, onComplete);
	}

	public void requestPermissionGroup(PermissionRequester.PermissionGroup group, PermissionRequester.OnPermissionsComplete onComplete) {
		checkPermissions(group, onComplete);
	}

	public void runWithPermission(PermissionRequester.PermissionGroup group, PermissionRequester.OnPermissionsComplete onComplete) {
		checkPermissions(group, onComplete);
	}

	public void runWithPermissions(PermissionRequester.PermissionGroup group, PermissionRequester.OnPermissionsComplete onComplete) {
		checkPermissions(group, onComplete);
	}

	public void withPermissions(PermissionRequester.PermissionGroup group, PermissionRequester.OnPermissionsComplete onComplete) {
		checkPermissions(group, onComplete);
	}

	public void request(PermissionRequester.PermissionGroup group, PermissionRequester.OnChecksReady onChecksReady) {
		checkPermissions(group, onChecksReady);
	}

	public void checkPermissionsThen(PermissionRequester.PermissionGroup group, PermissionRequester.OnChecksReady onChecksReady) {
		checkPermissions(group, onChecksReady);
	}

	/**
	 * Checks if network connection is available.
	 * 
	 * @return true, if a connection is available, otherwise false
	 */
	protected boolean checkInternetConnection() {
		// When there is no connection, a message dialog is shown before returning false, so
		// callers need not report the error themselves.
		boolean available = NetworkUtils.isConnected();
		if (!available) {
			showMessage(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
		}

		return available;
	}

	protected void showDialog(final int title, final int text, final int buttonText) {
		ListDialogBuilder.builder().setTitle(title).setMessage(text).setPositiveButton(buttonText)
				.show(DialogInterface.BUTTON_POSITIVE, DialogListeners.forActivity(this));
	}

	/**
	 * Shown with request code BUTTON_NEGATIVE, so a POSITIVE result finishes the activity in
	 * onDialogResult.
	 */
	protected void showOkDialog(final int title, final int text) {
		ListDialogBuilder.builder().setTitle(title).setMessage(text).setPositiveButton(R.string.ok)
				.show(DialogInterface.BUTTON_NEGATIVE, DialogListeners.forActivity(this));
	}

	/**
	 * Shows customizable yes/no dialog
	 * 
	 * @param title Resource ID of title to dialog
	 * @param text Resource ID of text to dialog
	 */
	protected void showYesNoDialog(int title, int text) {
		// Request code BUTTON_NEGATIVE: a POSITIVE answer finishes the activity in onDialogResult.
		ListDialogBuilder.builder().setTitle(title).setMessage(text).setPositiveButton(R.string.yes).setNegativeButton(R.string.no).show(DialogInterface.BUTTON_NEGATIVE, DialogListeners.forActivity(this));
	}

	/**
	 * Shows customizable yes/no dialog.
	 * 
	 * @param titleId Resource ID of title to dialog
	 * @param textId Resource ID of text to dialog
	 * @param OkResId Resource ID of "Ok" string
	 * @param CancelResId Resource ID of "Cancel" string
	 */
	protected void showCustomDialog(final int which, final int titleId, final int textId, final int OkResId, final int CancelResId,
			boolean cancel) {
		// which becomes the request code seen by onDialogResult. With BUTTON_NEGATIVE, a POSITIVE
		// answer finishes the activity.
		ListDialogBuilder.builder().setTitle(titleId).setMessage(textId).setPositiveButton(OkResId).setNegativeButton(CancelResId).setCancelable(cancel)
				.show(which, DialogListeners.forActivity(this));
	}

	public void showDialogWithListener(final int which, ListDialogBuilder dialogBuilder) {
		dialogBuilder.show(which, DialogListeners.forActivity(this));
	}

	public void showDialogWithCallback(ListDialogBuilder dialogBuilder, ListDialogBuilder.DialogCallback callback) {
		// Request code 0 matches no case in onDialogResult, which then returns false.
		dialogBuilder.copy().setCallback(callback).show(0, DialogListeners.forActivity(this));
	}

	/**
	 * Creates (if necessary) and shows a {@link ProgressDialogFragment}
	 * 
	 * @param messageResId The Resource Id of the message to display
	 * @param cancelable Defines if the dialog is dismissible by the user
	 */
	public void showDialogAsync(final int messageResId, final boolean cancelable) {
		// Both steps are posted to the same Handler, so the old progress dialog is dismissed
		// before the new one is shown under the same tag. new Handler() binds to the calling
		// thread's Looper, so this must be called from a thread that has one.
		dismissDialogAsync();

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// Skipped if the activity paused in the meantime, because show() commits a
				// fragment transaction, which is not allowed once instance state is saved.
				if (isResumed2()) {
					ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(messageResId, cancelable);
					dialog.show(getSupportFragmentManager(), ProgressDialogFragment.class.getName());
				}
			}
		});
	}

	/**
	 * Creates (if necessary) and shows a cancelable {@link ProgressDialogFragment}
	 * 
	 * @param messageResId The Resource Id of the message to display
	 */
	public void showDialogDefault(final int messageResId) {
		showDialogAsync(messageResId, true);
	}

	/**
	 * Shows a cancelable dialog asynchronously that finishes this activity when it is dismissed. Dismisses also the
	 * current opened dialog asynchronously.
	 * 
	 * @param messageResId The Resource Id of the message to display
	 */
	protected void showFinishDialog(final int messageResId) {
		dismissDialogAsync();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (isResumed2()) {
					ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(messageResId, true);
					// Every dismissal, including the user cancelling the dialog, finishes the
					// activity.
					dialog.setDismissListener(new BaseDialogFragment.DismissListener() {
						@Override
						public void onDismissed() {
							finish();

						}
					});
					dialog.show(getSupportFragmentManager(), ProgressDialogFragment.class.getName());
				}
			}
		});
	}

	/**
	 * Turns off the current opened dialog asynchronously<br>
	 * Caution: for an instant dialog invocation call {@link #dismissDialog()}
	 */
	public void dismissDialogAsync() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				final DialogFragment dialog = findDialog(ProgressDialogFragment.class);
				if (dialog != null) {
					// Allows state loss so the dismissal still works after instance state has been
					// saved.
					dialog.dismissAllowingStateLoss();
				}
			}
		});
	}

	/**
	 * Creates (if necessary) and shows a {@link ProgressDialogFragment}. Note that this is not async and defining a
	 * message ID is mandatory.
	 * 
	 * @param messageResId The Resource Id of the message to display
	 * @param cancelable Defines if the dialog is dismissible by the user
	 */
	public void showDialogSync(final int messageResId, final boolean cancelable) {
		// Runs immediately on the calling thread. Any current progress dialog is removed first, so
		// at most one exists under the tag.
		dismissDialog();

		ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(messageResId, cancelable);
		dialog.show(getSupportFragmentManager(), ProgressDialogFragment.class.getName());
		// Executes the commit now so findDialog sees the dialog at once, for example in a
		// following dismissDialog.
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Turns off the current opened progress dialog instant.<br>
	 * Caution: for an asynchronously dialog invocation call {@link #dismissDialogAsync()}
	 */
	public void dismissDialog() {
		final DialogFragment dialog = findDialog(ProgressDialogFragment.class);
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
			// Executes the dismissal now, so the fragment is gone before this method returns and a
			// later findDialog no longer returns it.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Hides the Keyboard
	 */
	protected void hideKeyboard() {
		// Nothing is done when no view has focus, since the window token comes from the focused
		// view.
		View currentFocus = this.getCurrentFocus();
		if (currentFocus != null) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly forced it open.
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Fragments are tagged with their class name (see addFragment and the progress dialogs), so
	 * this finds at most one fragment per class. The cast is unchecked: a fragment of another
	 * class under that tag fails only where the result is used.
	 */
	protected <T extends Fragment> T findDialog(Class<T> clazz) {
		return (T) getSupportFragmentManager().findFragmentByTag(clazz.getName());
	}

	protected void addFragment(Fragment fragment) {
		// commit() is asynchronous, so findDialog may not see the fragment until pending
		// transactions have run.
		getSupportFragmentManager().beginTransaction().add(fragment, fragment.getClass().getName()).commit();
	}

	private ArrayList<View> getFocusedViews() {
		ArrayList<View> result = new ArrayList<View>();

		collectFocusedViews((ViewGroup) getWindow().getDecorView(), result);

		return result;
	}

	/**
	 * Walks the whole view tree depth first. A focused TextInputLayout is collected and its
	 * children are still searched. An EditText is only collected as a leaf. Other focused view
	 * types are ignored.
	 */
	private static void collectFocusedViews(ViewGroup vg, ArrayList<View> result) {
		int viewCount = vg.getChildCount();

		for (int i = 0; i < viewCount; i++) {
			View v = vg.getChildAt(i);

			if (v instanceof ViewGroup) {
				if (v instanceof TextInputLayout) {
					if (v.isFocused()) {
						result.add(v);
					}
				}

				collectFocusedViews((ViewGroup) v, result);
			} else if (v instanceof EditText) {
				if (v.isFocused()) {
					result.add(v);
				}
			}
		}
	}

	/**
	 * Getter for the permissionRequester, if not already initialized it will create a new Instance.
	 * 
	 * @return the {@link PermissionRequester} used to ask the system for permissions
	 */
	private PermissionRequester getPermissionRequester() {
		// Created lazily and reused until a permission result is handled, which resets it to null.
		if (permissionRequester == null) {
			permissionRequester = new PermissionRequester(this);
		}
		return permissionRequester;
	}
}
