/*
 * Copies every current, non-history row of the period totals into the detail table with one INSERT
 * ... SELECT, run on the route named by dbKey. Each row keeps its fid, period, item type, item
 * version, item id and value. Its FMID points to the highest fid of its person and two-period
 * group, the same row the base copy keeps. Since the group has no version, rows of different
 * versions share one FMID. Fids already present are skipped, so rerunning adds only the missing
 * rows.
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
 * Copies the item rows of the current period totals into the detail table,
 * linking each row to the latest row of its person and period group.
 */
public class AttTotalDetailUpgrade extends WTCUpgradeService {

    private static final Log LOG = LogFactory.getLog(AttTotalDetailUpgrade.class);

    /**
     * Joining on person and both periods keeps every row: fids 20 and 25 in one group are both
     * inserted, each with FMID 25. Failures are logged under a key ending with the script file
     * name and rethrown as a business exception.
     */
    private static final String sql = "INSERT INTO t_wtctd_atttotaldetail ( " +
            "FID , " +
            "FPERATTPERIODID , " +
            "FATTITEMTYPE , " +
            "FATTITEMVID , " +
            "FATTITEMID , " +
            "FVALUELONG , " +
            "FMID ) " +
            "select " +
            "t.fid , " +
            "t.fperattperiodid , " +
            "t.fattitemtype , " +
            "t.fattitemvid , " +
            "t.fattitemid , " +
            "t.fvalue fvaluelong , " +
            "c.fid " +
            "from t_wtctd_attperiodtotal t " +
            "inner join (" +
            "select  fpersonid ," +
            "fperattperiodid ," +
            "fattperattperiodid ," +
            "max(fid) fid " +
            "from t_wtctd_attperiodtotal " +
            "where fishis = '0' " +
            "group by  fpersonid ," +
            "fperattperiodid ," +
            "fattperattperiodid " +
            ") c on t.fpersonid = c.fpersonid " +
            "and t.fperattperiodid = c.fperattperiodid " +
            "and t.fattperattperiodid =c.fattperattperiodid " +
            "left join t_wtctd_attperiodtotal_a  a on a.fid =t.fid " +
            "left  join t_wtctd_atttotaldetail cc on cc.fid = t.fid " +
            "where t.fishis = '0' and cc.fid is null ;";

    @Override
    public void upgradeAction(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle required = TX.requiresNew()) {
            try{
                DBRoute dbRoute = new DBRoute(dbKey);
                HRDBUtil.execute(dbRoute, sql, null);
            }catch (Exception ex){
                String errorKey = "AttTotalDetailUpgrade_exception_" + sqlFileName;
                LOG.error(errorKey, ex);
                throw new KDBizException(ex, new ErrorCode("AttTotalDetailUpgrade", errorKey), new Object[0]);
            }
        }
    }
}
