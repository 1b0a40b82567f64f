/*
 * Tests the profile manager and profile editor screens. The manager lists profiles with their
 * linked sites, opens the editor on a row, and offers to create a profile when none exist. In the
 * editor, unticking a site or deleting the profile needs confirmation. One test also checks the
 * locks taken when a profile is marked last used while being linked.
 */
package net.tornerel.roadrunner.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;

import androidx.recyclerview.widget.RecyclerView;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.R;

import org.junit.Test;

import standin.host.RobolectricHost;

public class ProfileActivitiesTest extends AppTestCase {

    @Test
    public void theManagerListsProfilesWithTheirSites() throws Exception {
        final Profile alice = linkedProfile("alice");
        final ProfileManagerActivity manager = RobolectricHost.launch(new Intent(app, ProfileManagerActivity.class));
        final String screen = RobolectricHost.screen(manager);
        // Each profile is shown as its name, with its linked site indented on the next line.
        assertTrue(screen.contains("alice\n  opencaching.pl"));
        ((RecyclerView) manager.findViewById(R.id.profile_entries_view)).getChildAt(0).performClick();
        // A row opens the editor for a result, carrying that profile's uuid.
        assertEquals(alice.getUuid(), shadowOf(manager).getNextStartedActivityForResult().intent.getStringExtra("net.tornerel.roadrunner.profile_uuid"));
    }

    @Test
    public void withoutProfilesTheManagerOffersToCreateOne() {
        final ProfileManagerActivity manager = RobolectricHost.launch(new Intent(app, ProfileManagerActivity.class));
        // With no profiles, the manager opens a dialog; OK creates one profile and opens its
        // editor for a result.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Profile.getAll(app).size());
        assertEquals(ProfileEditorActivity.class.getName(), shadowOf(manager).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Deleting that profile empties the list again, so a second manager shows the same dialog;
        // cancelling it closes the manager.
        Profile.getAll(app).get(0).delete();
        final ProfileManagerActivity empty = RobolectricHost.launch(new Intent(app, ProfileManagerActivity.class));
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(empty.isFinishing());
    }

    private ProfileEditorActivity edit(Profile profile) {
        return RobolectricHost.launch(new Intent(app, ProfileEditorActivity.class).putExtra("net.tornerel.roadrunner.profile_uuid", profile.getUuid()));
    }

    @Test
    public void untickingASiteUnlinksItAfterConfirming() throws Exception {
        final Profile alice = linkedProfile("alice");
        // Gets the checkbox in the first site row, which is ticked because the profile is linked.
        final CheckBox site = ((LinearLayout) edit(alice).findViewById(R.id.profile_editor_sites)).getChildAt(0).findViewById(R.id.checkbox);
        assertTrue(site.isChecked());
        site.performClick();
        // Cancelling the confirmation leaves the site ticked; confirming unticks it and clears the
        // profile's state for that provider.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(site.isChecked());
        site.performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(site.isChecked());
        assertNull(alice.getProviderState(provider()));
    }

    @Test
    public void linkingWhileTheProfileIsMarkedLastUsedDoesNotDeadlock() throws Exception {
        final Profile alice = linkedProfile("alice");
        // setAsLastUsed runs on its own thread, so it can be caught blocked on the profile's
        // monitor.
        final Thread marking = new Thread(alice::setAsLastUsed);
        synchronized (alice) {  // as setProviderState holds it
            marking.start();
            // Spins until the thread is blocked, which happens while the test holds the profile's
            // monitor.
            while (marking.getState() != Thread.State.BLOCKED)
                Thread.onSpinWait();
            // Waiting for the profile, it must hold no lock that the commit below takes.
            for (MonitorInfo held : ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {marking.getId()}, true, false)[0].getLockedMonitors())
                assertNotEquals(System.identityHashCode(Profile.class), held.getIdentityHashCode());
            // Runs the provider-state update while still holding the profile; if the waiting
            // thread held the class-wide lock, this call would never return.
            alice.setProviderState(provider(), alice.getProviderState(provider()));
        }
        // The join gives up after 5000 ms, so a stuck thread fails the assertion below instead of
        // hanging the run.
        marking.join(5000);
        assertEquals(alice, Profile.getLastUsed(app));
    }

    @Test
    public void aProfileIsDeletedAfterConfirming() throws Exception {
        // Confirming the delete removes the only profile and closes the editor.
        final ProfileEditorActivity editor = edit(linkedProfile("alice"));
        shadowOf(editor).clickMenuItem(R.id.menuitem_delete_profile);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Profile.getAll(app).isEmpty());
        assertTrue(editor.isFinishing());
    }
}
