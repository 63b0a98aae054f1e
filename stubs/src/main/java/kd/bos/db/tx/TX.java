/*
 * Stand-in for the platform's transaction manager, not the platform itself: requiresNew starts a
 * transaction on the current thread, which HRDBUtil runs its statements in, until its handle is
 * closed.
 */
package kd.bos.db.tx;

public final class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    public static TXHandle current() {
        return CURRENT.get();
    }
}
