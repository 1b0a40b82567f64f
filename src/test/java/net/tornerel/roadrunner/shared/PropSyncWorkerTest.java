/*
 * Tests that the prop sync worker stores cache names on entries. When the profile's access has
 * been revoked, the worker must still record the sync time.
 */
package net.tornerel.roadrunner.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;

import org.junit.Test;

import standin.host.RobolectricHost;

public class PropSyncWorkerTest extends AppTestCase {

    /**
     * Forces a full resync, then runs the main looper until the first WorkInfo of the worker's
     * unique work is SUCCEEDED. A failed or cancelled run never matches, so it ends in the host's
     * timeout.
     */
    private void sync() {
        PropSyncWorker.forceFullResync(app);
        RobolectricHost.await(() -> {
            try {
                final java.util.List<WorkInfo> infos = WorkManager.getInstance(app)
                        .getWorkInfosForUniqueWork(PropSyncWorker.class.getCanonicalName()).get();
                return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void entriesGetTheirCacheNames() throws Exception {
        linkedProfile("alice");
        final UnsubmittedLogEntry entry = entry("OP1234", null);
        sync();
        assertEquals("Old mill", entry.getSyncedPropName());
        assertNotNull(entry.getLastPropSyncDatetime());
    }

    @Test
    public void revokedAccessStoresOnlyTheTime() throws Exception {
        linkedProfile("alice");
        // After revoking, every request signed with alice's access token gets a 401, yet the
        // worker is still expected to stamp the time.
        okapi.revokeAccess("alice");
        final UnsubmittedLogEntry entry = entry("OP1234", null);
        sync();
        assertNull(entry.getSyncedPropName());
        assertNotNull(entry.getLastPropSyncDatetime());
    }
}
