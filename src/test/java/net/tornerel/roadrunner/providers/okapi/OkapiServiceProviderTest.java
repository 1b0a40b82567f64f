/*
 * Tests what the OKAPI provider puts into a submitted log and how it reports a refused one. Each
 * call goes straight to submitLogEntry with the profile's stored provider state, and the test
 * reads back what the okapi server recorded.
 */
package net.tornerel.roadrunner.providers.okapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.profiles.Profile;

import org.json.JSONObject;
import org.junit.Test;

public class OkapiServiceProviderTest extends AppTestCase {

    @Test
    public void ratingAndRecommendationGoOnlyWithFoundItAndAttended() throws Exception {
        final Profile alice = linkedProfile("alice");
        final String[] names = {"Found it", "Didn't find it", "Comment", "Will attend", "Attended"};
        // The loop index serves both as the log type and as the position in okapi.logs. The test
        // therefore relies on type numbers 0 to 4 matching these names in order, and on every
        // submission being accepted and recorded.
        for (int type = 0; type < names.length; type++) {
            final UnsubmittedLogEntry entry = entry("OP1234", alice);
            entry.setLogType(type);
            entry.setPassword("secret");
            entry.setRating(2);
            entry.setRecommend(true);
            entry.setNeedsMaintenance(true);
            provider().submitLogEntry(alice.getProviderState(provider()), entry, "en");

            final JSONObject log = okapi.logs.get(type);
            assertEquals(names[type], log.getString("logtype"));
            // Only types 0 and 4, Found it and Attended, are expected to carry the rating and the
            // recommendation. needs_maintenance and the "en|en" language pair are expected on all
            // five types.
            final boolean observation = type == 0 || type == 4;
            assertEquals(observation ? "2" : null, log.optString("rating", null));
            assertEquals(observation ? "true" : null, log.optString("recommend", null));
            assertEquals("true", log.getString("needs_maintenance"));
            assertEquals("en|en", log.getString("langpref"));
        }
    }

    @Test
    public void anUnknownCacheIsAnAnswerNotAnError() throws Exception {
        final Profile alice = linkedProfile("alice");
        final JSONObject answer = provider().submitLogEntry(alice.getProviderState(provider()), entry("OP9999", alice), "en");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Geocache OP9999 does not exist.", answer.getString("message"));
    }
}
