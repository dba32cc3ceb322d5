// Host platform stand-in: pushes source bills to target bills (see kd.bos.runner.Convert).
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.runner.Convert;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Convert.push(args);
    }
}
