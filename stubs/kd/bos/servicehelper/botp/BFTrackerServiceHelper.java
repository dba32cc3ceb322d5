// Host platform stand-in: tells whether a bill's entry row was pushed on to another bill.
package kd.bos.servicehelper.botp;

import kd.bos.runner.Convert;

public class BFTrackerServiceHelper {
    public static boolean isPush(String entity, String entry, Long entryPk) {
        return Convert.isPushed(entity, entry, entryPk);
    }
}
