/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/**
 * Transactions bound to the thread: required() joins the open one or begins one, requiresNew()
 * always begins one of its own until its handle closes.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle.State>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        Deque<TXHandle.State> stack = STACK.get();
        if (stack.isEmpty()) {
            return requiresNew();
        }
        return new TXHandle(stack.peek());
    }

    public static TXHandle requiresNew() {
        try {
            Connection conn = DB.openConnection();
            conn.setAutoCommit(false);
            TXHandle.State state = new TXHandle.State(conn, STACK.get());
            STACK.get().push(state);
            return new TXHandle(state);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The connection of the thread's innermost transaction, or null. */
    public static Connection currentConnection() {
        Deque<TXHandle.State> stack = STACK.get();
        return stack.isEmpty() ? null : stack.peek().conn;
    }
}
