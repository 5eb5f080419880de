package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.common.SpoolInfo;
import com.dalvelia.ihe.dicom.kos.IAssociationSource;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.json.JSONObject;

/**
 * Associations from the handler's AE to a peer named in the spooled "dcm" block of a task or by its
 * AE title.
 */
public class DeviceAssociationSource implements IAssociationSource
{
    private final ApplicationEntity ae;
    private final IApplicationEntityCache aeCache;
    private final String aet;
    private final Connection conn;

    protected DeviceAssociationSource(ApplicationEntity ae, IApplicationEntityCache aeCache, String aet, Connection conn)
    {
        this.ae = ae;
        this.aeCache = aeCache;
        this.aet = aet;
        this.conn = conn;
    }

    /**
     * The calling AE of the spooled task (the PACS), as the AE cache configures it.
     */
    public static IAssociationSource createCalling(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm)
    {
        return create(ae, aeCache, dcm, dcm.getString(SpoolInfo.CallingAET), null);
    }

    /**
     * The called AE of the spooled task (the cache), at the host and port recorded with it.
     */
    public static IAssociationSource createCalled(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm)
    {
        return create(ae, aeCache, dcm, dcm.getString(SpoolInfo.CalledAET),
            new Connection(dcm.getString(SpoolInfo.ServerHost), dcm.getInt(SpoolInfo.ServerPort)));
    }

    /**
     * The AE titled aet: at conn, or as the AE cache configures it when conn is null.
     */
    public static IAssociationSource create(ApplicationEntity ae, IApplicationEntityCache aeCache, JSONObject dcm, String aet, Connection conn)
    {
        return new DeviceAssociationSource(ae, aeCache, aet, conn);
    }

    @Override
    public String getAETitle()
    {
        return aet;
    }

    @Override
    public Association open(String... sopClassUids) throws Exception
    {
        ApplicationEntity remote;
        if (conn != null)
        {
            remote = new ApplicationEntity(aet);
            remote.addConnection(conn);
        }
        else
        {
            remote = aeCache.findApplicationEntity(aet);
        }

        AAssociateRQ rq = new AAssociateRQ();
        rq.setCalledAET(aet);
        rq.setCallingAET(ae.getAETitle());
        for (String cuid : sopClassUids) rq.addPresentationContextFor(cuid, UID.ImplicitVRLittleEndian);
        return ae.connect(remote, rq);
    }
}
