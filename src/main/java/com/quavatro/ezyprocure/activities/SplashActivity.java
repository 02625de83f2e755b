package com.quavatro.ezyprocure.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quavatro.ezyprocure.R;
import com.quavatro.ezyprocure.interfaces.RestCallBack;
import com.quavatro.ezyprocure.model.PushIdResponse;
import com.quavatro.ezyprocure.rest.RestServiceFactory;
import com.quavatro.ezyprocure.rest.dto.requests.PushDataDTO;
import com.quavatro.ezyprocure.utils.AppPreferences;
import com.quavatro.ezyprocure.utils.NetworkUtils;

public class SplashActivity extends BaseActivity {


    /**
     * Delay before the first status check, in milliseconds; polling then repeats every mInterval.
     */
    private static int SPLASH_TIME_OUT = 3000;
    /*Google Play Services Resolution request*/
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Handler mHandler;
    private int mInterval = 3000;
    private AppPreferences appPreferences;
    private int pushId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        appPreferences = new AppPreferences(SplashActivity.this, getResources().getString(R.string.app_name));

        mHandler = new Handler();

        init();
    }

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            boolean isAvailable = false;
            try {
                // Each tick either forwards to home or waits; a tick that finds Play services
                // re-posts itself, so the loop only ends through stopRepeatingTask.
                isAvailable = isGooglePlayServicesAvailable();
                if (isAvailable) {
                    checkForPushId();
                } else {
                    showAlertOfNoInternet();
                }
            } finally {
                // After a tick that showed the dialogs, their retry or cancel posts the next one.
                if (isAvailable) {
                    mHandler.postDelayed(mStatusChecker, mInterval);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending first check and ticks so the self-posting loop does not keep running
        // against a destroyed activity.
        stopRepeatingTask();
    }

    private void init() {

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(SplashActivity.this);
        // Without Play Services no token can be fetched, so the splash stops here and the polling
        // loop is never started.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                new AlertDialog.Builder(this).setMessage(R.string.google_play_required)
                .setOnDismissListener(dialog -> finish()).show();
            }
        } else {
            retriveCurrentFirebaseId();
            // The token request and the polling run side by side; polling waits for a PUSH_ID that
            // the registration callback stores.
            mHandler.postDelayed(() -> {
                startRepeatingTask();
            }, SPLASH_TIME_OUT);
        }
    }

    private void retriveCurrentFirebaseId() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // On failure nothing is saved or sent; the user is told and may try again.
                    if (!task.isSuccessful()) {
                        showRegistrationFailed(this::retriveCurrentFirebaseId);
                        return;
                    }
                    // 1. get device token
                    String deviceToken = task.getResult().getToken();
                    appPreferences.saveData("KEY_DEVICE_TOKEN", deviceToken);
                   // 2. Send device token to server
                   sendRegistrationToServer(deviceToken);
                });
    }

    private void showAlertOfNoInternet(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.no_internet_msg)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(dialog!=null) {
                                dialog.dismiss();
                            }
                            // Retry replaces any tick that a cancel already queued.
                            stopRepeatingTask();
                            mHandler.postDelayed(mStatusChecker, mInterval);
                        }
                    });
            builder.show();
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean isGooglePlayServicesAvailable() {
        boolean isAvailable = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            Dialog errorDialog =
                    googleApiAvailability.getErrorDialog(this,
                            result, 1, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the error dialog queues the next check after mInterval,
                            // in place of any that a retry queued.
                            stopRepeatingTask();
                            mHandler.postDelayed(mStatusChecker, mInterval);
                        }
                    });
            errorDialog.show();
            isAvailable = false;
        }
        return isAvailable;
    }

    private void checkForPushId(){
        pushId = appPreferences.getInt("PUSH_ID");
        // Zero means registration has not stored an id yet, as getInt is read that way here.
        if(pushId != 0){
            // Stop polling before leaving so no tick fires after finish.
            stopRepeatingTask();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PUSH_ID", pushId);
            Intent mainIntent = new Intent(SplashActivity.this, EzyProcureHomeActivity.class);
            mainIntent.putExtras(bundle);
            startActivity(mainIntent);
            finish();
        }else{
            // the status checker reschedules itself, so no extra post here
            Log.i("***SplashActivity", "Not found checkForPushId");
        }
    }

    /**
     * Tells the user that the device couldn't be registered, with a retry, unless the splash is gone.
     */
    private void showRegistrationFailed(final Runnable retry) {
        if (!isDestroyed()) {
            new AlertDialog.Builder(this).setMessage(R.string.registration_failed)
                    .setPositiveButton(R.string.retry, (dialog, id) -> retry.run()).show();
        }
    }

    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // Also removes the first check while it still waits for SPLASH_TIME_OUT.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Send device token id to server
     *
     * @param deviceToken
     */
    private void sendRegistrationToServer(final String deviceToken) {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
        PushDataDTO pushDataDTO = new PushDataDTO(deviceToken, "android");
        RestServiceFactory.getInstance().registerToServer(getApplicationContext(), pushDataDTO, new RestCallBack() {
            @Override
            public void onSuccess(Object obj) {
                // Error responses go to onFailure, so obj is the body of a successful reply.
                if (obj != null) {
                    PushIdResponse pushIdResponse = (PushIdResponse) obj;
                    if(pushIdResponse != null) {
                        pushId = pushIdResponse.getPushId();
                        appPreferences.saveInt("PUSH_ID", pushId);
                    }

                }
            }

            @Override
            public void onFailure(Throwable t) {
                try {
                    // Logging sits inside try because getMessage can be null, and the empty catch
                    // keeps a failed log from escaping the callback.
                    Log.e(getLocalClassName(), t.getMessage(), t);
                } catch (Exception e) {
                }
                showRegistrationFailed(() -> sendRegistrationToServer(deviceToken));
            }
        });
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_internet_msg);
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(dialog!=null) {
                        dialog.dismiss();
                    }
                    // Retries recursively; each offline attempt shows a fresh dialog until the
                    // network returns.
                    sendRegistrationToServer(deviceToken);
                }
            });
            builder.show();
        }
    }

}
