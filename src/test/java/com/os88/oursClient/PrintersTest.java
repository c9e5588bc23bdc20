/*
 * Checks the printer routes of the bridge. lPrinter writes its calls as lines to a file under the
 * folder named in RSKAPI_DEVICE. bPrinter and Printer pick a bonded Bluetooth device and write to
 * its serial-port socket. Each test pairs its own devices and reads the received bytes back as hex
 * through StartedApp.
 */
package com.os88.oursClient;

import static com.os88.oursClient.StartedApp.pair;
import static com.os88.oursClient.StartedApp.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrintersTest {
    /**
     * Bluetooth class values: 0x0680 is the imaging major class with the printer bit set, and
     * 0x0200 is the phone major class.
     */
    private static final int IMAGING = 0x0680;
    private static final int PHONE = 0x0200;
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
    public void lPrinterPrintsOnTheBuiltInPrinter() throws Exception {
        // The file is deleted first, so the lines read at the end come from this test alone.
        File printer = new File(System.getenv("RSKAPI_DEVICE"), "printer");
        printer.getParentFile().mkdirs();
        printer.delete();
        PrinterUtils lPrinter = app.gap().lPrinter();
        assertEquals(0, lPrinter.open());
        assertEquals(0, lPrinter.printText("打印"));
        assertEquals(0, lPrinter.printText(""));
        assertEquals(0, lPrinter.printQR("打"));
        assertEquals(0, lPrinter.close());
        // B4F2D3A1 is 打印 in GBK and E68993 is 打 in UTF-8. The empty printText returns 0 but adds
        // no line.
        assertEquals(Arrays.asList("PrintOpen", "PrintInit", "PrintChars B4F2D3A1", "PrintQR E68993", "PrintClose"),
                Files.readAllLines(printer.toPath()));
    }

    @Test
    public void bPrinterPrintsGbkOnTheBondedImagingDeviceOfThatName() throws Exception {
        BluetoothDevice phone = pair("00:11:22:33:44:01", "BP58", PHONE);
        // Both devices carry the name BP58, and only the imaging one may receive.
        BluetoothDevice printer = pair("00:11:22:33:44:02", "BP58", IMAGING);
        assertTrue(app.gap().bPrinter("BP58").printText("打印"));
        assertEquals("B4F2D3A1", received(printer));
        assertEquals("", received(phone));
        // A prefix of the name matches no device, so null is returned.
        assertNull(app.gap().bPrinter("BP5"));
    }

    @Test
    public void bPrinterWithoutANameTakesTheImagingDevice() throws Exception {
        pair("00:11:22:33:44:01", "Phone", PHONE);
        BluetoothDevice printer = pair("00:11:22:33:44:02", "Any", IMAGING);
        // An empty name picks the device by class alone, and "A" arrives as 41.
        assertTrue(app.gap().bPrinter("").printText("A"));
        assertEquals("41", received(printer));
    }

    @Test
    public void printerPrintsOnTheDeviceOfExactlyThatName() throws Exception {
        BluetoothDevice printer = pair("00:11:22:33:44:01", "BP58", IMAGING);
        BluetoothDevice other = pair("00:11:22:33:44:02", "BP58-2", PHONE);
        assertTrue(app.gap().Printer("BP58").print("打印"));
        assertEquals("B4F2D3A1", received(printer));
        assertEquals("", received(other));
        assertFalse(app.gap().Printer("BP5").print("打印"));
    }
}
