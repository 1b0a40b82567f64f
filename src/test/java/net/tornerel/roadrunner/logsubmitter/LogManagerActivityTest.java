/*
 * Tests the list of unsubmitted log entries. It checks that the rows show each entry's type, code,
 * author, comment and error, that a row opens the editor on its entry, and that a new entry by
 * cache code gets the last-used profile. It also checks that each menu item starts the expected
 * intent and how getTimeString formats times relative to now. Screens are read as text through
 * RobolectricHost, and started activities are taken in order from nextStarted.
 */
package net.tornerel.roadrunner.logsubmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.profiles.ProfileManagerActivity;
import net.tornerel.roadrunner.shared.ISO8601;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.host.RobolectricHost;

public class LogManagerActivityTest extends AppTestCase {

    /**
     * Starts the manager with a plain intent, since it needs no extras.
     */
    private LogManagerActivity launch() {
        return RobolectricHost.launch(new Intent(app, LogManagerActivity.class));
    }

    @Test
    public void rowsShowTheEntriesAndTheirNamesOnceSynced() throws Exception {
        final Profile alice = linkedProfile("alice");
        final UnsubmittedLogEntry found = entry("OP1234", alice);
        found.setComment("Nice walk");
        // A second entry for the same cache, with a different log type and an error message, so
        // both row variants appear on one screen.
        final UnsubmittedLogEntry refused = entry("OP1234", alice);
        refused.setLogType(UnsubmittedLogEntry.TYPE_DIDNT_FIND_IT);
        refused.setErrorMessage("Invalid password.");

        final LogManagerActivity list = launch();
        final String screen = RobolectricHost.screen(list);
        for (String text : new String[] {"Found it", "Didn't find it", "OP1234", "alice", "Nice walk", "Invalid password."})
            assertTrue(text, screen.contains(text));
        // The cache's name is not checked on the first read; the test polls until it shows,
        // because names arrive after a sync.
        RobolectricHost.await(() -> RobolectricHost.screen(list).contains("Old mill"));

        final RecyclerView rows = list.findViewById(R.id.log_entries_view);
        // Clicks the row whose comment matches, then expects the editor to start with that entry's
        // luid.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.comment)).getText().toString().equals("Nice walk"))
                rows.getChildAt(i).performClick();
        assertEquals(found.getLuid(), RobolectricHost.nextStarted().getStringExtra("net.tornerel.roadrunner.unsubmitted_log_luid"));
    }

    @Test
    public void aNewEntryByCodeOpensTheEditorWithTheLastUsedProfile() throws Exception {
        final Profile alice = linkedProfile("alice");
        alice.setAsLastUsed();
        shadowOf(launch()).clickMenuItem(R.id.log_manager_menu_add_custom);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final EditText code = dialog.findViewById(R.id.custom_cachecode);
        // With "op1" the OK button stays disabled; one more character, "op12", enables it.
        code.setText("op1");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        code.setText("op12");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        final UnsubmittedLogEntry entry = entryOpenedInTheEditor();
        // The typed lowercase code is stored in upper case, so "op12" becomes "OP12".
        assertEquals("OP12", entry.getCacheCode());
        // With no author chosen in the dialog, the new entry takes the profile marked last used at
        // the start of the test.
        assertEquals(alice.getUuid(), entry.getProfileUuid());
    }

    @Test
    public void menuLinksOpenTheirScreens() {
        final LogManagerActivity list = launch();
        shadowOf(list).clickMenuItem(R.id.log_manager_menu_user_profiles);
        assertEquals(ProfileManagerActivity.class.getName(), RobolectricHost.nextStarted().getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.log_manager__menu__translations);
        // The translations item asks first; after OK, the started intent wraps the mail intent in
        // EXTRA_INTENT, which is unwrapped here.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        final Intent translations = RobolectricHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, translations.getAction());
        assertTrue(translations.getData().getSchemeSpecificPart().startsWith("developer@mail.example?subject=Translation"));

        // The mail item starts at once, with no dialog, and its subject begins with the app name
        // and version.
        shadowOf(list).clickMenuItem(R.id.log_manager__menu__send_me_an_email);
        final Intent mail = RobolectricHost.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getData().getSchemeSpecificPart().startsWith("developer@mail.example?subject=Roadrunner 2.1.3"));

        shadowOf(list).clickMenuItem(R.id.log_manager_menu_notification_settings);
        final Intent settings = RobolectricHost.nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The notification settings screen is aimed at this app by the package extra.
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(list).clickMenuItem(R.id.log_manager__menu__google_play);
        assertEquals("market://details?id=net.tornerel.roadrunner", RobolectricHost.nextStarted().getDataString());

        shadowOf(list).clickMenuItem(R.id.log_manager__menu__forum_ocpl);
        assertEquals("forum.opencaching.pl", RobolectricHost.nextStarted().getData().getHost());
    }

    @Test
    public void timesShowAsPlaceholderTimeOrDate() {
        final LogManagerActivity list = launch();
        final Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, 1);
        // A time one day ahead is shown as the placeholder "Later".
        assertEquals("Later", list.getTimeString(ISO8601.fromCalendar(when)));
        when.add(Calendar.DATE, -1);
        // The calendar is now one minute in the past, which the manager shows as a time of day in
        // the device's time format.
        when.add(Calendar.MINUTE, -1);
        assertEquals(DateFormat.getTimeFormat(list).format(when.getTime()), list.getTimeString(ISO8601.fromCalendar(when)));
        // Now three days and one minute in the past, which is shown as a date instead.
        when.add(Calendar.DATE, -3);
        assertEquals(DateFormat.getDateFormat(list).format(when.getTime()), list.getTimeString(ISO8601.fromCalendar(when)));
        // A string that does not parse as ISO 8601 gives null rather than an exception.
        assertNull(list.getTimeString("yesterday"));
    }
}
