/*
 * Base activity for the app's screens. It binds to GMixService between onResume and onPause,
 * relays the service's callbacks into overridable hook methods, and tracks at most one message
 * dialog. onResume starts and binds the service; on connection the callback stub is registered and
 * onGMixServiceConnected runs, and onPause unregisters it and unbinds. The startActivity,
 * startActivityForResult, finish and onBackPressed overrides first call the subclass's disableUi,
 * so the screen stops reacting to taps during the transition. The search and watch-settings entry
 * points check connection state first and fall back to a DialogType message.
 */
package com.dradania.gmixapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.dradania.musiccontrol.GBA400Util;

import java.util.List;

public abstract class GMixActivity extends FragmentActivity {
    /**
     * Codes passed to showMessageDialog to choose a message and button set. A code with no
     * matching case there only closes the current dialog and shows none.
     */
    static class DialogType {
        public static final int GSHOCK_PLUS_NOT_INSTALLED = 0;
        public static final int NO_CONNECTION_WITH_WATCH = 1;
        public static final int FAILED_TO_PLAY_MUSIC = 2;
        public static final int NETWORK_UNAVAILABLE = 3;
        public static final int NO_WATCH = 4;
        public static final int FAILED_TO_INIT_SEARCH = 5;
    }

    private static final String CATEGORY = "GMixActivity";

    /**
     * The dialog currently shown by showMessageDialog, or null. It is read and written only inside
     * synchronized methods.
     */
    private Dialog mDialog;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    protected IGMixService mService;

