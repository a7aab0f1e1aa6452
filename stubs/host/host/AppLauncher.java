/*
 * Stand-in for the device that starts the app: Robolectric, the app's host here, starts the
 * launcher activity (SplashActivity) against the content server stand-in, then follows each screen
 * the app opens and prints it. Run with the README's start command.
 */
package host;

import android.content.Intent;

import com.melmefen.www.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost().serve();
        // The settings the app's debug mode saves point it at the stand-in.
        AppHost.debugMode();
        Intent next = new Intent(RuntimeEnvironment.getApplication(), com.melmefen.www.splash.SplashActivity.class);
        while (next != null && next.getComponent() != null) {
            System.out.println("Screen: " + host.start(next).getClass().getSimpleName());
            next = host.awaitScreen(10000);
        }
        host.stop();
    }
}
