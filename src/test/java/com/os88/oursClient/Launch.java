/*
 * Drives MainActivity from the command line. The calls property is split on ';' into steps, and
 * each step either presses a button of the latest dialog or calls an annotated bridge method by
 * reflection. Every step goes through StartedApp.call, so the main looper and any threads it
 * started settle first. Then the step's result, the loaded URL, any new dialog or toast and every
 * started activity are printed. The object that a plain call returns is kept in last for the
 * dotted calls after it, and a -Dpaired printer is paired before the app starts.
 */
package com.os88.oursClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * The start (not a test): MainActivity under Robolectric, driven through oursGap as the pages'
 * script calls it. mvn -q test -Dtest=Launch -Dcalls='name;name:argument;.name:argument;press:positive'
 * [-Dpaired=NAME]: ".name" calls the object that the last call returned; press clicks a button
 * of the latest dialog; -Dpaired pairs a Bluetooth printer of that name first.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String paired = System.getProperty("paired", "");
        BluetoothDevice printer = paired.isEmpty() ? null : StartedApp.pair("00:11:22:33:44:55", paired, 0x0680);
        StartedApp app = new StartedApp();
        System.out.println("loaded: " + app.url());
        Object last = app.bridge;
        AlertDialog dialog = null;
        Toast toast = null;
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isEmpty()) {
                continue;
            }
            String[] nameAndArgument = call.split(":", 2);
            String name = nameAndArgument[0];
            String argument = nameAndArgument.length > 1 ? nameAndArgument[1] : null;
            Object result;
            if (name.equals("press")) {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // Any argument other than "positive" clicks the negative button, and so does no
                // argument at all.
                int button = "positive".equals(argument) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
                result = StartedApp.call(() -> latest.getButton(button).performClick());
            } else {
                // Dotted calls use last without replacing it, so
                // "bPrinter:BP58;.printText:A;.printText:B" sends both texts to the one printer
                // that was returned.
                Object target = name.startsWith(".") ? last : app.bridge;
                result = StartedApp.call(() -> invoke(target, name.replaceFirst("^\\.", ""), argument));
                if (!name.startsWith(".")) {
                    last = result;
                }
            }
            System.out.println(call + " -> " + result);
            System.out.println("  loaded: " + app.url());
            // Dialogs and toasts are compared by reference, so each is printed once, in the step
            // that first showed it.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started;
            // getNextStartedActivity removes each intent it returns, so this loop prints every
            // activity started in this step and prints none twice.
            while ((started = shadowOf(app.activity).getNextStartedActivity()) != null) {
                System.out.println("  started: " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
        }
        if (printer != null) {
            System.out.println(paired + " received: " + StartedApp.received(printer));
        }
        app.close();
    }

    /** Calls the @JavascriptInterface method of that name, as the page's script does. */
    private static Object invoke(Object target, String name, String argument) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            // The first public method that matches the name, the annotation and the parameter
            // count wins, and the argument is always passed as a single String.
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == (argument == null ? 0 : 1)) {
                return argument == null ? method.invoke(target) : method.invoke(target, argument);
            }
        }
        throw new NoSuchMethodException(name + (argument == null ? "()" : "(String)"));
    }
}
