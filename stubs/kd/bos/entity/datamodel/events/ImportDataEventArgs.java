// Host platform stand-in: the event after one bill's data is imported; a plug-in may cancel it with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

public class ImportDataEventArgs {
    private boolean cancel;
    private int cancelStartIndex;
    private int cancelEndIndex;
    private List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs() {
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The messages of a cancelled import, for the imported rows from startIndex to endIndex. */
    public void setCancelMessages(int startIndex, int endIndex, List<String> messages) {
        this.cancelStartIndex = startIndex;
        this.cancelEndIndex = endIndex;
        this.cancelMessages = messages;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
