/*
 * Runs the collecting screen, which may show an HTML intro first and then adds a single
 * distance-sorted list tab. On every resume it asks for location permission, then starts and binds
 * ContentCollectorService through a fresh CollectorConnection. The service reports back through
 * the CollectorListener callbacks, which refresh or empty the list and, once the goal is reached,
 * offer the raffle form. The flags introClosed and formOpened survive recreation through the saved
 * state. The service is unbound in onPause and bound again in onResume, so it is bound only while
 * the screen is in front.
 */
package de.mirorix.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.text.TextFormatter;

import de.mirorix.actions.AssetReader;
import de.mirorix.actions.DebugLog;
import de.mirorix.activities.AssetViewActivity;
import de.mirorix.activities.BaseTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.PermissionRequester;
import de.mirorix.application.PermissionRequester.PermissionChecks;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.TourListView;
import de.mirorix.fragments.TourListView.SortOrder;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.share.ShareData;
import de.mirorix.share.ShareUtils;
import de.mirorix.ui.TabInfo;
import de.mirorix.views.DialogFactory;

import java.util.ArrayList;
import java.util.Set;

/**
 * Zeigt die Liste der zu sammelnden Inhalte und öffnet das Formular für das Gewinnspiel.
 */
@SuppressWarnings("MagicNumber")
public class ContentCollectorActivity extends BaseTabActivity implements CollectorListener {

    /**
     * Request codes of the intro screen and the mail form; onActivityResult tells their results
     * apart by them.
     */
    private static final int REQ_INTRO      = 303;
    private static final int REQ_SENDMAIL   = 305;

    /**
     * Request codes of the done popup and its follow-up confirm dialog, matched in onDialogResult.
     */
    private static final int RC_BACK        = 101;
    private static final int RC_BACK_CONFIRM = 102;

    /**
     * Replaced on each start in startCollectorWithLocation; collectorBound records that
     * bindService was called on it, so unbindService runs at most once per bind.
     */
    private CollectorConnection collectorConnection;
    private boolean collectorBound;
    /**
     * introClosed turns true once the intro returned OK or was not shown; formOpened stays true
     * while the mail form is open, so onGoalReached does not open it again.
     */
    private boolean introClosed;
    private boolean formOpened;

    /**
     * Header text for the intro and mail screens, read from the launch intent and restored from
     * the saved state.
     */
    private String collectorName;


    // LIFECYCLE
    //------------------------------------------------/
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        introClosed = false;
        formOpened = false;

        collectorName = getIntent().getStringExtra("collector_name");
        setCollectorName(collectorName);

        final String assetPath = AssetReader.findAsset(this, "collector_intro.html");
        final boolean hasIntro = assetPath != null;

        // The intro needs all of these: the asset exists, it was not closed before this
        // recreation, and either the service is not running yet or the intent asks for the intro.
        // Example: service running, no "openintro" extra, so there is no intro and introClosed
        // becomes true.
        if (hasIntro && (savedInstanceState == null || !savedInstanceState.getBoolean("introclosed"))
                && (!ContentCollectorService.running || getIntent().getBooleanExtra("openintro", false))) {
            DebugLog.logDebug(getClass(), "opening custom intro for content collector");
            Intent intent = new Intent(this, AssetViewActivity.class);
            ActivityHelper.putHeaderText(intent, collectorName);
            intent.putExtra("assetPath", assetPath);
            intent.putExtra("resultUrl", "continue://collector");
            // Any non-OK result from the intro closes this screen in onActivityResult.
            startActivityForResult(intent, REQ_INTRO);
        } else {
            introClosed = true;
        }

