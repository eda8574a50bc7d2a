/*
 * Checks that installStatusListener reads a class name from the logback.statusListenerClass system
 * property. For a named class, it adds one started listener of that class, bound to the given
 * context, to a fresh ContextBase's status manager. For an unset, empty or unknown name, it adds
 * none.
 */
package com.app.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import ch.qos.logback.core.ContextBase;
import ch.qos.logback.core.status.OnConsoleStatusListener;
import ch.qos.logback.core.status.StatusListener;

public class StatusListenerSetupTest {
    private static final String PROPERTY = "logback.statusListenerClass";

    /**
     * Clearing after each test keeps the property from reaching later tests in the same JVM.
     */
    @After
    public void clearProperty() {
        System.clearProperty(PROPERTY);
    }

    private static List<StatusListener> install(String className) {
        if (className == null) {
            System.clearProperty(PROPERTY);
        } else {
            System.setProperty(PROPERTY, className);
        }
        ContextBase context = new ContextBase();
        StatusListenerSetup.installStatusListener(context);
        List<StatusListener> listeners = context.getStatusManager().getCopyOfStatusListenerList();
        for (StatusListener listener : listeners) {
            // The cast assumes each installed listener is an OnConsoleStatusListener, the only
            // class these tests name.
            assertSame(context, ((OnConsoleStatusListener) listener).getContext());
        }
        return listeners;
    }

    @Test
    public void installsTheNamedListenerStartedWithItsContext() {
        List<StatusListener> listeners = install(OnConsoleStatusListener.class.getName());
        assertEquals(1, listeners.size());
        assertTrue(((OnConsoleStatusListener) listeners.get(0)).isStarted());
    }

    @Test
    public void installsNothingWhenThePropertyIsUnsetEmptyOrNamesNoClass() {
        assertTrue(install(null).isEmpty());
        assertTrue(install("").isEmpty());
        assertTrue(install("no.such.Listener").isEmpty());
    }
}
