/*
 * Stand-in for the device that starts the app: Robolectric, the app's host here, starts the
 * launcher activity (SplashActivity) against the content server stand-in, then follows each screen
 * the app opens and prints it. Run with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melmefen.www.splash.SplashActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        HttpServer server = ContentServer.start(new File("stubs/content"), ContentServer.PORT);
        String base = "http://127.0.0.1:" + ContentServer.PORT + "/";
        // The settings the app's debug mode saves point it at the stand-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("tzqu", Context.MODE_PRIVATE).edit()
                .putString("debug_model_state", "1")
                .putString("config_url", base + "config.json")
                .putString("adv_url", base + "adv.json").commit();
        Class<? extends Activity> screen = SplashActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        long quiet_until = 0;
        while (true) {
            if (screen != null) {
                System.out.println("Screen: " + screen.getSimpleName());
                screens.add(Robolectric.buildActivity(screen, intent).setup());
                quiet_until = System.currentTimeMillis() + 10000;
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<? extends Activity> shown : new ArrayList<>(screens)) {
                if (shown.get().isFinishing()) {
                    screens.remove(shown);
                    shown.pause().stop().destroy();
                }
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            screen = intent == null || intent.getComponent() == null ? null
                    : (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (screen == null && System.currentTimeMillis() > quiet_until) {
                break;
            }
            Thread.sleep(100);
        }
        server.stop(0);
    }
}
