/*
 * Checks the rules UnsubmittedLogEntry enforces. Status can only move along certain edges, and a
 * bad move throws InvalidState. Only drafts may have their content changed, while the cache code
 * and author may always change. A sending status is persisted as queued, the cache code comes back
 * in upper case, and ratings must stay within zero to five.
 */
package net.tornerel.roadrunner.logsubmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import net.tornerel.roadrunner.AppTestCase;

import org.junit.Test;

public class UnsubmittedLogEntryTest extends AppTestCase {

    @Test
    public void onlyTheAllowedStatusMovesAreTaken() throws Exception {
        final UnsubmittedLogEntry entry = entry("OP1234", null);
        // A new entry starts as a draft; moving it straight to sending, or to draft again, is
        // refused.
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setStatus(UnsubmittedLogEntry.STATUS_SENDING));
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setStatus(UnsubmittedLogEntry.STATUS_DRAFT));
        entry.setErrorMessage("Invalid password.");
        // Queuing clears any earlier error message.
        entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
        assertEquals("", entry.getErrorMessage());
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED));
        // These moves are all allowed: queued to sending, sending to queued, queued to draft,
        // draft to queued, queued to sending and sending to draft.
        entry.setStatus(UnsubmittedLogEntry.STATUS_SENDING);
        entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
        entry.setStatus(UnsubmittedLogEntry.STATUS_DRAFT);
        entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
        entry.setStatus(UnsubmittedLogEntry.STATUS_SENDING);
        entry.setStatus(UnsubmittedLogEntry.STATUS_DRAFT);
        entry.delete();
        // After deletion, every status change is refused.
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setStatus(UnsubmittedLogEntry.STATUS_DRAFT));
    }

    @Test
    public void onlyDraftsCanBeEditedButTheCodeAndAuthorAlways() throws Exception {
        final UnsubmittedLogEntry entry = entry("OP1234", null);
        entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
        // In the queue, every content setter throws, and so does clearing the semi-dirty flag.
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setComment("x"));
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setDatetime("2024-01-02T13:45:00+00:00"));
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setLogType(1));
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setPassword("x"));
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setRating(1));
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setRecommend(true));
        assertThrows(UnsubmittedLogEntry.InvalidState.class, () -> entry.setNeedsMaintenance(true));
        assertThrows(UnsubmittedLogEntry.InvalidState.class, entry::clearSemiDirty);
        // The cache code and profile uuid can still be changed while queued.
        entry.setCacheCode("OP5555");
        entry.setProfileUuid("someone");
        assertEquals("OP5555", entry.getCacheCode());
    }

    @Test
    public void aSendingEntryIsStoredAsQueued() throws Exception {
        final UnsubmittedLogEntry entry = entry("op1234", null);
        entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
        entry.setStatus(UnsubmittedLogEntry.STATUS_SENDING);
        // Clears the class's in-memory cache, so the lookup below reads the entry back from
        // storage.
        forget(UnsubmittedLogEntry.class, "cache");
        final UnsubmittedLogEntry reloaded = UnsubmittedLogEntry.getInstance(app, entry.getLuid());
        // A sending status is stored as queued, so a reload never finds an entry stuck in sending.
        assertEquals(UnsubmittedLogEntry.STATUS_QUEUED, reloaded.getStatus());
        // The lowercase "op1234" comes back as "OP1234".
        assertEquals("OP1234", reloaded.getCacheCode());
    }

    @Test
    public void ratingsGoFromZeroToFive() throws Exception {
        final UnsubmittedLogEntry entry = entry("OP1234", null);
        entry.setRating(5);
        // 6 and -1 both throw, and the rating stays at the last valid value, 5.
        assertThrows(RuntimeException.class, () -> entry.setRating(6));
        assertThrows(RuntimeException.class, () -> entry.setRating(-1));
        assertEquals(5, (int) entry.getRating());
    }
}
