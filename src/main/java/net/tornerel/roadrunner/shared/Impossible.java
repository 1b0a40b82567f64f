/*
 * Unchecked exception for unreachable states; constructing one logs its stack trace as an error.
 */
package net.tornerel.roadrunner.shared;

import android.util.Log;

public class Impossible extends RuntimeException {
    private static final String TAG = Impossible.class.getSimpleName();
    public Impossible() {
        Log.e(TAG, "This should never happen!", this);
    }
}
