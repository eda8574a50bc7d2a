/*
 * Installs a logback status listener whose class is named by the system property
 * logback.statusListenerClass. The class is instantiated through OptionHelper and handed the
 * context if it is ContextAware. It is then started if it is a LifeCycle, and finally added to the
 * context's status manager, in that order.
 */
package com.app.lib.util;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.util.OptionHelper;
import ch.qos.logback.core.status.StatusListener;
import ch.qos.logback.core.spi.ContextAware;
import ch.qos.logback.core.spi.LifeCycle;

public class StatusListenerSetup {

    private static void attachListener(Context context,
            StatusListener listener) {
        if (listener != null) {
            if (listener instanceof ContextAware) {
                ((ContextAware) listener).setContext(context);
            }

            // The listener is started before it is added, so it is already running when
            // registered.
            if (listener instanceof LifeCycle) {
                ((LifeCycle) listener).start();
            }
            context.getStatusManager().add(listener);
        }
    }

    private static void configureListener(Context context,
            String listenerClassName) {
        final StatusListener listener = createListener(
                context, listenerClassName);
        attachListener(context, listener);
    }

    private static StatusListener createListener(
            Context context, String listenerClassName) {
        StatusListener listener = null;

        try {
            listener = (StatusListener) OptionHelper.instantiateByClassName(listenerClassName,
                    StatusListener.class, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listener;
    }

    static void installStatusListener(
            Context context) {

        final String listenerClassName
                = OptionHelper.getSystemProperty("logback.statusListenerClass");

        // An unset or empty property leaves the context untouched.
        if (!OptionHelper.isEmpty(listenerClassName)) {
            configureListener(context, listenerClassName);
        }
    }
}
