// Host platform stand-in: the base of a convert plug-in that a push runs.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;

    public void init(MainEntityType srcMainType, MainEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
