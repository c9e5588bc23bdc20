/*
 * Checks ICard against files in the device folder: each test writes the files it needs and then
 * calls ICard. The text file holds the card's 128-char text block in UTF-16LE, while photo,
 * finger, address and sam hold raw bytes, and a missing file makes the matching call fail. The
 * folder comes from RSKAPI_DEVICE and is shared with RskApiTest through DEVICE.
 */
package com.jallelin.api;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ICardTest {
    static final File DEVICE = new File(System.getenv("RSKAPI_DEVICE"));

    @Before
    public void emptyReader() {
        DEVICE.mkdirs();
        // Every file is cleared before each test, so no card is present unless the test writes
        // one.
        for (String name : new String[] {"text", "photo", "finger", "address", "sam", "printer"}) {
            new File(DEVICE, name).delete();
        }
    }

    static void put(String name, byte[] data) throws Exception {
        Files.write(new File(DEVICE, name).toPath(), data);
    }

    /** The card's UCS-2LE text block of 128 chars: each string at its char offset, spaces between. */
    static byte[] text(Object... offsetsAndFields) {
        // 128 chars make the 256 bytes the reader expects; a field longer than the space before
        // the next offset overwrites the field that follows.
        char[] chars = new char[128];
        Arrays.fill(chars, ' ');
        // Arguments come in pairs, a char offset and then the string, so text(15, "1") puts 1 at
        // char 15, which is bytes 30 and 31.
        for (int i = 0; i < offsetsAndFields.length; i += 2) {
            String field = (String) offsetsAndFields[i + 1];
            field.getChars(0, field.length(), chars, (Integer) offsetsAndFields[i]);
        }
        return new String(chars).getBytes(UTF_16LE);
    }

    @Test
    public void readsAnIdCard() throws Exception {
        // Offsets of the ID card layout: name 0, sex 15, nation 16, birth 18, address 26, number
        // 61, office 79, valid from 94 and valid to 102.
        put("text", text(0, "张三", 15, "1", 16, "01", 18, "19900102", 26, "北京市东城区", 61, "110101199001021234",
                79, "北京市公安局", 94, "20200101", 102, "20400101"));
        put("photo", new byte[] {1, 2, 3});
        ICardInfo card = new ICardInfo();
        assertEquals(0, ICard.OpenPort());
        assertEquals(0, ICard.Open());
        assertEquals(0, ICard.Read(card));
        assertEquals(0, card.type);
        assertEquals("张三", card.name.trim());
        // Sex code 1 reads as 男 and nation code 01 as 汉, while name, address and office keep their
        // space padding.
        assertEquals("男", card.sex);
        assertEquals("汉", card.nation_str);
        assertEquals("1990-01-02", card.birth_year + "-" + card.birth_month + "-" + card.birth_day);
        assertEquals("北京市东城区", card.address.trim());
        assertEquals("110101199001021234", card.id_num);
        assertEquals("北京市公安局", card.sign_office.trim());
        assertEquals("20200101", card.useful_s_date_year + card.useful_s_date_month + card.useful_s_date_day);
        assertEquals("20400101", card.useful_e_date_year + card.useful_e_date_month + card.useful_e_date_day);
        assertArrayEquals(new byte[] {1, 2, 3}, card.photo);
    }

    @Test
    public void readsTheResidencePermits() throws Exception {
        // The J at char 124 marks the 港澳台 permit; its pass number sits at 110 and the issue count
        // at 119.
        put("text", text(0, "陈大文", 15, "2", 18, "19850607", 61, "810000198506070000", 110, "H12345678", 119, "01", 124, "J"));
        put("photo", new byte[0]);
        ICardInfo gat = new ICardInfo();
        assertEquals(0, ICard.Read(gat));
        assertEquals(1, gat.type);
        assertEquals("陈大文", gat.gat_name.trim());
        assertEquals("女", gat.gat_sex);
        assertEquals("19850607", gat.gat_birth_year + gat.gat_birth_month + gat.gat_birth_day);
        assertEquals("810000198506070000", gat.gat_id_num);
        assertEquals("H12345678", gat.gat_pass_num);
        assertEquals("01", gat.gat_issues_num);
        // The plain ID fields stay unset for a permit.
        assertNull(gat.name);

        put("text", text(0, "SMITH JOHN", 60, "1", 61, "USA123456789012", 76, "USA", 79, "史密斯",
                110, "19700203", 118, "04", 120, "1100", 124, "I"));
        ICardInfo fpr = new ICardInfo();
        assertEquals(0, ICard.Read(fpr));
        assertEquals(2, fpr.type);
        assertEquals("SMITH JOHN", fpr.fpr_name.trim());
        assertEquals("USA123456789012", fpr.fpr_id_num);
        assertEquals("USA", fpr.fpr_nation_str);
        assertEquals("1970", fpr.fpr_birth_year);
        assertEquals("02", fpr.fpr_birth_month);
        assertEquals("03", fpr.fpr_birth_day);
        assertEquals("04", fpr.fpr_IDVersion);
    }

    @Test
    public void readAllTakesTheFingerprintWhenThereIsOne() throws Exception {
        // Codes 9 and XX check the fallbacks: 9 gives 未说明, and an unknown nation gives an empty
        // string.
        put("text", text(0, "李四", 15, "9", 16, "XX"));
        put("photo", new byte[] {5, 6});
        ICardInfo card = new ICardInfo();
        assertEquals(0, ICard.ReadAll(card));
        assertEquals("未说明", card.sex);
        assertEquals("", card.nation_str);
        assertArrayEquals(new byte[] {5, 6}, card.photo);
        // There is no finger file, so finger stays null, yet the call still succeeds.
        assertNull(card.finger);

        put("finger", new byte[] {7, 8, 9});
        // A second ReadAll on the same object fills finger and leaves the photo as it was.
        assertEquals(0, ICard.ReadAll(card));
        assertArrayEquals(new byte[] {5, 6}, card.photo);
        assertArrayEquals(new byte[] {7, 8, 9}, card.finger);
    }

    @Test
    public void readSamBuildsTheSamNumber() throws Exception {
        // Worked example: 05 00 and 01 00 print as hex; 01 02 03 04 is read low byte first as
        // 67305985; 39 30 00 00 gives 12345, padded to ten digits; and FF FF FF 7F gives
        // 2147483647.
        put("sam", new byte[] {0x05, 0x00, 0x01, 0x00, 0x01, 0x02, 0x03, 0x04, 0x39, 0x30, 0, 0,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x7f});
        String[] sam = new String[1];
        assertEquals(0, ICard.ResetSAM());
        assertEquals(0, ICard.ReadSAM(sam));
        assertEquals("0500.0100-67305985-0000012345-2147483647", sam[0]);
    }

    @Test
    public void failsWithoutACardOrWithAnOverlongTextBlock() throws Exception {
        String[] sam = {"unchanged"};
        assertNotEquals(0, ICard.ReadSAM(sam));
        // A failed ReadSAM leaves the out array untouched.
        assertEquals("unchanged", sam[0]);
        assertNotEquals(0, ICard.Read(new ICardInfo()));
        assertNotEquals(0, ICard.ReadAll(new ICardInfo()));
        assertNotEquals(0, ICard.ReadAddress());

        put("address", "上海市".getBytes(UTF_16LE));
        assertEquals(0, ICard.ReadAddress());
        // 258 bytes, two more than the 256-byte block, make Read return 1 even though a photo is
        // present.
        put("text", Arrays.copyOf(text(), 258));
        put("photo", new byte[0]);
        assertEquals(1, ICard.Read(new ICardInfo()));
    }
}
