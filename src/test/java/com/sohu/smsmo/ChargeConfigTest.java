/*
 * Checks the charge data behind ChargeConfig and the line and URL helpers in CharCodec. It covers
 * the fields for record 3, the lines main prints, and reading lines split on carriage returns. It
 * also covers taking a URL's host and rewriting the URL to a fixed host and port.
 */
package com.sohu.smsmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ChargeConfigTest {

    @Test
    public void chargeInfoJoinsTheConfigWithTheRecordFields() throws Exception {
        assertArrayEquals(new String[] {"00", "00 ", "31", "32", "33", "34", "35"},
                ChargeConfig.getInstance().getChargeInfo(3));
    }

    @Test
    public void mainPrintsTheFiveRecords() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture main's output, and it is restored in
        // finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ChargeConfig.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        // One line of the "00 " field alone, then one underscore-joined line for each of the five
        // records.
        assertEquals(6, lines.length);
        assertEquals("00 ", lines[0]);
        assertEquals("00_00 _11_12_13", lines[1]);
        assertEquals("00_00 _31_32_33_14_15", lines[3]);
        assertEquals("00_00 _51_52_53", lines[5]);
    }

    @Test
    public void readLineStopsAtACarriageReturnOrTheEnd() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream("ab\rcd".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("ab", CharCodec.readLine(in));
        assertEquals("cd", CharCodec.readLine(in));
        assertNull(CharCodec.readLine(in));
        // A lone carriage return reads as an empty line, unlike the end of input, which gives
        // null.
        assertEquals("", CharCodec.readLine(new DataInputStream(new ByteArrayInputStream(new byte[] {'\r'}))));
    }

    @Test
    public void urlsAreSplitIntoHostAndRewrittenPath() {
        assertEquals("example.org", CharCodec.getHost("http://example.org/pay/index"));
        // rewriteUrl keeps the scheme and path but replaces the host with the fixed host and port
        // in the expected string.
        assertEquals("http://10.0.0.172:80/pay/index", CharCodec.rewriteUrl("http://example.org/pay/index"));
    }
}
