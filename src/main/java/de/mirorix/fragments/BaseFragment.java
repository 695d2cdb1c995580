package de.mirorix.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;

import com.outdooractive.framework.dialogs.ListDialogBuilder;

import de.mirorix.activities.BaseActivity;
import de.mirorix.application.MyApplication;
import de.mirorix.application.PermissionRequester;
import de.mirorix.format.AppServices;
import de.mirorix.geocoding.Geocoder;
import de.mirorix.ui.ToolbarActivity;

/**
 * Base of the app's fragments: access to the hosting {@link BaseActivity} and the helpers it
 * offers (dialogs, progress dialog, permissions, toolbar title, action mode).
 */
public class BaseFragment extends Fragment
{
    /** The hosting activity as {@link BaseActivity}; null while detached or in another host. */
    public BaseActivity getBaseActivity()
    {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    public BaseActivity getHostActivity()
    {
        return getBaseActivity();
    }

    public Context getHostContext()
    {
        return getActivity();
    }

    /** The application context; it outlives the fragment, e.g. for background tasks. */
    public Context getAppContext()
    {
        return getActivity() != null ? getActivity().getApplicationContext() : MyApplication.getAppContext();
    }

    /** The app's geocoder; it blocks, so use it off the main thread. */
    public Geocoder getGeocoder()
    {
        return Geocoder.getInstance(getAppContext());
    }

    /** The app's services (formatters, location names, ...). */
    public AppServices getApp()
    {
        return AppServices.getInstance(getAppContext());
    }

    public AppServices getFormatter()
    {
        return getApp();
    }

    public AppServices getFormatters()
    {
        return getApp();
    }

    public AppServices getFormatterProvider()
    {
        return getApp();
    }

    public boolean hasActivity()
    {
        return getActivity() != null;
    }

    /** Added to its activity and showing its view. */
    public boolean isReady()
    {
        return isAdded() && getView() != null;
    }

    /** Added to an activity that is not finishing. */
    public boolean isActive()
    {
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    public boolean isActivityAttached()
    {
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    // ---------------------------------------------------------------------------------------------
    // dialogs

    public void showDialog(ListDialogBuilder builder, ListDialogBuilder.DialogCallback callback)
    {
        showDialogWithCallback(builder, callback);
    }

    public void showDialogWithCallback(ListDialogBuilder builder, ListDialogBuilder.DialogCallback callback)
    {
        BaseActivity activity = getBaseActivity();
        if (activity != null)
        {
            activity.showDialogWithCallback(builder, callback);
        }
    }

    public void showInfoDialog(int title, int message)
    {
        BaseActivity activity = getBaseActivity();
        if (activity != null)
        {
            activity.showInfoDialog(title, message);
        }
    }

    /** The host's progress dialog. */
    public LoadingDialog getLoadingIndicator()
    {
        return new LoadingDialog();
    }

    public class LoadingDialog
    {
        public void show(int messageResId, boolean cancelable)
        {
            BaseActivity activity = getBaseActivity();
            if (activity != null)
            {
                activity.showDialogAsync(messageResId, cancelable);
            }
        }

        /** Shows the dialog again after the fragment was recreated while loading. */
        public void showRestored(int messageResId, boolean cancelable)
        {
            show(messageResId, cancelable);
        }

        public void hide()
        {
            BaseActivity activity = getBaseActivity();
            if (activity != null)
            {
                activity.dismissDialogAsync();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // permissions

    public Permissions getPermissionRequester()
    {
        return new Permissions();
    }

    /** The host activity, which asks the user for permissions. */
    public BaseActivity getPermissionHelper()
    {
        return getBaseActivity();
    }

    /** True while the app may not yet write to the external storage. */
    public boolean needsPermission()
    {
        return ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED;
    }

    public class Permissions
    {
        /** Asks for the group's permissions and runs the callback once they are granted. */
        public void request(PermissionRequester.PermissionGroup group, PermissionRequester.OnPermissionsComplete onComplete)
        {
            BaseActivity activity = getBaseActivity();
            if (activity != null)
            {
                activity.checkPermissions(group, onComplete);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // toolbar and action mode

    public void setToolbarTitle(String title)
    {
        if (getActivity() instanceof ToolbarActivity)
        {
            ((ToolbarActivity) getActivity()).setToolbarTitle(title);
        }
        else if (getActivity() != null)
        {
            getActivity().setTitle(title);
        }
    }

    public void setTitle(String title)
    {
        setToolbarTitle(title);
    }

    /** Starts the host's action mode with the given title (0 for none). */
    public ActionMode startActionMode(ActionMode.Callback callback, int titleResId)
    {
        if (!(getActivity() instanceof AppCompatActivity))
        {
            return null;
        }
        ActionMode mode = ((AppCompatActivity) getActivity()).startSupportActionMode(callback);
        if (mode != null && titleResId != 0)
        {
            mode.setTitle(titleResId);
        }
        return mode;
    }

    public ActionMode startSelectionMode(ActionMode.Callback callback, int titleResId)
    {
        return startActionMode(callback, titleResId);
    }
}
