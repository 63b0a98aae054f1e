/*
 * Stand-in for the platform's transaction handle, not the platform itself: it holds one JDBC
 * connection per route, opened from the settings dbroute.<route>.url, .user and .password. Closing
 * it commits, or rolls back once a statement in it failed, closes the connections and gives the
 * thread back to the transaction it suspended.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TXHandle implements AutoCloseable {

    private final TXHandle suspended;
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean rollbackOnly;

    TXHandle(TXHandle suspended) {
        this.suspended = suspended;
    }

    public Connection getConnection(String routeKey) throws SQLException {
        Connection con = connections.get(routeKey);
        if (con == null) {
            String prefix = "dbroute." + routeKey + ".";
            con = DriverManager.getConnection(System.getProperty(prefix + "url"),
                    System.getProperty(prefix + "user"), System.getProperty(prefix + "password"));
            con.setAutoCommit(false);
            connections.put(routeKey, con);
        }
        return con;
    }

    public void markRollback() {
        rollbackOnly = true;
    }

    @Override
    public void close() {
        TX.CURRENT.set(suspended);
        try {
            for (Connection con : connections.values()) {
                try (Connection closing = con) {
                    if (rollbackOnly) {
                        closing.rollback();
                    } else {
                        closing.commit();
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
