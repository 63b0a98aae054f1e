/*
 * Fills the base history table from the period totals with one INSERT ... SELECT, run on the route
 * named by dbKey. The statement takes rows marked as history and keeps only the row with the
 * highest fid in each person, two-period and version group. It adds attendance-file and org-scope
 * values from the extension table and skips fids the target already holds, so running it again
 * inserts only new rows. Failures are logged and rethrown as a business exception keyed by the
 * script file name.
 */
package kd.wtc.wtctd.mservice.upgrade;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.wtc.wtbs.business.upgrade.WTCUpgradeService;

/**
 * Copies the latest history row of each person, period and version from the period totals
 * into the base history table, skipping rows that are already there.
 */
public class AttTotalBaseHisUpgrade extends WTCUpgradeService {

    private static final Log LOG = LogFactory.getLog(AttTotalBaseHisUpgrade.class);

    /**
     * For rows fid 10 and 12 that share person, periods and version, only 12 is selected. Because
     * the extension join is a left join, its four columns come out null when no extension row
     * exists for that fid. Both the calculate date and the create time are taken from the modify
     * time, and the reckoner is taken from the modifier.
     */
    private static final String sql =
            "insert into t_wtctd_atttotalbasehis ( " +
                    "FID , " +
                    "FPERSONID , " +
                    "FORGID , " +
                    "FCOMPANYVID , " +
                    "FPOSITIONVID , " +
                    "FDEPARTMENTVID , " +
                    "FJOBVID , " +
                    "FCALCULATEDATE , " +
                    "FVERSION , " +
                    "FMANAGESCOPEVID , " +
                    "FAFFILIATEADMINORGVID , " +
                    "FRECKONERID , " +
                    "FATTFILEID , " +
                    "FATTFILEVID , " +
                    "FPERATTPERIODID , " +
                    "FATTPERATTPERIODID , " +
                    "FPERPERIODBEGINDATE , " +
                    "FPERPERIODENDDATE , " +
                    "FCREATETIME) " +
                    "select " +
                    "t.fid , " +
                    "t.fpersonid , " +
                    "t.forgid , " +
                    "t.fcompanyvid , " +
                    "t.fpositionvid , " +
                    "t.fdepartmentvid , " +
                    " t.fjobvid , " +
                    "t.fmodifytime fcalculatedate, " +
                    "t.fversion , " +
                    " a.fmanagescopevid , " +
                    "a.faffiliateadminorgvid , " +
                    "t.fmodifierid freckonerid, " +
                    "a.fattfileid , " +
                    "a.fattfilevid , " +
                    "t.fperattperiodid , " +
                    "t.fattperattperiodid , " +
                    "t.fperperiodbegindate , " +
                    "t.fperperiodenddate , " +
                    "t.fmodifytime fcreatetime " +
                    "from t_wtctd_attperiodtotal t " +
                    "inner join ( " +
                    "select fpersonid , " +
                    "fperattperiodid , " +
                    "fattperattperiodid , " +
                    "fversion , " +
                    "max(fid) fid " +
                    "from t_wtctd_attperiodtotal " +
                    "where fishis = '1' " +
                    "group by fpersonid , " +
                    "fperattperiodid , " +
                    "fattperattperiodid , " +
                    "fversion " +
                    ") c on t.fid = c.fid " +
                    "left join t_wtctd_attperiodtotal_a a on a.fid = t.fid " +
                    "left join t_wtctd_atttotalbasehis cc on cc.fid = t.fid " +
                    "where t.fishis = '1' and cc.fid is null ;";

    @Override
    public void upgradeAction(String ver, String iteration, String dbKey, String sqlFileName) {
        // Runs the statement in a fresh transaction, and the try-with-resources closes its handle
        // on every path.
        try (TXHandle required = TX.requiresNew()) {
            try{
                DBRoute dbRoute = new DBRoute(dbKey);
                HRDBUtil.execute(dbRoute, sql, null);
            }catch (Exception ex){
                // The key ends with sqlFileName, so the log line and the error code show which
                // upgrade script failed; the caught exception is kept as the cause.
                String errorKey = "AttTotalBaseHisUpgrade_exception_" + sqlFileName;
                LOG.error(errorKey, ex);
                throw new KDBizException(ex, new ErrorCode("AttTotalBaseHisUpgrade", errorKey), new Object[0]);
            }
        }
    }
}
