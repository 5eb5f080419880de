// Stand-in for the host archive program: its cache of the configured remote AEs.
package org.daldelor.arc.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.net.ApplicationEntity;

/** The remote AEs the archive knows, by AE title. */
@ApplicationScoped
public class AECache implements IApplicationEntityCache {

    private final Map<String, ApplicationEntity> aes = new ConcurrentHashMap<>();

    public void add(ApplicationEntity ae) {
        aes.put(ae.getAETitle(), ae);
    }

    @Override
    public ApplicationEntity get(String aet) {
        return aet != null ? aes.get(aet) : null;
    }

    @Override
    public ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException {
        ApplicationEntity ae = get(aet);
        if (ae == null)
            throw new ConfigurationException("Unknown AE: " + aet);
        return ae;
    }
}
