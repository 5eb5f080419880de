package org.daldelor.arc.retrieve;

import java.util.ArrayList;
import java.util.List;

import org.daldelor.arc.conf.ArchiveAEExtension;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.service.QueryRetrieveLevel2;

/**
 * Stand-in for the host archive's retrieve context: the UIDs a retrieve asks for, on which level,
 * from which AE, and the matches the RetrieveService found.
 */
public class RetrieveContext {

    private final ArchiveAEExtension arcAE;
    private final String studyInstanceUID;
    private final String seriesInstanceUID;
    private final String sopInstanceUID;
    private QueryRetrieveLevel2 queryRetrieveLevel = QueryRetrieveLevel2.IMAGE;
    private boolean retryFailedRetrieve;
    private final List<Attributes> matches = new ArrayList<>();

    public RetrieveContext(ArchiveAEExtension arcAE, String studyInstanceUID, String seriesInstanceUID,
            String sopInstanceUID) {
        this.arcAE = arcAE;
        this.studyInstanceUID = studyInstanceUID;
        this.seriesInstanceUID = seriesInstanceUID;
        this.sopInstanceUID = sopInstanceUID;
    }

    public ArchiveAEExtension getArchiveAEExtension() {
        return arcAE;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public String getSeriesInstanceUID() {
        return seriesInstanceUID;
    }

    public String getSopInstanceUID() {
        return sopInstanceUID;
    }

    public QueryRetrieveLevel2 getQueryRetrieveLevel() {
        return queryRetrieveLevel;
    }

    public void setQueryRetrieveLevel(QueryRetrieveLevel2 queryRetrieveLevel) {
        this.queryRetrieveLevel = queryRetrieveLevel;
    }

    public void setRetryFailedRetrieve(boolean retryFailedRetrieve) {
        this.retryFailedRetrieve = retryFailedRetrieve;
    }

    /** The instances found by the last RetrieveService.calculateMatches. */
    public List<Attributes> getMatches() {
        return matches;
    }
}
