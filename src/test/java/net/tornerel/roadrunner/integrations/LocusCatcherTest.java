/*
 * Sends points from LocusMapStandIn into the app's Locus point-tools entry. A point with
 * geocaching data opens the log editor on a new entry whose code is upper-cased and whose author
 * is the profile last used. A point without that data only shows a toast, starts nothing and
 * creates no entry.
 */
package net.tornerel.roadrunner.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import locus.api.objects.extra.Location;
import locus.api.objects.geoData.Point;
import locus.api.objects.geocaching.GeocachingData;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.profiles.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.host.RobolectricHost;
import standin.locus.LocusMapStandIn;

public class LocusCatcherTest extends AppTestCase {

    @Test
    public void aPointWithACacheCodeOpensTheEditorOnANewEntry() throws Exception {
        final Profile alice = linkedProfile("alice");
        // Marking alice as last used is what makes her the author of the new entry.
        alice.setAsLastUsed();
        final LocusMapStandIn locus = new LocusMapStandIn(app);
        final Point point = new Point("Old mill", new Location(50.06, 19.94));
        final GeocachingData gcData = new GeocachingData();
        // The code is given in lower case; the entry must hold it in upper case.
        gcData.setCacheID("op1234");
        point.setGcData(gcData);

        // Opens the app's point tools for the point just added.
        RobolectricHost.launch(locus.pointToolsIntent(locus.addPoint(point)));

        final UnsubmittedLogEntry entry = entryOpenedInTheEditor();
        assertEquals("OP1234", entry.getCacheCode());
        assertEquals(alice.getUuid(), entry.getProfileUuid());
    }

    @Test
    public void aPointWithoutGeocachingDataShowsAnError() {
        final LocusMapStandIn locus = new LocusMapStandIn(app);
        RobolectricHost.launch(locus.pointToolsIntent(locus.addPoint(new Point("Bench", new Location(50.0, 19.0)))));
        // The error toast is checked only by its start.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Locus/QuickFind error"));
        // No activity was started.
        assertNull(RobolectricHost.nextStarted());
        // No entry was created.
        assertTrue(UnsubmittedLogEntry.getAll(app).isEmpty());
    }
}
