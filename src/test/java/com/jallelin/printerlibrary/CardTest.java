/*
 * Drives Card over the streams of a StandInPrinter. The test inserts a card's answer under a slot
 * name, calls Card, and compares the reply and printer.received(), which holds the raw bytes Card
 * wrote. Card comes from getInstance, so each test calls open again with that test's fresh
 * printer.
 */
package com.jallelin.printerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HexFormat;

public class CardTest {
    private static final byte[] ATR = {0x3B, 0x6C, 0x00, 0x02};
    private final StandInPrinter printer = new StandInPrinter();
    private final Card card = Card.getInstance();
    private final byte[] rsp = new byte[32];

    @Before
    public void connect() {
        card.open(printer.getInputStream(), printer.getOutputStream());
    }

    private String hex(byte[] data, int len) {
        return HexFormat.of().withUpperCase().formatHex(Arrays.copyOf(data, len));
    }

    @Test
    public void psamResetsTakesAnApduAndCloses() {
        printer.insert("PSAM1", ATR);
        assertEquals(4, card.Psam_reset(1, rsp, rsp.length));
        assertEquals("3B6C0002", hex(rsp, 4));
        assertEquals(2, card.Psam_APDU(1, new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}, 5, rsp, rsp.length));
        assertEquals("9000", hex(rsp, 2));
        assertEquals(2, card.Psam_Clsoe(1, rsp, rsp.length));
        // Every command starts with the same 3-byte prefix and a 4-byte tag. Reset then adds slot
        // 01 and 00, the APDU adds slot 01, its length 05 and its 5 bytes, and close uses its own
        // tag with only the slot.
        assertEquals("1B2323" + "5053414D" + "0100" + "1B2323" + "5053414D" + "0105" + "0084000008"
                + "1B2323" + "504D444E" + "01", hex(printer.received(), printer.received().length));
    }

    @Test
    public void icAnd4442CardsResetAndTakeCommands() {
        printer.insert("CARD", ATR);
        printer.insert("4442", new byte[] {(byte) 0xA2, 0x13});
        assertEquals(4, card.IC_Reset(rsp, rsp.length));
        assertEquals(2, card.IC_Command(new byte[] {0x00, (byte) 0xA4}, 2, rsp, rsp.length));
        assertEquals("9000", hex(rsp, 2));
        assertEquals(2, card.Card_4442_reset(rsp, rsp.length));
        assertEquals("A213", hex(rsp, 2));
        // The same shape without a slot: reset adds 00, a command adds its length 02 and its
        // bytes, and the 4442 reset uses its own tag.
        assertEquals("1B2323" + "43415244" + "00" + "1B2323" + "43415244" + "02" + "00A4"
                + "1B2323" + "34343432" + "00", hex(printer.received(), printer.received().length));
    }

    @Test
    public void anEmptySlotGivesNothingAfterTwoSeconds() {
        long start = System.currentTimeMillis();
        // Slot 2 holds nothing, so the reset waits at least 2 seconds and returns 0 bytes.
        assertEquals(0, card.Psam_reset(2, rsp, rsp.length));
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void aStaleReplyIsNotTakenForTheNextOne() {
        printer.insert("PSAM1", ATR);
        // Only 2 of the 4 ATR bytes fit, so the other 2 remain; the APDU reply must still be 9000
        // and not the leftover 00 02.
        assertEquals(2, card.Psam_reset(1, rsp, 2));
        assertEquals(2, card.Psam_APDU(1, new byte[] {0x00}, 1, rsp, rsp.length));
        assertEquals("9000", hex(rsp, 2));
    }
}