        // The tab and the basket listener are added only on first creation, not again after
        // recreation.
        if (savedInstanceState == null) {
            setTabsVisible(false);
            final Bundle args = new Bundle();
            args.putString("IDetailListFragment-tabType", SortOrder.DISTANCE.name());
            args.putBoolean("display_collector_sections", true);
            args.putBoolean("enable_long_titles", true);

            addTab(new TabInfo(getString(R.string.Entfernung), SortOrder.DISTANCE.name(), DetailListFragment.class, args));

            // The basket passes its element changes on to the list fragment of the distance tab.
            getBasket().addListener((TourListView) getTourListFragment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-runs the permission check, restarts the service and binds it anew, so the
        // listener is attached again after every pause.
        startCollectorWithLocation();
    }

    @Override
    public void onPause() {
        // When the last client unbinds, the service's onUnbind drops its listener and shows its
        // foreground notification.
        unbindCollectorService();
        super.onPause();
    }




    // OPTIONS MENU
    //------------------------------------------------/
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.raffle_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem enterRaffle = menu.findItem(R.id.enter_raffle_menu_item);
        // Shown only while the connection reports the raffle as reached; each
        // supportInvalidateOptionsMenu call elsewhere re-runs this check.
        enterRaffle.setVisible(canEnterRaffle());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.enter_raffle_menu_item) {
            openSendMail();
        } else if (item.getItemId() == R.id.quit_raffle_menu_item) {
            // Unbinding alone would leave the started service running, so quitting stops it
            // explicitly.
            stopService(new Intent(this, ContentCollectorService.class));
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    // CALLBACKS
    //------------------------------------------------/
    @Override
    public void onListCleared() {
        // Sent by the service after a reset, which clears all collected flags.
        clearListElements();
    }

    @Override
    public void onElementsLoaded(Set<TourOrPoi> list) {
        setLoadingVisible(false);
        updateCollectedElements(list);
    }

    @Override
    public void onElementCollected(TourOrPoi poi) {
        // The element is flagged before the list is emptied, so it shows as collected when the
        // list is filled again.
        poi.setCollected(true);
        clearListElements();
    }

    @Override
    public void onGoalReached() {
        supportInvalidateOptionsMenu();
        clearListElements();

        // formOpened keeps a goal reached while the form is open from opening the form a second
        // time.
        if (!formOpened && canEnterRaffle()) {
            CollectorTexts.DonePopup popup = getDonePopup();
            if (popup != null) {
                // The popup's answer comes back to onDialogResult under RC_BACK.
                showDonePopup(popup);
            } else {
                openSendMail();
            }
        }
    }

    @Override
    public boolean onDialogResult(final int requestCode, final ResultType resultType, final Intent data) {
        boolean result = true;

        switch (requestCode) {
            // OK on the done popup opens the form; any other answer asks whether the user really
            // wants to skip.
            case RC_BACK:
                if (resultType == ResultType.POSITIVE) {
                    openSendMail();
                } else {
                    showNotEnteredConfirm();
                }
                break;

            // The confirm dialog asks whether not to take part, so its negative button ("no") is
            // the one that opens the form.
            case RC_BACK_CONFIRM:
                if (resultType == ResultType.NEGATIVE) {
                    openSendMail();
                }
                break;

            default:
                result = super.onDialogResult(requestCode, resultType, data);
                break;
        }

        return result;
    }




    // INSTANCE STATE
    //------------------------------------------------/
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // "introclosed" is read both here and directly from the bundle in onCreate, because
        // onRestoreInstanceState runs only after onCreate has decided on the intro.
        outState.putBoolean("introclosed", introClosed);
        outState.putBoolean("formularopened", formOpened);
        outState.putString("title", collectorName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            introClosed = savedInstanceState.getBoolean("introclosed");
            formOpened = savedInstanceState.getBoolean("formularopened");
            collectorName = savedInstanceState.getString("title");
        }
    }




