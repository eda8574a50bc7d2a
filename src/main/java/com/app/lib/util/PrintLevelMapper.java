/*
 * Converts a logback event's level into a numeric print level: TRACE (5000) and DEBUG (10000) give
 * 7, INFO gives 6, WARN gives 4 and ERROR gives 3.
 */
package com.app.lib.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;

public class PrintLevelMapper {

    public static int printLevelOf(LoggingEvent level) {

        Level levelClass = level.getLevel();

        int printLevel;
        switch (levelClass.levelInt) {
            case 5000:
            case 10000:
                printLevel = 7;
                break;
            case 20000:
                printLevel = 6;
                break;
            case 30000:
                printLevel = 4;
                break;
            case 40000:
                printLevel = 3;
                break;
            // Any other levelInt, such as OFF or ALL, throws instead of falling back to a default.
            default:
                throw new IllegalArgumentException("Level " + levelClass
                + " is not a valid level for a printing method");
        }
        return printLevel;
    }
}
