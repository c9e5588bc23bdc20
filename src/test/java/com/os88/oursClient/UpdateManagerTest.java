/*
 * Runs Update against a local HTTP server that answers /version.xml with the current descriptor
 * and every other path with the apk bytes. Each test starts the server, then the app, and saves
 * the server's address as the domain. The descriptor field is read on each request, so a test may
 * change it while the server runs. The cases cover a newer version that is downloaded and handed
 * to an install intent, the same version, and three ways the check fails.
 */
package com.os88.oursClient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * These bytes start like a zip file, as an APK does, and are compared byte for byte with the
     * saved file.
     */
    private final byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
    private HttpServer server;
    private String domain;
    private String descriptor;
    private StartedApp app;

    @Before
    public void start() throws Exception {
        // Port 0 takes any free port, which is read back into domain.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/version.xml") ? descriptor.getBytes(UTF_8) : apk;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
        app = new StartedApp();
        app.gap().setDomain(domain);
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        app.close();
    }

    /**
     * Per the tests, version 1 counts as the newest and version 2 as newer.
     */
    private String descriptor(int version) {
        return "<?xml version='1.0' encoding='utf-8'?><update><version>" + version + "</version>"
                + "<name>oursClient.apk</name><url>" + domain + "/oursClient.apk</url></update>";
    }

    private String toastOfUpdate() throws Exception {
        // Resetting keeps a toast from an earlier call from being read as this call's.
        ShadowToast.reset();
        StartedApp.call(() -> app.gap().Update());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        descriptor = descriptor(2);
        StartedApp.call(() -> app.gap().Update());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件更新", shadowOf(dialog).getTitle());
        StartedApp.call(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.activity.getFilesDir(), "oursClient.apk").toPath()));
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries a content URI from the app's file provider, not a file path.
        assertEquals("content://com.os88.oursClient.fileprovider/files/oursClient.apk", install.getData().toString());
    }

    @Test
    public void theSameVersionIsTheNewest() throws Exception {
        descriptor = descriptor(1);
        assertEquals("已经是最新版本", toastOfUpdate());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFailedCheckSaysSo() throws Exception {
        // No version element, then no server, then no domain: each gives the same failure toast
        // and no dialog.
        descriptor = "<update><name>oursClient.apk</name></update>";
        assertEquals("检查更新失败", toastOfUpdate());
        server.stop(0);
        descriptor = descriptor(2);
        assertEquals("检查更新失败", toastOfUpdate());
        app.gap().setDomain("");
        assertEquals("检查更新失败", toastOfUpdate());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
