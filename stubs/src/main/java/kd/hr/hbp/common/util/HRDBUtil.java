/*
 * Stand-in for the platform's database helper, not the platform itself: execute runs one statement
 * over JDBC on the route's database, in the transaction TX started on this thread. The services
 * pass no parameters.
 */
package kd.hr.hbp.common.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public final class HRDBUtil {

    private HRDBUtil() {
    }

    public static void execute(DBRoute dbRoute, String sql, Object[] params) throws SQLException {
        TXHandle tx = TX.current();
        try (PreparedStatement ps = tx.getConnection(dbRoute.getRouteKey()).prepareStatement(sql)) {
            ps.execute();
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        }
    }
}
