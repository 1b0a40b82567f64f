/*
 * The start command (mvn -q -Pstart test): starts the app in Robolectric as a phone would, with
 * the OKAPI stand-in running and the provider's settings pointing at it, then prints the screen
 * that the app lands on.
 */
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.okapi.OkapiStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        final OkapiStandIn okapi = OkapiStandIn.start();
        final Application app = RuntimeEnvironment.getApplication();
        RobolectricHost.goOnline();
        final Activity main = RobolectricHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        RobolectricHost.await(main::isFinishing);
        final Intent next = RobolectricHost.nextStarted();
        final Activity screen = RobolectricHost.launch(next);
        RobolectricHost.await(() -> true);
        System.out.println("\n=== The app shows:\n" + RobolectricHost.screen(screen));
        okapi.stop();
    }
}
