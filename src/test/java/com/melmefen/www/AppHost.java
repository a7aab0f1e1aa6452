package com.melmefen.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melmefen.www.View.ProgressWebView;
import com.melmefen.www.mainpage.MainPageActivity;
import com.melmefen.www.splash.SplashActivity;
import com.melmefen.www.utils.CommonUtils;

import com.sun.net.httpserver.HttpServer;

import host.ContentServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the device's part for the tests: serves the content stand-in and runs the screens. */
public class AppHost {

    public static final String BASE = "http://127.0.0.1:" + ContentServer.PORT + "/";
    private HttpServer server_;
    public File content;
    private final List<ActivityController<? extends Activity>> screens_ = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stopped_ = new ArrayList<>();

    private ActivityController<? extends Activity> top() {
        return screens_.get(screens_.size() - 1);
    }

    /** The screen in front. */
    public Activity front() {
        return top().get();
    }

    /** Serves a copy of stubs/content (in content) without the given files. */
    public AppHost serve(String... missing) throws Exception {
        Path copy = Files.createTempDirectory("content");
        for (File file : new File("stubs/content").listFiles()) {
            copyTree(file.toPath(), copy.resolve(file.getName()));
        }
        for (String name : missing) {
            Files.delete(copy.resolve(name));
        }
        content = copy.toFile();
        server_ = ContentServer.start(content, ContentServer.PORT);
        return this;
    }

    /** The settings debug mode saves, pointing the app at the stand-in. */
    public static void debugMode() {
        prefs("debug_model_state", "1");
        prefs("config_url", BASE + "config.json");
        prefs("adv_url", BASE + "adv.json");
    }

    /** The bundled config, saved as the local one with one option changed. */
    public static void localConfig(String option, Object value) throws Exception {
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("base_config.json")) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            config.getJSONObject("options").put(option, value);
            CommonUtils.SaveJsonObjectToFile(config, dir("configure"), "config.json");
        }
    }

    /** The local config once a launch has merged the served one and cleaned up. */
    public static JSONObject updatedConfig() {
        File configure = dir("configure");
        if (new File(configure, "latest.json").exists() || new File(configure, "temp.json").exists()) {
            return null;
        }
        JSONObject config = CommonUtils.getLocalJsonFile(new File(configure, "config.json"));
        return config != null && BASE.equals(config.optJSONObject("options").optString("base_url")) ? config : null;
    }

    private static void copyTree(Path from, Path to) throws Exception {
        if (Files.isDirectory(from)) {
            Files.createDirectories(to);
            for (File file : from.toFile().listFiles()) {
                copyTree(file.toPath(), to.resolve(file.getName()));
            }
        } else {
            Files.copy(from, to);
        }
    }

    /** The device ends the app: its screens close and what they left running settles. */
    public void stop() throws InterruptedException {
        for (ActivityController<? extends Activity> screen : screens_) {
            screen.get().finish();
        }
        runUntil(() -> false, 1200);
        if (server_ != null) {
            server_.stop(0);
        }
    }

    public static void prefs(String name, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("tzqu", Context.MODE_PRIVATE).edit()
                .putString(name, value).commit();
    }

    public static String prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tzqu", Context.MODE_PRIVATE)
                .getString(name, "0");
    }

    public static File dir(String name) {
        return RuntimeEnvironment.getApplication().getDir(name, Context.MODE_PRIVATE);
    }

    /** Starts the launcher activity as the device does. */
    public SplashActivity launch() {
        return start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (!screens_.isEmpty() && !top().get().isFinishing()) {
                top().pause().stop();
                stopped_.add(top());
            }
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            screens_.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread until the condition holds; ends finished screens as the device does. */
    public boolean runUntil(BooleanSupplier condition, long timeout_ms) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout_ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens_)) {
                if (screen.get().isFinishing()) {
                    screens_.remove(screen);
                    try {
                        screen.pause().stop();
                    } catch (RuntimeException already_stopped) {
                        // Only a screen that still shows is paused and stopped first.
                    }
                    screen.destroy();
                }
            }
            if (!screens_.isEmpty() && stopped_.remove(top())) {
                top().restart().start().resume();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** The user leaves the app (another app comes to the front) while the screen shows. */
    public void background(Activity activity) {
        processes(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        controller(activity).pause().stop();
    }

    /** The user comes back to the screen. */
    public void foreground(Activity activity) {
        processes(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        controller(activity).restart().start().resume();
    }

    private static void processes(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(info));
    }

    /** The device recreates the screen (a rotation) and returns the new one. */
    public Activity recreate(Activity activity) {
        return controller(activity).recreate().get();
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens_) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        throw new AssertionError("not running: " + activity);
    }

    /** Opens the main page the way the app does: the splash, with its update, then skip. */
    public MainPageActivity mainPage() throws InterruptedException {
        debugMode();
        prefs("guide_page_shown_number", "1.0");
        SplashActivity splash = launch();
        if (server_ != null && !runUntil(() -> updatedConfig() != null, 10000)) {
            throw new AssertionError("config not updated");
        }
        splash.findViewById(R.id.skip_button).performClick();
        return follow();
    }

    /** Runs what ends the app, which must end it. */
    public static void assertExits(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            throw new AssertionError("the app did not end");
        } catch (SecurityException exit) {
            // The app asked to end.
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** The next screen the app opened, or null when it opened none. */
    public static Intent nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next screen the app opens within the time, or null when it opens none. */
    public Intent awaitScreen(long timeout_ms) throws InterruptedException {
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextScreen()) != null, timeout_ms);
        return next[0];
    }

    /** Waits for the next screen the app opens and starts it. */
    public <T extends Activity> T follow(long timeout_ms) throws InterruptedException {
        Intent next = awaitScreen(timeout_ms);
        if (next == null) {
            throw new AssertionError("no screen opened");
        }
        return start(next);
    }

    public <T extends Activity> T follow() throws InterruptedException {
        return follow(10000);
    }

    /** A page's script calls the web view's `native` object. */
    public static void callNative(ProgressWebView web, String method, String... args) throws Exception {
        Object js = shadowOf(web).getJavascriptInterface("native");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method call = js.getClass().getMethod(method, types);
        call.setAccessible(true);
        call.invoke(js, (Object[]) args);
    }
}
