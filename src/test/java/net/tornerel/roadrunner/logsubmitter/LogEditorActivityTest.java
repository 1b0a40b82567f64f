/*
 * Drives the log editor through Robolectric against entries made by the test base, checking that
 * each widget writes straight into the UnsubmittedLogEntry rather than waiting for a save. Every
 * test creates its entry first and then opens the editor on that entry's luid, because the
 * activity finds its entry by that extra. The tests also cover four other cases: opening a queued
 * entry, choosing or adding the author through the profile selector, the confirmation before
 * deleting, and the browser intents the menu builds, including the toast shown when nothing can
 * handle them.
 */
package net.tornerel.roadrunner.logsubmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.profiles.ProfileEditorActivity;
import net.tornerel.roadrunner.providers.okapi.OpencachingCatcherActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.RobolectricHost;

public class LogEditorActivityTest extends AppTestCase {

    /**
     * Opens the editor on an existing entry by passing its luid under the extra key the activity
     * reads, and returns the started activity.
     */
    private LogEditorActivity edit(UnsubmittedLogEntry entry) {
        return RobolectricHost.launch(new Intent(app, LogEditorActivity.class)
                .putExtra("net.tornerel.roadrunner.unsubmitted_log_luid", entry.getLuid()));
    }

    @Test
    public void eachEditIsStoredOnTheEntry() throws Exception {
        final UnsubmittedLogEntry entry = entry("OP1234", linkedProfile("alice"));
        // Starts from a clean flag, so the check after saving shows that the save cleared the flag
        // the edits had set.
        entry.clearSemiDirty();
        final LogEditorActivity editor = edit(entry);

        ((EditText) editor.findViewById(R.id.comment)).setText("Lovely place");
        ((EditText) editor.findViewById(R.id.password)).setText("secret");
        ((RatingBar) editor.findViewById(R.id.rating)).setRating(3);
        // The rating is already on the entry here, before any save, so the editor copies widget
        // changes into the entry as they happen.
        assertEquals(3, (int) entry.getRating());
        // Removing the rating sets it to 0, as the check further down confirms, even though the
        // bar was just set to 3.
        editor.findViewById(R.id.remove_rating).performClick();
        editor.findViewById(R.id.recommend).performClick();
        editor.findViewById(R.id.needs_maintenance).performClick();
        editor.findViewById(R.id.logentry_date).performClick();
        final DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in the picker, so (2024, 0, 2) means January 2, which is stored as
        // "2024-01-02".
        date.updateDate(2024, 0, 2);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.logentry_time).performClick();
        final TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(13, 45);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        final AutoCompleteTextView type = editor.findViewById(R.id.logtype);
        // Calls the dropdown's item listener directly, with the type constant as the clicked
        // position, so the position picked is taken as the log type.
        type.getOnItemClickListener().onItemClick(null, type, UnsubmittedLogEntry.TYPE_COMMENT, 0);

        assertEquals("Lovely place", entry.getComment());
        assertEquals("secret", entry.getPassword());
        assertEquals(0, (int) entry.getRating());
        assertTrue(entry.getRecommend());
        assertTrue(entry.getNeedsMaintenance());
        // Only the prefix up to the minutes is checked, because the stored time also carries
        // seconds and an offset.
        assertTrue(entry.getDatetime().startsWith("2024-01-02T13:45"));
        assertEquals(UnsubmittedLogEntry.TYPE_COMMENT, entry.getLogType());
        // Switching to the comment type hides the whole rating section.
        assertEquals(View.GONE, editor.findViewById(R.id.rating_section).getVisibility());

        // Saving a draft clears the semi-dirty flag and confirms with a toast.
        shadowOf(editor).clickMenuItem(R.id.menuitem_save_draft);
        assertFalse(entry.isSemiDirty());
        assertEquals("Draft saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQueuedEntryOpenedGoesBackToDraft() throws Exception {
        final UnsubmittedLogEntry entry = entry("OP1234", null);
        // The test puts the entry in the queue before opening it, so the editor's effect on the
        // status can be seen.
        entry.setStatus(UnsubmittedLogEntry.STATUS_QUEUED);
        edit(entry);
        assertEquals(UnsubmittedLogEntry.STATUS_DRAFT, entry.getStatus());
    }