    // ACTIVITY RESULT
    //------------------------------------------------/
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQ_INTRO) {
            if (resultCode == RESULT_OK) {
                // The collector is started here only when the intro was required, which matches
                // the case in which onCreate showed it.
                introClosed = true;
                if (isIntroRequired()) {
                    startCollectorWithLocation();
                }
            } else {
                // Leaving the intro in any other way, for example with back, closes the collector
                // as well.
                finish();
            }
        } else if (requestCode == REQ_SENDMAIL) {
            // The form counts as closed whatever its result was.
            formOpened = false;
            if (resultCode == RESULT_OK) {
                // After a sent mail, the connection reloads the collector state and the menu is
                // checked again, so the raffle item can hide.
                collectorConnection.reloadCollector();
                supportInvalidateOptionsMenu();

                // The share offer needs an app Facebook id and texts that give at least a text or
                // a URL.
                if (AppConfig2.hasFacebookId()) {
                    CollectorTexts.Facebook facebook = getFacebookData();
                    if ((facebook != null) && ((facebook.getText() != null) || (facebook.getUrl() != null))) {
                        showFacebookDialog(facebook);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The intro is required on the same terms under which onCreate shows it: the collector has an
     * intro asset, and the service does not run yet or the intent asks for the intro.
     */
    private boolean isIntroRequired() {
        return AssetReader.findAsset(this, "collector_intro.html") != null
                && (!ContentCollectorService.running || getIntent().getBooleanExtra("openintro", false));
    }

    private void startCollectorWithLocation() {
        // Location permission is requested before the service is started. Without it the service
        // is stopped and the screen closes.
        requestPermissions(PermissionGroup.LOCATION, new PermissionRequester.OnChecksReady() {
            @Override
            public void onChecksReady(PermissionChecks checks) {
                if (checks.hasLocationPermission()) {
                    setLoadingVisible(true);

                    Intent collectorIntent = new Intent(ContentCollectorActivity.this, ContentCollectorService.class);
                    // Name and URI are passed on from this screen's launch intent; the service
                    // reads them in onStartCommand.
                    collectorIntent.putExtra("collector_uri", getIntent().getStringExtra("collector_uri"));
                    collectorIntent.putExtra("collector_name", getIntent().getStringExtra("collector_name"));
                    startService(collectorIntent);

                    // A new connection is created on every start. The old one is unbound first.
                    unbindCollectorService();
                    collectorConnection = new CollectorConnection(ContentCollectorActivity.this);
                    bindCollectorService();
                } else {
                    stopService(new Intent(ContentCollectorActivity.this, ContentCollectorService.class));
                    finish();
                }
            }
        });
    }




    // UTILS
    //------------------------------------------------/
    private void bindCollectorService() {
        if (collectorConnection != null) {
            // BIND_ADJUST_WITH_ACTIVITY lets the system weigh the service's importance by this
            // activity's visibility.
            bindService(new Intent(this, ContentCollectorService.class), collectorConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
            collectorBound = true;
        }
    }

    private void unbindCollectorService() {
        // Checking collectorBound keeps unbindService from running on a connection that is not
        // bound.
        if (collectorConnection != null && collectorBound) {
            unbindService(collectorConnection);
            collectorBound = false;
        }
    }

    private void updateCollectedElements(Set<TourOrPoi> list) {
        supportInvalidateOptionsMenu();

        DetailListFragment listFragment = findFragment(DetailListFragment.class);
        // The list goes back to the top and the fragment's own element refresh is switched off
        // before refresh().
        if (listFragment != null && listFragment.getArguments() != null) {
            listFragment.getArguments().putBoolean("IDetailListFragment-resetListPosition", true);
            listFragment.getArguments().putBoolean("allow_refresh_elements", false);
            listFragment.refresh();
        }

        // The basket is cleared and then filled from the loaded set.
        getBasket().clearElements();
        getBasket().addPublishedOrOwn(list);

        // The "openraffle" extra is set when the service reopens this screen; it triggers
        // onGoalReached once and is removed so that later loads do not trigger it again.
        if (getIntent().getBooleanExtra("openraffle", false)) {
            getIntent().removeExtra("openraffle");
            onGoalReached();
        }
    }

    private void clearListElements() {
        supportInvalidateOptionsMenu();

        DetailListFragment listFragment = findFragment(DetailListFragment.class);
        if (listFragment != null && listFragment.getArguments() != null) {
            // Two empty lists empty the shown list until the next load fills it.
            listFragment.showTours(new ArrayList(), new ArrayList());
        }
    }

    private boolean canEnterRaffle() {
        // False before the first start has created a connection.
        return collectorConnection != null && collectorConnection.isRaffleReached();
    }

    private CollectorTexts.DonePopup getDonePopup() {
        CollectorTexts collectorTexts = CollectorTexts.fromAssets(this);
        // Falls back to an empty DonePopup when the texts or their popup data are missing.
        return (collectorTexts != null && collectorTexts.getPopupData() != null)
                ? collectorTexts.getPopupData() : new CollectorTexts.DonePopup();
    }

    private CollectorTexts.Facebook getFacebookData() {
        CollectorTexts collectorTexts = CollectorTexts.fromAssets(this);
        // Returns null when there are no texts or no Facebook data; the caller checks for this.
        return (collectorTexts != null && collectorTexts.getFacebookData() != null)
                ? collectorTexts.getFacebookData() : null;
    }

    private void showDonePopup(final CollectorTexts.DonePopup popup) {
        // Uses RC_BACK, so the answer is handled in onDialogResult.
        showDialogWithListener(RC_BACK, ListDialogBuilder.create()
                .setTitle(popup.getTitle())
                .setMessage(popup.getMessage())
                .setPositiveButton(R.string.ok).setNegativeButton(R.string.Abbrechen)
                .setCancelable(true));
    }

    private void showNotEnteredConfirm() {
        // Uses RC_BACK_CONFIRM and is cancelable; the answer is handled in onDialogResult.
        showConfirmDialog(RC_BACK_CONFIRM, 0, R.string.Sicher_nicht_am_Wettbewerb_teilnehmen_, R.string.yes, R.string.no, true);
    }

    private void showFacebookDialog(final CollectorTexts.Facebook facebook) {
        final ListDialogBuilder dialog = ListDialogBuilder.create()
                .setTitle(R.string.Auf_Facebook_veröffentlichen)
                .setMessage(TextFormatter.fromHtml("<cite>" + facebook.getText() + "</cite>"))
                .setNegativeButton(R.string.no)
                .setPositiveButton(R.string.yes)
                .build();
        // This dialog's result is handled here and not in onDialogResult; the positive button
        // shares the Facebook data.
        dialog.setCallback(DialogFactory.wrapCallback(new DialogUtils.ListCallback() {
            @Override
            public boolean onDialogResult(final int requestCode, final ResultType resultType, final Intent data) {
                if (resultType == ResultType.POSITIVE) {
                    ShareUtils.share(ContentCollectorActivity.this, new ShareData(facebook));
                }
                return true;
            }
        }));
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, null);
        // Runs from onActivityResult, which can come before the activity resumes, when a plain
        // commit may throw; state loss is allowed, so the dialog may be lost on recreation.
        transaction.commitAllowingStateLoss();
    }

    private void openSendMail() {
        // formOpened is set before the asset lookup and is reset only by a REQ_SENDMAIL result.
        formOpened = true;

        final String assetPath = AssetReader.findAsset(this, "collector_sendmail.html");
        if (assetPath != null) {
            DebugLog.logDebug(getClass(), "opening success screen for content collector");
            Intent intent = new Intent(this, SendMailActivity.class);
            ActivityHelper.putHeaderText(intent, collectorName);
            intent.putExtra("assetPath", assetPath);
            intent.putExtra("recipient", R.string.content_collector_email_address);
            intent.putExtra("subject", AppConfig2.getContentCollectorSubject());
            // The mail body template is built from the elements currently in the basket.
            intent.putExtra("text_template", EmailTemplates.buildTemplate(getBasket().getElements()));
            startActivityForResult(intent, REQ_SENDMAIL);
        }
    }
}
