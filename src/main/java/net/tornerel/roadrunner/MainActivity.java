/*
 * Startup screen that opens the writable database and forces a full prop resync on a background
 * task, then finishes itself and starts LogManagerActivity. If the work is still running one
 * second after the activity resumes, a non-cancelable progress dialog appears. Pausing cancels
 * that pending post, and resuming schedules it again. Both moveOn and the delayed runnable lock
 * the activity while they touch the dialog and the finishing state.
 */
package net.tornerel.roadrunner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.tornerel.roadrunner.logsubmitter.LogManagerActivity;
import net.tornerel.roadrunner.shared.DatabaseOpener;
import net.tornerel.roadrunner.shared.PropSyncWorker;

/**
 * A temporary activity shown at the beginning of every run. It handles
 * misc tasks such as:
 *
 * <ul>
 *     <li>syncing the new props</li>
 * </ul>
 *
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private ProgressDialog progressDialog;
    private final Handler handler = new Handler() {};
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Called from onPostExecute on the main thread. Removing pending callbacks first stops the
     * delayed runnable from showing a dialog after the work has ended.
     */
    private void moveOn() {
        Log.d(TAG, "Settled. Moving on.");
        synchronized (this) {
            handler.removeCallbacksAndMessages(null);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
        }

        final Intent intent = new Intent(MainActivity.this, LogManagerActivity.class);
        startActivity(intent);
    }

    /**
     * Created once per activity instance as a field; an AsyncTask can execute only once, so this
     * task must be started only once per instance.
     */
    private final AsyncTask<Void, Void, Void> pingTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            if (TheApp.DEBUG_THREADS) {
                // With DEBUG_THREADS set, the background thread blocks until a debugger attaches.
                Debug.waitForDebugger();
            }
            DatabaseOpener.getWritableDb(MainActivity.this);
            //Sync the props
            PropSyncWorker.forceFullResync(MainActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            moveOn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The cast passes one null element, rather than a null array, to the varargs parameter.
        pingTask.execute((Void)null);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window if the activity is
        // destroyed before moveOn runs.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A pending dialog must not show on a screen that goes away; onResume posts it again.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: if the resync finishes within 1000 ms, moveOn removes this post and no dialog
        // appears; otherwise the dialog stays up until moveOn dismisses it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (MainActivity.this) {
                    // Skips when the activity is finishing or a dialog already exists, so resuming
                    // again during a long sync does not create a second dialog.
                    if (isFinishing() || progressDialog != null) {
                        return;
                    }
                    Log.d(TAG, "Takes long. Showing progress dialog");
                    progressDialog = new ProgressDialog(MainActivity.this);
                    // The user cannot close the dialog; only moveOn or onDestroy dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.generic__loading));
                    progressDialog.show();
                }
            }
        }, 1000);
    }
}
