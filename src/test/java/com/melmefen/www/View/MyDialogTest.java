/*
 * Drives the update dialog that the main page shows when the served content offers a newer
 * version. The tests cover downloading the package with progress, a response without a length, the
 * signature check before the installer opens, a download failure, the forced-update confirmation
 * that ends the app, and the one-button info dialog. Each test serves content through its own
 * AppHost, and tearDown stops the screens and the server.
 */
package com.melmefen.www.View;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmefen.www.AppHost;
import com.melmefen.www.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyDialogTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh host with no
     * screens left over from another test.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws InterruptedException {
        host.stop();
    }

    /** The update dialog the main page shows at start for the served android.json. */
    private Dialog updateDialog() throws Exception {
        // mainPage waits until the splash has merged the served config and then skips to the main
        // page, so the latest dialog at that point is the update dialog.
        host.mainPage();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theUpdateDownloadsThePackageWithProgressAndRefusesAnUnsignedOne() throws Exception {
        host.serve();
        Dialog dialog = updateDialog();
        assertEquals("新版本2.0: 修复了已知问题", text(dialog, R.id.dialog_sub_title));
        // The left button starts the download: the button row hides and the progress area takes
        // its place.
        dialog.findViewById(R.id.dialog_btn_left).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_btns_layout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_progress_area).getVisibility());
        // The dialog closes itself when the download ends; runUntil keeps idling the main looper
        // so that progress updates posted during the download are applied.
        assertTrue(host.runUntil(() -> !dialog.isShowing(), 5000));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.dialog_progress)).getProgress());
        assertEquals("100 %", text(dialog, R.id.dialog_progress_text));
        File apk = new File(Environment.getExternalStorageDirectory(), "download/app-release.apk");
        // The package saved under download on external storage must equal the served file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File(host.content, "app-release.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // No screen opens, because no signatures were set for this run and the downloaded package
        // is not handed to the installer.
        assertNull(AppHost.nextScreen());
    }

    @Test
    public void aPackageSentWithoutItsLengthShowsNoNegativeProgress() throws Exception {
        host.serve();
        // Port 0 picks a free port. A length of 0 in sendResponseHeaders makes the JDK server send
        // the body chunked, with no Content-Length, and the handler then writes 4096 zero bytes.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        chunked.start();
        File info = new File(host.content, "res/android.json");
        // Replacing the base address in the served android.json points the package download at the
        // chunked server.
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath()), "UTF-8")
                .replace(AppHost.BASE, "http://127.0.0.1:" + chunked.getAddress().getPort() + "/").getBytes("UTF-8"));
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.dialog_btn_left).performClick();
        assertTrue(host.runUntil(() -> !dialog.isShowing(), 5000));
        chunked.stop(0);
        // With no known total, the text stays at "0 %" instead of showing a negative percentage.
        assertEquals("0 %", text(dialog, R.id.dialog_progress_text));
    }

    @Test
    public void onlyAPackageSignedLikeTheAppOpensTheInstaller() throws Exception {
        host.serve();
        Dialog dialog = updateDialog();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // The installed app reports signature 0a0b, and the loop offers an archive signed 0c0d
        // first and one signed 0a0b second.
        shadowOf(pm).getInternalMutablePackageInfo(name).signatures = new Signature[] {new Signature("0a0b")};
        String apk = new File(Environment.getExternalStorageDirectory(), "download/app-release.apk").getPath();
        for (String signature : new String[] {"0c0d", "0a0b"}) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = name;
            archive.signatures = new Signature[] {new Signature(signature)};
            // From here on, the package manager reports this info for the archive at the download
            // path.
            shadowOf(pm).setPackageArchiveInfo(apk, archive);
            // On the second pass, this is the fresh dialog opened by the **update link at the end
            // of the first pass.
            Dialog update = ShadowDialog.getLatestDialog();
            update.findViewById(R.id.dialog_btn_left).performClick();
            assertTrue(host.runUntil(() -> !update.isShowing(), 5000));
            Intent installer = AppHost.nextScreen();
            if (signature.equals("0c0d")) {
                assertNull(installer);
                ProgressWebView page = host.front().findViewById(R.id.web_view);
                // After the refused package the dialog is gone, so the **update link opens a new
                // update dialog for the next round.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "**update");
            } else {
                // A matching signature opens a VIEW intent with the file URI and the
                // package-archive MIME type.
                assertEquals(Intent.ACTION_VIEW, installer.getAction());
                assertEquals("file://" + apk, installer.getDataString());
                assertEquals("application/vnd.android.package-archive", installer.getType());
            }
        }
    }

    @Test
    public void aDownloadErrorClosesTheDialogWithANotice() throws Exception {
        // Serving the content without app-release.apk makes the download fail, which closes the
        // dialog and shows the error toast.
        host.serve("app-release.apk");
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.dialog_btn_left).performClick();
        assertTrue(host.runUntil(() -> !dialog.isShowing(), 5000));
        assertEquals("下载文件出错,请联系后台技术人员或稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedForcedUpdatesAskAgainThenEndTheApp() throws Exception {
        host.serve();
        File info = new File(host.content, "res/android.json");
        // Changing if_force from 0 to 1 in the served android.json makes the offered update
        // forced.
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath()), "UTF-8")
                .replace("\"if_force\": 0", "\"if_force\": 1").getBytes("UTF-8"));
        Dialog forced = updateDialog();
        // Declining a forced update closes it and opens a confirmation dialog in its place.
        forced.findViewById(R.id.dialog_btn_right).performClick();
        assertFalse(forced.isShowing());
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals("您确定么?", text(sure, R.id.dialog_title));
        assertEquals(sure.getContext().getString(R.string.cancel_update_warning), text(sure, R.id.dialog_sub_title));
        // The confirmation's right button ends the app, and assertExits turns that exit call into
        // an exception so the test keeps running.
        AppHost.assertExits(() -> sure.findViewById(R.id.dialog_btn_right).performClick());
        // Because the exit was only intercepted, the same confirmation is still showing, and its
        // left button starts the download inside it.
        sure.findViewById(R.id.dialog_btn_left).performClick();
        assertEquals(View.VISIBLE, sure.findViewById(R.id.dialog_progress_area).getVisibility());
        assertTrue(host.runUntil(() -> !sure.isShowing(), 5000));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "download/app-release.apk").exists());
    }

    @Test
    public void theInfoDialogHasOneButtonThatClosesIt() throws Exception {
        // With no serve call there is no content server, so mainPage does not wait for a config
        // update, and the **update link below shows the already-latest notice.
        ProgressWebView web = host.mainPage().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "**update");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("当前已经是最新版本,无需更新", text(info, R.id.dialog_sub_title));
        // Hiding the right button leaves the left one as the only button, and it closes the
        // dialog.
        assertEquals(View.GONE, info.findViewById(R.id.dialog_btn_right).getVisibility());
        info.findViewById(R.id.dialog_btn_left).performClick();
        assertFalse(info.isShowing());
    }
}
