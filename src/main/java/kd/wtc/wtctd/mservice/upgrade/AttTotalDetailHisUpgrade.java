/*
 * Copies every history row of the period totals into the detail history table with one INSERT ...
 * SELECT, run on the route named by dbKey and keyed by each row's own fid. Each row carries its
 * item type, item version, item id and value. Its FMID is set to the highest fid of its person,
 * two-period and version group, which is the fid the base history copy keeps as the header. Fids
 * already in the target are skipped, so a rerun adds only the missing rows.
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
 * Copies the item rows of the history period totals into the detail history table,
 * linking each row to the latest row of its person, period and version group.
 */
public class AttTotalDetailHisUpgrade extends WTCUpgradeService {

    private static final Log LOG = LogFactory.getLog(AttTotalDetailHisUpgrade.class);

    /**
     * The group join matches on the key columns, not on fid, so every row passes: with fids 10 and
     * 12 in one group, both are inserted and both get FMID 12. The value column is written into
     * FVALUELONG.
     */
    private static final String sql = "INSERT INTO t_wtctd_atttotaldehis ( " +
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
            "fattperattperiodid , " +
            "fversion, " +
            "max(fid) fid " +
            "from t_wtctd_attperiodtotal " +
            "where fishis = '1' " +
            "group by  fpersonid ," +
            "fperattperiodid ," +
            "fattperattperiodid ," +
            "fversion " +
            ") c on t.fpersonid = c.fpersonid " +
            "and t.fperattperiodid = c.fperattperiodid " +
            "and t.fattperattperiodid =c.fattperattperiodid " +
            "and t.fversion=c.fversion " +
            "left join t_wtctd_attperiodtotal_a  a on a.fid =t.fid " +
            "  left  join t_wtctd_atttotaldehis cc on cc.fid = t.fid " +
            "where t.fishis = '1'  and cc.fid is null ;";

    @Override
    public void upgradeAction(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle required = TX.requiresNew()) {
            try{
                DBRoute dbRoute = new DBRoute(dbKey);
                HRDBUtil.execute(dbRoute, sql, null);
            }catch (Exception ex){
                String errorKey = "AttTotalDetailHisUpgrade_exception_" + sqlFileName;
                LOG.error(errorKey, ex);
                throw new KDBizException(ex, new ErrorCode("AttTotalDetailHisUpgrade", errorKey), new Object[0]);
            }
        }
    }
}
