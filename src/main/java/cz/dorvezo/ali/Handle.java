package cz.dorvezo.ali;

/**
 * Returned by a registration; close() undoes it (runs the given action once).
 */
public class Handle {
    private Runnable mOnClose;

    public Handle(Runnable onClose) {
        mOnClose = onClose;
    }

    public void close() {
        // Cleared before running, so a second close, even one from inside the action, does
        // nothing.
        if (mOnClose != null) {
            Runnable onClose = mOnClose;
            mOnClose = null;
            onClose.run();
        }
    }
}