    private final DialogInterface.OnClickListener mDialogCancelClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            closeMessageDialog();
        }
    };
    private final DialogInterface.OnCancelListener mDialogCancelListener =
            new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            closeMessageDialog();
        }
    };
    private final DialogInterface.OnClickListener mDownloadGshockPlusListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String appPackage = getString(R.string.common_gshock_plus_app_package);
            final Uri uri = Uri.parse("market://details?id=" + appPackage);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app store on this device
                LogUtil.w(CATEGORY, "failed to open the store", e);
            }
        }
    };
    /**
     * OK button of the NO_CONNECTION_WITH_WATCH dialog; it opens the control settings screen with
     * the slide_in animation.
     */
    private final DialogInterface.OnClickListener mShowControlSettingsListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(getApplicationContext(), ButtonSettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.stay);
        }
    };

    /**
     * Binder stub the service calls back through. Most methods forward to a same-named or similar
     * hook of this activity. The player-error callback shows a dialog directly, and the
     * launch-search callback opens the search screen directly. Calls may arrive on a binder thread
     * rather than the main thread.
     */
    private final IGMixServiceCallback mGMixServiceCallback = new IGMixServiceCallback.Stub() {
        @Override
        public boolean onButtonClick(int button) throws RemoteException {
            // The boolean goes back to the service, letting a subclass report whether it handled
            // the button. The base hook returns false.
            return onWatchButtonClick(button);
        }

        @Override
        public void onMusicPlayerStateChanged() throws RemoteException {
            GMixActivity.this.onMusicPlayerStateChanged();
        }

        @Override
        public void onMusicSearchRecordingStarted() throws RemoteException {
            onMusicSearchRecordingStart();
        }

        @Override
        public void onMusicSearchStarted() throws RemoteException {
            onMusicSearchStart();
        }

        @Override
        public void onMusicSearchCompleted(long date) throws RemoteException {
            onMusicSearchComplete(date);
        }

        @Override
        public void onMusicSearchError(int err) throws RemoteException {
            GMixActivity.this.onMusicSearchError(err);
        }

        @Override
        public void onMusicSearchReady() throws RemoteException {
            GMixActivity.this.onMusicSearchReady();
        }

        @Override
        public void onRotarySwFunctionChanged(int function) throws RemoteException {
            GMixActivity.this.onRotarySwFunctionChanged(function);
        }

        @Override
        public void onSoundPlayCompleted(int err) throws RemoteException {
            onSoundPlayComplete(err);
        }

        @Override
        public void onMusicPlayerError() throws RemoteException {
            showMessageDialog(DialogType.FAILED_TO_PLAY_MUSIC);
        }

        @Override
        public void onLaunchMusicSearch() throws RemoteException {
            showSearchActivity(true);
        }

        @Override
        public void onSoundPlayStarted() throws RemoteException {
            onSoundPlayStart();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IGMixService.Stub.asInterface(service);
            try {
                // A failed registration is only logged, and onGMixServiceConnected still runs with
                // mService set.
                mService.registerCallback(mGMixServiceCallback);
            } catch (RemoteException e) {
                LogUtil.w(null, "failed to connect to GMixService", e);
            }
            GMixActivity.this.onGMixServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            GMixActivity.this.onGMixServiceDisconnected();
            LogUtil.i(CATEGORY, "service disconnected");
            // Losing the service closes this activity, and finish calls disableUi first.
            GMixActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is started explicitly because bindService is called with flags 0, which does
        // not create the service. Without this call, the binding would connect only once something
        // else created it.
        GMixService.startGMixService(getApplicationContext());
        Intent serviceIntent = new Intent(getApplicationContext(), GMixService.class);
        bindService(serviceIntent, mConnection, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters only when connected. A RemoteException is ignored, and the unbind still
        // happens.
        if (mService != null) {
            try {
                mService.unregisterCallback(mGMixServiceCallback);
            } catch (RemoteException e) {
            }
        }
        // Pairs with the bindService in onResume, so each resume-pause cycle holds one binding.
        unbindService(mConnection);
    }

    /**
     * Reads settings through the application object rather than holding them in the activity.
     */
    public Settings getSettings() {
        GMixApplication app = (GMixApplication)getApplication();
        return app.getSettings();
    }

    public IGMixService getGMixService() {
        return mService;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each navigation override calls disableUi before delegating, so the current screen stops
        // handling clicks while the next one opens. EqualizerSettingSaveActivity and HelpActivity
        // restore their listeners in onResume.
        disableUi();
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        disableUi();
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        disableUi();
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        disableUi();
        super.startActivity(intent, options);
    }

    @Override
    public void finish() {
        disableUi();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        disableUi();
        super.onBackPressed();
    }

    /**
     * Subclasses detach their input listeners here. A back press that finishes the activity can
     * reach it more than once, so it should tolerate repeated calls.
     */
    protected abstract void disableUi();

    /**
     * show dialog for watch's control settings.
     * if connected to watch, control settings activity are displayed.
     * otherwise, show confirmation dialog for connecting with the watch.
     * this method may be called in any thread.
     */
    protected synchronized void showRotarySwSettingsActivity() {
        // when successfully binded to GMixService, mService should be non-null
        if (isGshockPlusInstalled(getApplicationContext())) {
            try {
                // When connected, this opens the control settings. When not, it shows a dialog
                // whose OK button opens them too.
                if (mService.isConnectedToWatch()) {
                    Intent intent
                            = new Intent(getApplicationContext(), ButtonSettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.stay);
                } else {
                    showMessageDialog(DialogType.NO_CONNECTION_WITH_WATCH);
                }
            } catch (RemoteException e) {
                LogUtil.i(CATEGORY, "failed to get watch connection status");
            }
        } else {
            showMessageDialog(DialogType.GSHOCK_PLUS_NOT_INSTALLED);
        }
    }

    /**
     * Wraps GBA400Util.isConnectedAtOnce. Any RuntimeException is logged and read as false, which
     * sends both search methods to the NO_WATCH dialog.
     */
    private boolean isConnectedAtOnceGBA400() {
        boolean isConnectedAtOnce = false;
        try {
            isConnectedAtOnce = GBA400Util.isConnectedAtOnce(getApplicationContext());
        } catch (RuntimeException e) {
            LogUtil.i(CATEGORY, "catch exception: " + e.getLocalizedMessage());
        }
        return isConnectedAtOnce;
    }

    /**
     * show search activity.
     * if connected to watch, search activity are displayed.
     * otherwise, show warning dialog.
     * this method may be called in any thread.
     * @param request request code for starting activity for result
     */
    protected synchronized void showSearchActivity(int request) {
        if (isConnectedAtOnceGBA400()) {
            // Skips the start when the application reports the search screen as already visible.
            // FLAG_ACTIVITY_SINGLE_TOP avoids stacking a second copy on top of an existing one.
            if (!((GMixApplication)getApplication()).isSearchActivityVisible()) {
                Intent intent
                        = new Intent(getApplicationContext(), SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, request);
                overridePendingTransition(R.anim.slide_in, R.anim.stay);
            }
        } else {
            showMessageDialog(DialogType.NO_WATCH);
        }
    }

    /**
     * show search activity.
     * if connected to watch, search activity are displayed.
     * otherwise, show warning dialog.
     * this method may be called in any thread.
     * @param immediately whether start music search immediately or not.
     */
    protected synchronized void showSearchActivity(boolean immediately) {
        if (isConnectedAtOnceGBA400()) {
            if (!((GMixApplication)getApplication()).isSearchActivityVisible()) {
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (immediately) {
                    // Adds KEY_START_SEARCH_ON_RESUME only when immediately is true, as the
                    // service's onLaunchMusicSearch callback requests.
                    intent.putExtra(SearchActivity.KEY_START_SEARCH_ON_RESUME, true);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.stay);
            }
        } else {
            showMessageDialog(DialogType.NO_WATCH);
        }
    }

    protected synchronized void showMessageDialog(int type) {
        // Closing first keeps at most one dialog tracked in mDialog. The cancel buttons and cancel
        // listener clear it again through closeMessageDialog.
        closeMessageDialog();
        Dialog dialog;
        switch (type) {
        case DialogType.GSHOCK_PLUS_NOT_INSTALLED:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.button_settings_no_gshock_plus)
                    .setNegativeButton(R.string.dialog_cancel, mDialogCancelClickListener)
                    .setPositiveButton(R.string.dialog_download, mDownloadGshockPlusListener)
                    .setOnCancelListener(mDialogCancelListener)
                    .show();
            mDialog = dialog;
            break;
        case DialogType.NO_CONNECTION_WITH_WATCH:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.button_settings_watch_disconnected)
                    .setNegativeButton(R.string.dialog_cancel, mDialogCancelClickListener)
                    .setPositiveButton(R.string.dialog_ok, mShowControlSettingsListener)
                    .setOnCancelListener(mDialogCancelListener)
                    .show();
            mDialog = dialog;
            break;
        case DialogType.FAILED_TO_PLAY_MUSIC:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.music_player_fail_to_play_music)
                    .setPositiveButton(R.string.dialog_ok, mDialogCancelClickListener)
                    .setOnCancelListener(mDialogCancelListener)
                    .show();
            mDialog = dialog;
            break;
        case DialogType.NETWORK_UNAVAILABLE:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.search_network_error)
                    .setPositiveButton(R.string.dialog_ok, mDialogCancelClickListener)
                    .setOnCancelListener(mDialogCancelListener)
                    .show();
            mDialog = dialog;
            break;
        case DialogType.NO_WATCH:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.search_no_watch)
                    .setPositiveButton(R.string.dialog_ok, mDialogCancelClickListener)
                    .setOnCancelListener(mDialogCancelListener)
                    .show();
            mDialog = dialog;
            break;
        }
    }

    /**
     * Returns false by default, reporting the button as not handled back to the service.
     */
    protected boolean onWatchButtonClick(int identifier) {
        return false;
    }

    /**
     * The empty hooks below are defaults for subclasses to override. Those fed by
     * mGMixServiceCallback may run off the main thread.
     */
    protected void onMusicPlayerStateChanged() {
    }

    protected void onGMixServiceConnected() {
    }

    protected void onGMixServiceDisconnected() {
    }

    protected void onMusicSearchReady() {
    }

    protected void onMusicSearchRecordingStart() {
    }

    protected void onMusicSearchStart() {
    }

    protected void onMusicSearchComplete(long date) {
    }

    protected void onMusicSearchError(int err) {
    }

    protected void onRotarySwFunctionChanged(int function) {
    }

    protected void onSoundPlayComplete(int err) {
    }

    protected void onSoundPlayStart() {
    }

    /**
     * Dismisses and forgets the tracked dialog. With none open, it does nothing.
     */
    private synchronized void closeMessageDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Scans every installed application for the package name held in
     * common_gshock_plus_app_package and stops at the first match. It returns false when the
     * package is absent.
     */
    private static final boolean isGshockPlusInstalled(Context context){
        boolean installed = false;
        String packageName = context.getString(R.string.common_gshock_plus_app_package);
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        for (ApplicationInfo info : apps) {
            if (packageName.equals(info.packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }
}
