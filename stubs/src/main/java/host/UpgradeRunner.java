/*
 * Stand-in for the platform's upgrade framework, the host that runs the services; it is not
 * rebuilt. Usage: UpgradeRunner <service class> <ver> <iteration> <dbKey> <sqlFileName>. It creates
 * the named service and calls its upgradeAction; a failure ends the run non-zero.
 */
package host;

import kd.wtc.wtbs.business.upgrade.WTCUpgradeService;

public final class UpgradeRunner {

    private UpgradeRunner() {
    }

    public static void main(String[] args) throws Exception {
        WTCUpgradeService service = (WTCUpgradeService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        service.upgradeAction(args[1], args[2], args[3], args[4]);
    }
}
