package cz.dorvezo.softphone.call.util;

import cz.dorvezo.libsoftphone.Instance;

/**
 * Static helpers only; not instantiated.
 */
public final class CallUtil {
    private CallUtil() {
    }

    /** Ends every call the engine holds. */
    public static void terminateAllSipCalls() {
        Instance.Calls.terminateAll();
    }
}
