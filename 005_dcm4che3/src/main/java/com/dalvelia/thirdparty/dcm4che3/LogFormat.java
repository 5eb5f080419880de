package com.dalvelia.thirdparty.dcm4che3;

import org.dcm4che3.net.ApplicationEntity;

public class LogFormat {

    /**
     * A multi-line description of ae for error logs: title, device, installed state and
     * connections. A null ae gives "null".
     */
    public static String detail(ApplicationEntity ae) {
        if (ae == null) {
            return "null";
        }
        return "  AE title:  " + ae.getAETitle()
                + "\n  device:    " + ae.getDevice()
                + "\n  installed: " + ae.isInstalled()
                + "\n  AE:        " + ae;
    }
}
