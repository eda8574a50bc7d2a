/*
 * Checks that PrintLevelMapper turns a logback event's level into a numeric print level, with
 * TRACE and DEBUG sharing 7, and that it rejects OFF.
 */
package com.app.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;

public class PrintLevelMapperTest {

    /**
     * A bare LoggingEvent with only its level set is enough input for printLevelOf.
     */
    private static int printLevel(Level level) {
        LoggingEvent event = new LoggingEvent();
        event.setLevel(level);
        return PrintLevelMapper.printLevelOf(event);
    }

    @Test
    public void mapsEachLoggingLevelToItsPrintLevel() {
        assertEquals(7, printLevel(Level.TRACE));
        assertEquals(7, printLevel(Level.DEBUG));
        assertEquals(6, printLevel(Level.INFO));
        assertEquals(4, printLevel(Level.WARN));
        assertEquals(3, printLevel(Level.ERROR));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsALevelWithNoPrintLevel() {
        printLevel(Level.OFF);
    }
}
