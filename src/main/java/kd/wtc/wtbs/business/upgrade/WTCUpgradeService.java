package kd.wtc.wtbs.business.upgrade;

/**
 * Base of the module's upgrade services: the upgrade framework creates a service and calls
 * upgradeAction with the platform version, the iteration, the database route and the script file
 * name.
 */
public abstract class WTCUpgradeService {

    public abstract void upgradeAction(String ver, String iteration, String dbKey, String sqlFileName);
}
