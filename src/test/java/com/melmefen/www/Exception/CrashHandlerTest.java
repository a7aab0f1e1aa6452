/*
 * Checks that application start registers CrashHandler, then re-inits it on top of a recording
 * handler and crashes a thread named worker. It expects the exception to reach the recording
 * handler and the log file on external storage to hold the formatted entry.
 */
package com.melmefen.www.Exception;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtExceptionIsRecordedInTheLogThenHandedOn() throws Exception {
        // The application registers the handler when it starts.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        List<Throwable> handed_on = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed_on.add(error));
        // Calling init after replacing the default makes the recording lambda the handler that
        // CrashHandler passes exceptions on to.
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        crashing.start();
        // The handler runs on the dying thread, so join ensures both the handing-on and the log
        // write have finished before the checks.
        crashing.join();
        assertEquals("boom", handed_on.get(0).getMessage());
        File log = new File(Environment.getExternalStorageDirectory(), "tzquLogs/log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The expected line shows that LogUtils.e writes "ERROR:", the tag, "-->" and then the
        // message.
        assertTrue(text.contains("ERROR:CrashHandler-->线程 worker 崩溃: java.lang.IllegalStateException: boom"));
    }
}
