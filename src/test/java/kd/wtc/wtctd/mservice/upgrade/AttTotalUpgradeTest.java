/*
 * Checks the four attendance-total upgrade services against a real database reached through the
 * settings dbroute.wtc.url, .user and .password, which are the same settings the route "wtc"
 * resolves to when a service opens its transaction. Before each test the schema file is run, the
 * six tables are emptied and the fixture rows are inserted, each insert on its own auto-committed
 * connection so that the service sees them. Each test calls upgradeAction once or twice and then
 * compares the target table, read back as comma-joined rows ordered by fid, with the expected
 * rows.
 */
package kd.wtc.wtctd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/**
 * Runs the four services on the route "wtc" (the test database, loaded from the main schema file)
 * over one set of period totals: current fids 20 (version 1) and 25 (version 2) of person 1, 30 of
 * person 2; history fids 10 and 12 (version 1) and 14 (version 2) of person 1. Only 12 and 25 have
 * an extension row.
 */
class AttTotalUpgradeTest {

    private static final String T1 = "2026-01-31 08:00:00";

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("dbroute.wtc.url"),
                System.getProperty("dbroute.wtc.user"), System.getProperty("dbroute.wtc.password"));
    }

    @BeforeEach
    void loadRows() throws Exception {
        try (Connection con = connect(); Statement st = con.createStatement();
             InputStream schema = getClass().getResourceAsStream("/wtctd_schema.sql")) {
            // The delimiter "\\A" matches only at the start of input, so next() returns the whole
            // schema file as one token, and it is executed as one statement batch.
            st.execute(new Scanner(schema, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            // Emptying every source and target table makes each test start from just the rows
            // inserted below, whatever earlier tests wrote.
            st.execute("truncate t_wtctd_attperiodtotal, t_wtctd_attperiodtotal_a, t_wtctd_atttotalbase, "
                    + "t_wtctd_atttotalbasehis, t_wtctd_atttotaldetail, t_wtctd_atttotaldehis");
        }
        total(20, 1, 1, "0", "1.5");
        total(25, 1, 2, "0", "2.5");
        total(30, 2, 1, "0", "3.5");
        total(10, 1, 1, "1", "4.5");
        total(12, 1, 1, "1", "5.5");
        total(14, 1, 2, "1", "6.5");
        // Only fids 25 and 12 get extension rows; the other fixture rows must come out with nulls
        // in the four columns copied from this table.
        execute("insert into t_wtctd_attperiodtotal_a values (?, ?, ?, ?, ?)", 25L, 91L, 92L, 93L, 94L);
        execute("insert into t_wtctd_attperiodtotal_a values (?, ?, ?, ?, ?)", 12L, 81L, 82L, 83L, 84L);
    }

    /** A period total of person personId in periods 100 and 200; the modifier is the fid plus 1000. */
    private static void total(long fid, long personId, int version, String isHis, String value) throws SQLException {
        execute("insert into t_wtctd_attperiodtotal (fid, fpersonid, forgid, fversion, fmodifierid, fmodifytime, "
                        + "fperattperiodid, fattperattperiodid, fishis, fattitemtype, fattitemid, fvalue) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                fid, personId, 7L, version, fid + 1000, Timestamp.valueOf(T1), 100L, 200L, isHis, "A", 300L,
                new BigDecimal(value));
    }

    /**
     * Each call opens and closes its own connection. JDBC auto-commit is on by default, so every
     * row is committed before a service reads it on a separate connection.
     */
    private static void execute(String sql, Object... params) throws SQLException {
        try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /** The rows of a query, each as its columns joined by commas. */
    private static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // A SQL null is appended as the text "null", which is why expected rows contain
                // "null" for missing extension values.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void baseKeepsHighestCurrentFidOfEachPersonAndPeriods() throws SQLException {
        new AttTotalBaseUpgrade().upgradeAction("1.0", "1", "wtc", "base.sql");

        // Fids 20 and 25 share person 1 and periods 100/200, so only 25 is expected; its reckoner
        // is its modifier (1025), both dates equal its modify time T1, and 91 to 94 come from its
        // extension row. Fid 30 has no extension row, so those four columns are null.
        assertEquals(Arrays.asList(
                        "25,1,2,1025," + T1 + "," + T1 + ",91,92,93,94,100,200",
                        "30,2,1,1030," + T1 + "," + T1 + ",null,null,null,null,100,200"),
                rows("select fid, fpersonid, fversion, freckonerid, fcalculatedate, fcreatetime, fmanagescopevid, "
                        + "faffiliateadminorgvid, fattfileid, fattfilevid, fperattperiodid, fattperattperiodid "
                        + "from t_wtctd_atttotalbase order by fid"));
    }

    @Test
    void baseHistoryKeepsHighestHistoryFidOfEachVersion() throws SQLException {
        new AttTotalBaseHisUpgrade().upgradeAction("1.0", "1", "wtc", "basehis.sql");

        // Version 1 holds history fids 10 and 12, so 12 is kept with 81 and 83 from its extension.
        // Version 2 holds only fid 14, which has no extension row.
        assertEquals(Arrays.asList("12,1,1,1012,81,83", "14,1,2,1014,null,null"),
                rows("select fid, fpersonid, fversion, freckonerid, fmanagescopevid, fattfileid "
                        + "from t_wtctd_atttotalbasehis order by fid"));
    }

    @Test
    void detailCopiesEveryCurrentRowWithHighestFidOfItsGroup() throws SQLException {
        new AttTotalDetailUpgrade().upgradeAction("1.0", "1", "wtc", "detail.sql");

        // Each current row is copied, and its fmid is the highest fid in its group: 20 and 25 both
        // point to 25, while 30 points to itself.
        assertEquals(Arrays.asList("20,100,A,300,1.5,25", "25,100,A,300,2.5,25", "30,100,A,300,3.5,30"),
                rows("select fid, fperattperiodid, fattitemtype, fattitemid, fvaluelong, fmid "
                        + "from t_wtctd_atttotaldetail order by fid"));
    }

    @Test
    void detailHistoryCopiesEveryHistoryRowWithHighestFidOfItsVersion() throws SQLException {
        new AttTotalDetailHisUpgrade().upgradeAction("1.0", "1", "wtc", "detailhis.sql");

        assertEquals(Arrays.asList("10,4.5,12", "12,5.5,12", "14,6.5,14"),
                rows("select fid, fvaluelong, fmid from t_wtctd_atttotaldehis order by fid"));
    }

    @Test
    void rerunAddsOnlyRowsMissingFromTheTarget() throws SQLException {
        new AttTotalDetailUpgrade().upgradeAction("1.0", "1", "wtc", "detail.sql");
        // Fid 27 is now the highest in person 1's group, yet the expected rows keep fmid 25 for 20
        // and 25. This shows the second run inserts only 27 and does not update rows already
        // copied.
        total(27, 1, 2, "0", "7.5");
        new AttTotalDetailUpgrade().upgradeAction("1.0", "1", "wtc", "detail.sql");

        assertEquals(Arrays.asList("20,25", "25,25", "27,27", "30,30"),
                rows("select fid, fmid from t_wtctd_atttotaldetail order by fid"));
    }

    @Test
    void failureIsRethrownKeyedByScriptFileWithSqlErrorAsCause() {
        // The route "bare" is expected to fail with an SQLException. The message is built as the
        // service's simple class name, "_exception_", then the script file name.
        KDBizException ex = assertThrows(KDBizException.class,
                () -> new AttTotalBaseUpgrade().upgradeAction("1.0", "1", "bare", "x.sql"));

        assertEquals("AttTotalBaseUpgrade_exception_x.sql", ex.getMessage());
        assertInstanceOf(SQLException.class, ex.getCause());
    }
}
