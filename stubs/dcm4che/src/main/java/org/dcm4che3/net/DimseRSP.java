// Stand-in for the DICOM library, written from the project's callers: the responses to one DIMSE
// request, read one after another by the requesting thread.
package org.dcm4che3.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DimseRSP extends DimseRSPHandler {

    private final BlockingQueue<Attributes[]> responses = new LinkedBlockingQueue<>();
    private Attributes command;
    private Attributes dataset;
    private boolean last;

    public DimseRSP(int msgId) {
        super(msgId);
    }

    @Override
    public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
        responses.add(new Attributes[] { cmd, data });
    }

    /** Waits for the next response; true for each response including the final one, false after it. */
    public boolean next() throws InterruptedException {
        if (last) {
            return false;
        }
        Attributes[] rsp = responses.take();
        command = rsp[0];
        dataset = rsp[1];
        last = !Status.isPending(command.getInt(Tag.Status, -1));
        return true;
    }

    /** The command of the current response. */
    public Attributes getCommand() {
        return command;
    }

    /** The data set of the current response, null when it has none (as the final C-FIND response). */
    public Attributes getDataset() {
        return dataset;
    }
}
