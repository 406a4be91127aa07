package cz.dorvezo.ali;

/**
 * Logger bound to one class; writes to android.util.Log with the class's simple name as tag.
 * fail and bug only log, they never throw.
 */
public class Log {
    private final String mTag;

    public Log(Class<?> cls) {
        // An anonymous class has an empty simple name, so its tag is empty.
        mTag = cls.getSimpleName();
    }

    public void info(String message) {
        // String.valueOf turns a null message into "null".
        android.util.Log.i(mTag, String.valueOf(message));
    }

    public void warning(String message) {
        android.util.Log.w(mTag, String.valueOf(message));
    }

    public void error(String message) {
        android.util.Log.e(mTag, String.valueOf(message));
    }

    /** An operation failed in a way its caller should not have allowed. */
    public void fail(String message) {
        // Logged at error level with a FAIL prefix, so these lines are easy to find.
        android.util.Log.e(mTag, "FAIL: " + message);
    }

    /** A state that should never happen. */
    public void bug(String message) {
        // Logged through Log.wtf, which the platform treats as worse than an error.
        android.util.Log.wtf(mTag, "BUG: " + message);
    }
}
