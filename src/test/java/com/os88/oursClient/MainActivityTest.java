/*
 * Checks the bridge through a fresh StartedApp per test, closed after each one: the start page and
 * the saved domain, page loads inside the www asset folder, and the exit flow from the dialog to a
 * finishing activity. Calls that load pages or show dialogs go through StartedApp.call, so posted
 * work has run before the URL or the dialog is checked.
 */
package com.os88.oursClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WWW = "file:///android_asset/www/";
    private StartedApp app;

    @Before
    public void start() throws Exception {
        app = new StartedApp();
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    @Test
    public void startsOnTheLaunchPageWithTheBridgeAndKeepsTheDomain() throws Exception {
        assertEquals(WWW + "index.html", app.url());
        assertTrue(app.bridge instanceof oursGap);
        assertTrue(app.gap().setDomain("http://127.0.0.1:8000"));
        assertTrue(new File(app.activity.getFilesDir(), "oursClient.xml").isFile());
        // A second oursGap on the same activity reads the value back, so the domain outlives the
        // instance that set it.
        assertEquals("http://127.0.0.1:8000", new oursGap(app.activity).getDomain());
    }

    @Test
    public void domainIsEmptyWhenNoneOrAnEmptyOneIsSaved() {
        // Each test starts with no saved domain, and an empty domain that is saved also reads back
        // as empty.
        assertEquals("", app.gap().getDomain());
        app.gap().setDomain("");
        assertEquals("", app.gap().getDomain());
    }

    @Test
    public void loadUrlOpensPagesInTheFolderAndRefusesDotDot() throws Exception {
        StartedApp.call(() -> app.gap().Logout());
        assertEquals(WWW + "logout.html", app.url());
        assertTrue(StartedApp.call(() -> app.gap().loadUrl("index.html")));
        assertEquals(WWW + "index.html", app.url());
        // ".." is refused with false whether it is written with slashes or backslashes, and the
        // page stays on index.html.
        assertFalse(StartedApp.call(() -> app.gap().loadUrl("a/../x.html")));
        assertFalse(StartedApp.call(() -> app.gap().loadUrl("a\\..\\x.html")));
        assertEquals(WWW + "index.html", app.url());
    }

    @Test
    public void finishAsksThenLoadsTheFinishPageWhichEnds() throws Exception {
        StartedApp.call(() -> app.gap().Finish());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("退出程序吗？", shadowOf(dialog).getMessage());
        StartedApp.call(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        // The negative button leaves the launch page loaded.
        assertEquals(WWW + "index.html", app.url());

        StartedApp.call(() -> app.gap().Finish());
        StartedApp.call(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(WWW + "finish.html", app.url());
        // Loading finish.html alone does not finish the activity; only End does.
        assertFalse(app.activity.isFinishing());
        app.gap().End();
        assertTrue(app.activity.isFinishing());
    }
}
