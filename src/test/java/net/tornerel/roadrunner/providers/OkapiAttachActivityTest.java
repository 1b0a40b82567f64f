/*
 * Walks the OAuth linking of a provider account, starting from a tick in the profile editor.
 * Ticking the box starts StateSaverWrapperActivity and then OkapiAttachActivity, and the login
 * button leads either to a browser intent or to a toast. The test follows the authorize page's
 * redirect by hand and feeds the callback to a recreated attach activity. Its result goes back to
 * the wrapper, which ends with RESULT_OK, while the profile gets its name and token pair.
 */
package net.tornerel.roadrunner.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.net.HttpURLConnection;
import java.net.URL;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.R;
import net.tornerel.roadrunner.profiles.Profile;
import net.tornerel.roadrunner.profiles.ProfileEditorActivity;
import net.tornerel.roadrunner.providers.okapi.OkapiAttachActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.host.RobolectricHost;

public class OkapiAttachActivityTest extends AppTestCase {

    /**
     * The profile and the two controllers are set in tickAndLogIn and read by the tests
     * afterwards.
     */
    private Profile profile;
    private ActivityController<StateSaverWrapperActivity> wrapper;
    private ActivityController<OkapiAttachActivity> attach;

    /** From the profile editor: tick the site and press login; gives what the app opens next. */
    private Intent tickAndLogIn() {
        // A new profile with no name yet, so the test can see the name filled in by the link.
        profile = Profile.create(app);
        final Intent editorIntent = new Intent(app, ProfileEditorActivity.class).putExtra("net.tornerel.roadrunner.profile_uuid", profile.getUuid());
        final ProfileEditorActivity editor = RobolectricHost.launch(editorIntent);
        ((CheckBox) ((LinearLayout) editor.findViewById(R.id.profile_editor_sites)).getChildAt(0).findViewById(R.id.checkbox)).performClick();
        // Ticking the box starts two activities in this order: the wrapper first, then the attach
        // activity.
        wrapper = Robolectric.buildActivity(StateSaverWrapperActivity.class, RobolectricHost.nextStarted()).setup();
        attach = Robolectric.buildActivity(OkapiAttachActivity.class, RobolectricHost.nextStarted()).setup();
        attach.get().findViewById(R.id.login).performClick();
        // A one-element array lets the lambda store the started intent; it stays null when a toast
        // appears first.
        final Intent[] next = new Intent[1];
        RobolectricHost.await(() -> (next[0] = RobolectricHost.nextStarted()) != null || ShadowToast.getLatestToast() != null);
        return next[0];
    }

    @Test
    public void tickingTheSiteLinksItByOAuth() throws Exception {
        final Intent browser = tickAndLogIn();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The user allows access on the site's page, which redirects to the callback. Like a
        // browser, the test encodes the "|" of the URL.
        final HttpURLConnection page = (HttpURLConnection) new URL(browser.getData().toString().replace("|", "%7C") + "&user=alice").openConnection();
        // Redirects are not followed, so the Location header still holds the callback URL.
        page.setInstanceFollowRedirects(false);
        final Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // The callback URL must resolve to the attach activity through the app's manifest.
        assertEquals(OkapiAttachActivity.class.getName(), app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        // The activity is destroyed and recreated before the callback arrives, so the callback has
        // to be handled from saved state.
        attach.recreate();
        attach.newIntent(callback);
        final Intent[] result = new Intent[1];
        RobolectricHost.await(() -> (result[0] = RobolectricHost.nextStarted()) != null);
        // Hands the attach activity's result to the wrapper, which then sets RESULT_OK.
        wrapper.newIntent(result[0]);

        assertEquals(Activity.RESULT_OK, shadowOf(wrapper.get()).getResultCode());
        // The profile's name comes from the site's user and is filled in later, so the test polls
        // for it.
        RobolectricHost.await(() -> "alice".equals(profile.getNameOrNull()));
        assertTrue(profile.getProviderState(provider()).getString("tokenPair").startsWith("oauth_token="));
    }

    @Test
    public void aRefusedRequestTokenIsShownAndLinksNothing() {
        // With no consumers, the server refuses the request token, so login ends in a toast and
        // nothing is linked.
        okapi.consumers.clear();
        assertNull(tickAndLogIn());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("request token"));
        // The login row stays visible, so the user can try again.
        assertEquals(View.VISIBLE, attach.get().findViewById(R.id.login_row).getVisibility());
        assertNull(profile.getProviderState(provider()));
    }
}
