// Stand-in for the analytics service's exception parser: it describes an exception from its class,
// message, the place it was thrown and the thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable throwable) {
        StackTraceElement[] trace = throwable.getStackTrace();
        return throwable.getClass().getSimpleName() + ": " + throwable.getMessage()
                + (trace.length > 0 ? " at " + trace[0] : "") + " {" + threadName + "}";
    }
}