    /**
     * Finds rows in the latest dialog's profile list by their shown name and clicks each match;
     * only rows currently laid out as children of the RecyclerView are searched.
     */
    private void clickProfileRow(String name) {
        final RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.existing_profile_list_view);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.profile_name)).getText().toString().equals(name))
                rows.getChildAt(i).performClick();
    }

    @Test
    public void theAuthorIsChosenOrAddedInTheSelector() throws Exception {
        final Profile alice = linkedProfile("alice");
        final UnsubmittedLogEntry entry = entry("OP1234", null);
        final LogEditorActivity editor = edit(entry);

        // First opening of the author selector, while the entry has no profile: the add-new row
        // starts the profile editor.
        editor.findViewById(R.id.logentry_author).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_new_profile_view).performClick();
        final Intent profileEditor = RobolectricHost.nextStarted();
        assertEquals(ProfileEditorActivity.class.getName(), profileEditor.getComponent().getClassName());
        // The new profile's uuid is already set on the entry by the time the editor is started.
        assertEquals(profileEditor.getStringExtra("net.tornerel.roadrunner.profile_uuid"), entry.getProfileUuid());

        editor.findViewById(R.id.logentry_author).performClick();
        RobolectricHost.await(() -> true);
        // On the second opening, the add-new row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.add_new_profile_view).getVisibility());
        clickProfileRow("alice");
        assertEquals(alice.getUuid(), entry.getProfileUuid());
        // Picking a row does three things: it sets the entry's profile, marks that profile as last
        // used, and shows its name in the author field.
        assertEquals(alice, Profile.getLastUsed(app));
        assertEquals("alice", ((TextView) editor.findViewById(R.id.logentry_author)).getText().toString());
    }

    @Test
    public void deletingAsksFirst() {
        final UnsubmittedLogEntry entry = entry("OP1234", null);
        final LogEditorActivity editor = edit(entry);
        // Cancelling the first delete dialog leaves the entry stored; confirming the second
        // removes it and closes the editor.
        shadowOf(editor).clickMenuItem(R.id.menuitem_delete);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(entry, UnsubmittedLogEntry.getInstance(app, entry.getLuid()));
        shadowOf(editor).clickMenuItem(R.id.menuitem_delete);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(UnsubmittedLogEntry.getInstance(app, entry.getLuid()));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theCachePageAndGeoKretyOpenInTheBrowser() throws Exception {
        final LogEditorActivity editor = edit(entry("OP1234", linkedProfile("alice")));
        shadowOf(editor).clickMenuItem(R.id.menuitem_launch_opencaching);
        final Intent page = RobolectricHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://opencaching.pl/viewcache.php?wp=OP1234", page.getDataString());
        // The view intent carries a selector in the browser category, so it is aimed at a browser
        // app.
        assertTrue(page.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        shadowOf(editor).clickMenuItem(R.id.menuitem_launch_geokrety);
        final Intent geokrety = RobolectricHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, geokrety.getAction());
        // The GeoKrety link carries the cache code and the author's user name as query parameters.
        assertEquals("geokrety.org", geokrety.getData().getHost());
        assertEquals("OP1234", geokrety.getData().getQueryParameter("wpt"));
        assertEquals("alice", geokrety.getData().getQueryParameter("username"));

        // A phone without a browser: Robolectric skips the selector, so the app's own catcher goes too.
        shadowOf(app).checkActivities(true);
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, OpencachingCatcherActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        shadowOf(editor).clickMenuItem(R.id.menuitem_launch_opencaching);
        // The failure is caught and reported with the generic error toast, instead of escaping
        // from the menu handler.
        assertEquals(app.getString(R.string.generic__something_went_wrong), ShadowToast.getTextOfLatestToast());
    }
}
