/*
 * An activity with no layout that receives an intent from Locus Map, pulls the geocache code out
 * of the attached point and passes it to LogEditorActivity to create and open a new log entry.
 * onCreate calls getCacheCodeFromIntent, which runs the checks in getCacheCodeFromIntentApi21 and
 * wraps any exception they throw in a LocusCatcherException. On that exception the error is logged
 * and shown in a long toast. finish runs in every case, so the activity closes after handling one
 * intent.
 */
package net.tornerel.roadrunner.integrations;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import locus.api.android.utils.IntentHelper;
import locus.api.android.utils.LocusUtils;
import locus.api.android.utils.exceptions.RequiredVersionMissingException;
import locus.api.objects.geoData.Point;
import locus.api.objects.geocaching.GeocachingData;

import net.tornerel.roadrunner.logsubmitter.LogEditorActivity;

public class LocusCatcher extends AppCompatActivity {
    private static final String TAG = LogEditorActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            LogEditorActivity.createNewEntryAndStartEditingIt(this,
                    getCacheCodeFromIntent(getIntent()));
        } catch (LocusCatcherException ex) {
            Log.e(TAG, "Failed to process Locus intent", ex);
            Toast.makeText(this, "Locus/QuickFind error: " + ex.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        } finally {
            finish();
        }
    }

    private String getCacheCodeFromIntent(Intent intent) throws LocusCatcherException {
        try {
            // The catch takes any Exception, including the LocusCatcherException thrown by the
            // checks. The toast therefore always reads Locus API has thrown an error, and the
            // specific reason appears only in the cause that Log.e records.
            return getCacheCodeFromIntentApi21(intent);
        } catch (Exception ex) {
            throw new LocusCatcherException("Locus API has thrown an error", ex);
        }
    }

    private String getCacheCodeFromIntentApi21(Intent intent) throws LocusCatcherException {
        Log.d(TAG, "Processing intent: " + intent);
        // The checks run in order: version, intent type, point, geocaching data, cache ID. The
        // first one that fails decides the message.
        if (LocusUtils.INSTANCE.createLocusVersion(this, intent) == null) {
            throw new LocusCatcherException("Cannot obtain Locus version");
        }
        if (!IntentHelper.INSTANCE.isIntentPointTools(intent)) {
            throw new LocusCatcherException("Unexpected Locus intent type");
        }
        Point point;
        try {
            // The library's RequiredVersionMissingException is rewrapped so this method throws
            // only LocusCatcherException.
            point = IntentHelper.INSTANCE.getPointFromIntent(this, intent);
        } catch (RequiredVersionMissingException ex) {
            throw new LocusCatcherException("Failed to retrieve the Point object", ex);
        }
        if (point == null) {
            throw new LocusCatcherException("Missing point in Locus intent");
        }
        GeocachingData gcData = point.getGcData();
        if (gcData == null) {
            throw new LocusCatcherException("The given point is missing geocaching data");
        }
        String cacheCode = gcData.getCacheID();
        if (cacheCode == null) {
            throw new LocusCatcherException("Point's geocaching data is missing a cache code");
        }
        return cacheCode;
    }

    private static class LocusCatcherException extends Exception {
        public LocusCatcherException(String message) {
            super(message);
        }

        public LocusCatcherException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
