/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;

/**
 * A handle on a transaction; the last handle to close commits it, or rolls it back when any
 * handle marked it.
 */
public class TXHandle implements AutoCloseable {

    static class State {
        final Connection conn;
        final Deque<State> stack;
        int handles;
        boolean rollback;

        State(Connection conn, Deque<State> stack) {
            this.conn = conn;
            this.stack = stack;
        }
    }

    private final State state;

    TXHandle(State state) {
        this.state = state;
        state.handles++;
    }

    public void markRollback() {
        state.rollback = true;
    }

    @Override
    public void close() {
        if (--state.handles > 0) {
            return;
        }
        state.stack.remove(state);
        try (Connection conn = state.conn) {
            if (state.rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
