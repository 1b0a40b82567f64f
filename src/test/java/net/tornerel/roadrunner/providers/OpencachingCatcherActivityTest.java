/*
 * Checks that an Opencaching link opened from a browser becomes a new entry in the log editor.
 * Each test sends a view intent to whichever activity the manifest resolves for it and then
 * inspects the entry that the editor holds. The second test also queues that entry and lets the
 * log submitter send it to the OkapiStandIn server.
 */
package net.tornerel.roadrunner.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.logsubmitter.LogSubmitterWorker;
import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.profiles.Profile;

import org.junit.Test;

import standin.host.RobolectricHost;

public class OpencachingCatcherActivityTest extends AppTestCase {

    /** Opens the URL as the system would, through the manifest's intent filter. */
    private UnsubmittedLogEntry open(String url) {
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        // resolveActivity gives null when no intent filter matches the browsable view intent, so a
        // broken filter shows up here as a NullPointerException rather than as a failed assertion.
        final String catcher = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        RobolectricHost.launch(view.setClassName(app, catcher));
        return entryOpenedInTheEditor();
    }

    @Test
    public void aCacheUrlBecomesANewEntryOfTheOnlyProfile() throws Exception {
        final Profile alice = linkedProfile("alice");
        final UnsubmittedLogEntry entry = open("https://opencaching.pl/viewcache.php?wp=OP1234");
        assertEquals("OP1234", entry.getCacheCode());
        assertEquals(alice.getUuid(), entry.getProfileUuid());
    }

    @Test
    public void aUrlWithoutCodeIsResolvedWhenSent() throws Exception {
        okapi.caches.put("OP5555", new standin.okapi.OkapiStandIn.Cache("OP5555", "Bridge", "https://opencaching.pl/OP5555", null));
        linkedProfile("alice");
        final UnsubmittedLogEntry entry = open("https://opencaching.pl/OP5555");
        assertNull(entry.getCacheCode());
        entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
        LogSubmitterWorker.enqueueMyself(app);
        // The worker runs in the background, so this loop lets it go on until the okapi server has
        // recorded a log.
        RobolectricHost.await(() -> !okapi.logs.isEmpty());
        assertEquals("OP5555", okapi.logs.get(0).optString("cache_code"));
    }
}
