// Stand-in for the host archive program: the instances its AEs hold and its retrieve service.
package org.daldelor.arc.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.enterprise.context.ApplicationScoped;

import org.daldelor.arc.retrieve.RetrieveContext;
import org.daldelor.arc.retrieve.RetrieveService;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseHandler;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.service.DicomServiceException;
import org.dcm4che3.net.service.QueryRetrieveLevel2;

/**
 * Keeps the instances each archive AE receives by C-STORE (by AE title, then SOP Instance UID, in
 * UID order) and answers calculateMatches from the instances of the context's AE: the study, then
 * on SERIES and IMAGE level the series, then on IMAGE level the instance must match.
 */
@ApplicationScoped
public class ArchiveStore implements DimseHandler, RetrieveService {

    private final Map<String, Map<String, Attributes>> instances = new ConcurrentHashMap<>();

    @Override
    public void onDimseRQ(Association as, Attributes cmd, Attributes data, DimseRSPHandler rsp) throws Exception {
        if (cmd.getInt(Tag.CommandField, 0) != Dimse.C_STORE_RQ.commandField())
            throw new DicomServiceException(0x0211, "Unrecognized operation");
        instances.computeIfAbsent(as.getApplicationEntity().getAETitle(), aet -> new ConcurrentSkipListMap<>())
            .put(data.getString(Tag.SOPInstanceUID), data);
    }

    @Override
    public boolean calculateMatches(RetrieveContext ctx) {
        QueryRetrieveLevel2 level = ctx.getQueryRetrieveLevel();
        ctx.getMatches().clear();
        for (Attributes ins : instances.getOrDefault(ctx.getArchiveAEExtension().getApplicationEntity().getAETitle(),
                Map.of()).values()) {
            if (ctx.getStudyInstanceUID().equals(ins.getString(Tag.StudyInstanceUID))
                    && (level == QueryRetrieveLevel2.STUDY || ctx.getSeriesInstanceUID().equals(ins.getString(Tag.SeriesInstanceUID)))
                    && (level != QueryRetrieveLevel2.IMAGE || ctx.getSopInstanceUID().equals(ins.getString(Tag.SOPInstanceUID))))
                ctx.getMatches().add(ins);
        }
        return !ctx.getMatches().isEmpty();
    }
}
