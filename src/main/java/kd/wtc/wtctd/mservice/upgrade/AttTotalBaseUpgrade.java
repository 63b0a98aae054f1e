/*
 * Fills the base table from the current, non-history rows of the period totals with one INSERT ...
 * SELECT, run on the route named by dbKey. Unlike the history copy, the grouping has no version,
 * so each person and pair of periods yields just one row: the one with the highest fid, whatever
 * versions the group spans. Extension-table values fill the file and org-scope columns. Fids
 * already in the target are left out, so a second run adds only the rows missing from it.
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
 * Copies the latest current row of each person and period from the period totals
 * into the base table, skipping rows that are already there.
 */
public class AttTotalBaseUpgrade extends WTCUpgradeService {

    private static final Log LOG = LogFactory.getLog(AttTotalBaseUpgrade.class);

    /**
     * For current rows fid 20 (version 1) and fid 25 (version 2) of the same person and periods,
     * only 25 is copied, and it keeps its own version. A missing extension row gives null file and
     * scope columns. The modify time serves as both the calculate date and the create time, and
     * the modifier serves as the reckoner.
     */
    private static final String sql =
            "insert into t_wtctd_atttotalbase ( " +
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
                    "t.fjobvid , " +
                    "t.fmodifytime fcalculatedate, " +
                    "t.fversion , " +
                    "a.fmanagescopevid , " +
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
                    "max(fid) fid " +
                    "from t_wtctd_attperiodtotal " +
                    "where fishis = '0' " +
                    "group by fpersonid , " +
                    "fperattperiodid , " +
                    "fattperattperiodid " +
                    ") c on t.fid = c.fid " +
                    "left join t_wtctd_attperiodtotal_a a on a.fid = t.fid " +
                    "left join t_wtctd_atttotalbase cc on cc.fid = t.fid " +
                    "where t.fishis = '0' and cc.fid is null ;";

    @Override
    public void upgradeAction(String ver, String iteration, String dbKey, String sqlFileName) {

        // A new transaction is started for the statement, and try-with-resources closes the
        // handle, including when the catch rethrows.
        try (TXHandle required = TX.requiresNew()) {
            try{
                DBRoute dbRoute = new DBRoute(dbKey);
                HRDBUtil.execute(dbRoute, sql, null);
            }catch (Exception ex){
                // Adding the script file name as a suffix lets the logged error and the error code
                // point at the failing upgrade step; the caught exception stays attached as the
                // cause.
                String errorKey = "AttTotalBaseUpgrade_exception_" + sqlFileName;
                LOG.error(errorKey, ex);
                throw new KDBizException(ex, new ErrorCode("AttTotalBaseUpgrade", errorKey), new Object[0]);
            }
        }
    }
}
