/*
 * Starts MainActivity through Robolectric's full setup and holds three things: the activity, the
 * first WebView in its view tree, and the object that this WebView exposes to scripts as oursGap.
 * The static call runs an action and waits for the work it sets off, which the tests rely on
 * before they check URLs, dialogs or received bytes. pair and received fake a bonded Bluetooth
 * device and read what was written to its socket. close runs after each use.
 */
package com.os88.oursClient;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.io.InputStream;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/** MainActivity started under Robolectric as the app starts it, and its oursGap bridge. */
class StartedApp {
    /**
     * These fields are set in this order before the constructor body runs: the activity must exist
     * before its decor view is searched, and the WebView must be found before its interface is
     * looked up.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = findWebView(activity.getWindow().getDecorView());
    final Object bridge = shadowOf(webView).getJavascriptInterface("oursGap");

    StartedApp() throws Exception {
        // An empty call lets the messages and threads posted during startup settle before any test
        // looks.
        call(() -> null);
    }

    oursGap gap() {
        return (oursGap) bridge;
    }

    String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the call, then the main looper until the threads that it started have ended (5 s at most). */
    static <T> T call(Callable<T> call) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        T result = call.call();
        long end = System.currentTimeMillis() + 5000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                Thread.State state = t.getState();
                // Only threads started during the call count. One parked in WAITING or
                // TIMED_WAITING, such as an idle pool worker, does not hold the loop, while one
                // that never parks keeps it going until the 5 s run out.
                busy |= !before.contains(t) && state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING;
            }
            Thread.sleep(20);
        }
        // A last idle runs the messages posted by threads that ended in the final round. On a
        // timeout the result is still returned, with no error.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Cancels Cordova's load timeouts: under Robolectric no page ever finishes loading. */
    void close() throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        ((CordovaWebView) appView.get(activity)).stopLoading();
    }

    /** Pairs a Bluetooth device of that name and class (0x0680: an IMAGING printer). */
    static BluetoothDevice pair(String address, String name, int deviceClass) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(
                ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        // The current bonded set is copied and extended, so earlier pairings in the same test stay
        // bonded.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** The bytes that the device received over its serial-port socket, in hex. */
    static String received(BluetoothDevice device) throws Exception {
        // This is the standard Serial Port Profile UUID. Only the bytes available now are read, so
        // a device that received nothing gives "".
        UUID serialPort = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(serialPort)).getOutputStreamSink();
        return HexFormat.of().withUpperCase().formatHex(sink.readNBytes(sink.available()));
    }

    /**
     * Searches depth first; the first WebView found wins, and null is returned when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
