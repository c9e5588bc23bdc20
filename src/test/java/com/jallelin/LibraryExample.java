/*
 * Runs each library once and prints what comes back instead of asserting. It reads whatever card
 * files lie in the device folder through ICard, prints a small bitmap with RskApi and shows the
 * lines the printer file then holds, and talks to a PSAM through Card over the streams of a
 * StandInPrinter.
 */
package com.jallelin;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jallelin.api.ICard;
import com.jallelin.api.ICardInfo;
import com.jallelin.api.RskApi;
import com.jallelin.printerlibrary.Card;
import com.jallelin.printerlibrary.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * One short example of the three libraries (not a test): mvn -q test -Dtest=LibraryExample
 * [-Drskapi.device=FOLDER]. ICard reads the card in the device folder, RskApi prints on its
 * printer, Card talks to a PSAM in the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    @Test
    public void example() throws Exception {
        // The folder is taken from the RSKAPI_DEVICE environment variable and created if it is
        // absent.
        File device = new File(System.getenv("RSKAPI_DEVICE"));
        device.mkdirs();
        System.out.println("device: " + device);

        ICardInfo info = new ICardInfo();
        System.out.println("ICard.OpenPort " + ICard.OpenPort() + ", Open " + ICard.Open());
        System.out.println("ICard.ReadAll " + ICard.ReadAll(info));
        // Prints every public field that was set, arrays by their length and strings trimmed of
        // their padding; unset fields stay null and are skipped.
        for (Field field : ICardInfo.class.getFields()) {
            Object value = field.get(info);
            if (value instanceof byte[]) {
                System.out.println("  " + field.getName() + ": " + ((byte[]) value).length + " bytes");
            } else if (value != null) {
                System.out.println("  " + field.getName() + ": " + value.toString().trim());
            }
        }
        System.out.println("ICard.ReadAddress " + ICard.ReadAddress());
        String[] sam = new String[1];
        // ReadSAM returns its text through the one-element array.
        System.out.println("ICard.ResetSAM " + ICard.ResetSAM() + ", ReadSAM " + ICard.ReadSAM(sam) + " " + sam[0]);

        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Draws a diagonal in the left 8 columns, giving one band in which column i carries bit
        // 0x80>>i and columns 8 to 15 are zero.
        for (int i = 0; i < 8; i++) {
            bitmap.setPixel(i, i, Color.BLACK);
        }
        // Deleted first, so the lines read back come only from these three calls.
        new File(device, "printer").delete();
        System.out.println("RskApi " + RskApi.GetVersion() + ": PrintChars " + RskApi.PrintChars("你好")
                + ", PrintQR " + RskApi.PrintQR("http://127.0.0.1/x") + ", PrintBitmap " + RskApi.PrintBitmap(bitmap));
        for (String line : Files.readAllLines(new File(device, "printer").toPath())) {
            System.out.println("  printer: " + line);
        }

        StandInPrinter printer = new StandInPrinter();
        printer.insert("PSAM1", new byte[] {0x3B, 0x6C, 0x00, 0x02, 0x7F, 0x01});
        Card card = Card.getInstance();
        card.open(printer.getInputStream(), printer.getOutputStream());
        byte[] rsp = new byte[64];
        // Returns the reply length, which sizes the copy that is printed.
        int len = card.Psam_reset(1, rsp, rsp.length);
        System.out.println("Card.Psam_reset " + len + ": " + HEX.formatHex(Arrays.copyOf(rsp, len)));
        len = card.Psam_APDU(1, new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}, 5, rsp, rsp.length);
        System.out.println("Card.Psam_APDU " + len + ": " + HEX.formatHex(Arrays.copyOf(rsp, len)));
    }
}
