// Stand-in for the host archive program: the CDI producers it gives the deployed parts.
package org.daldelor.arc.host;

import com.dalvelia.stubs.pacs.AECache;

import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.net.Device;

/**
 * The archive's Device, its AE cache and one EntityManager per request, from what {@link ArchiveMain}
 * set up.
 */
public class ArchiveProducers {

    static volatile Device device;
    static volatile EntityManagerFactory emf;
    static volatile AECache aeCache;

    @Produces
    Device device() {
        return device;
    }

    @Produces
    IApplicationEntityCache aeCache() {
        return aeCache;
    }

    @Produces
    @RequestScoped
    EntityManager entityManager() {
        return emf.createEntityManager();
    }

    void close(@Disposes EntityManager em) {
        em.close();
    }
}
