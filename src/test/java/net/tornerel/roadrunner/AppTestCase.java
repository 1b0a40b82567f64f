/*
 * Base for the Robolectric tests. Before each test, freshApp clears the app's static caches by
 * reflection and resets WorkManager. It then starts an OKAPI server object that knows user alice
 * and cache OP1234; after each test, stop cancels the work and shuts that server down. The helpers
 * build linked profiles and entries, press dialog buttons, and read which entry the log editor was
 * started on.
 */
package net.tornerel.roadrunner;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import net.tornerel.roadrunner.logsubmitter.LogEditorActivity;
import net.tornerel.roadrunner.logsubmitter.MyNotifier;
import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.providers.ServiceProvider;
import net.tornerel.roadrunner.shared.DatabaseOpener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import standin.host.RobolectricHost;
import standin.okapi.OkapiStandIn;

/**
 * A fresh app per test: the app's singletons forgotten (Robolectric keeps static fields between
 * tests), and the OKAPI stand-in running with user alice and cache OP1234.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    /**
     * The OKAPI server for this test; tests change its data and flags directly.
     */
    protected OkapiStandIn okapi;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each named field is a static cache or singleton of the app; a field name that is not
        // found makes the test fail with NoSuchFieldException.
        forget(DatabaseOpener.class, "instance");
        forget(MyNotifier.class, "instance");
        forget(ServiceProvider.class, "all");
        forget(Profile.class, "last_used_profile_uuid");
        forget(Profile.class, "cache");
        forget(UnsubmittedLogEntry.class, "cache");
        forget(UnsubmittedLogEntry.class, "statusChangeListeners");
        // Clears the WorkManager instance kept from an earlier test, so getInstance builds a new
        // one.
        WorkManagerImpl.setDelegate(null);
        RobolectricHost.goOnline();
        okapi = OkapiStandIn.start();
        // alice is the user that linkedProfile("alice") is granted access as.
        okapi.users.put("alice", "uuid-alice");
        okapi.caches.put("OP1234", new OkapiStandIn.Cache("OP1234", "Old mill", "https://opencaching.pl/viewcache.php?wp=OP1234", "secret"));
    }

    @After
    public void stop() {
        // Cancels pending work so that no send from this test runs into the next one.
        WorkManager.getInstance(app).cancelAllWork();
        okapi.stop();
    }

    /**
     * A non-final field is set to null; a final one must hold a Map or a Collection and is emptied
     * in place. A final field of any other type would fail the cast.
     */
    protected static void forget(Class<?> type, String name) throws ReflectiveOperationException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        final Object value = field.get(null);
        if (!Modifier.isFinal(field.getModifiers()))
            field.set(null, null);
        else if (value instanceof Map)
            ((Map<?, ?>) value).clear();
        else
            ((Collection<?>) value).clear();
    }

    /** Presses a button of the dialog shown last, and lets its handler run. */
    protected static void pressDialogButton(int which) {
        // Handles both the AppCompat and the platform AlertDialog, since either may be shown.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        // Idling the main looper runs the handler that the click posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected ServiceProvider provider() {
        // The first provider in the list, which is the only one getAll registers.
        return ServiceProvider.getAll(app).get(0);
    }

    /** A profile linked to the stand-in as the given user, and named after that user. */
    protected Profile linkedProfile(String user) throws Exception {
        final Profile profile = Profile.create(app);
        // The state holds the granted token text under "tokenPair".
        profile.setProviderState(provider(), new JSONObject().put("tokenPair", okapi.grantAccess(user)));
        // Renaming asks the server for the user name, so the profile ends up named after the user.
        profile.autoRename();
        return profile;
    }

    /** The entry of the log editor that the app started last. */
    protected UnsubmittedLogEntry entryOpenedInTheEditor() {
        final Intent editor = RobolectricHost.nextStarted();
        Assert.assertEquals(LogEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The entry is looked up by the id that the editor intent carries in this extra.
        return UnsubmittedLogEntry.getInstance(app, editor.getStringExtra("net.tornerel.roadrunner.unsubmitted_log_luid"));
    }

    protected UnsubmittedLogEntry entry(String code, Profile author) {
        final UnsubmittedLogEntry entry = UnsubmittedLogEntry.create(app);
        entry.setCacheCode(code);
        // A null author gives an entry with no profile.
        entry.setProfileUuid(author == null ? null : author.getUuid());
        return entry;
    }
}
