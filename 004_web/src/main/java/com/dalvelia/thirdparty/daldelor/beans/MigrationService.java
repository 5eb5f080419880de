/*
 * Reads and writes migrated series records through the injected JPA EntityManager: getSeriesInfo
 * turns one study's series rows into a JSON object, and setSeriesCreationDates updates
 * Series.createdTime per study and series pair in one transaction and writes a JSON report to the
 * caller's stream. The MigrationContext from newMigrationContext appears only in the log line of
 * the update; getSeriesInfo does not read it.
 */
package com.dalvelia.thirdparty.daldelor.beans;

import com.dalvelia.utils.string.ChS;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import javax.ws.rs.NotFoundException;

import org.daldelor.arc.entity.Series;
import org.daldelor.arc.entity.Series_;
import org.daldelor.arc.entity.Study;
import org.daldelor.arc.entity.Study_;
import org.daldelor.arc.keycloak.HttpServletRequestInfo;
import org.dcm4che3.net.ApplicationEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and corrects the series records of studies migrated into the archive.
 */
@ApplicationScoped
public class MigrationService {

    private static final Logger LOG = LoggerFactory.getLogger(MigrationService.class);

    @Inject
    private EntityManager em;

    public MigrationContext newMigrationContext(HttpServletRequestInfo requestInfo, ApplicationEntity ae) {
        return new MigrationContext(requestInfo, ae);
    }

    /**
     * The study with its series (only the series serUid when it is given), ordered by series
     * number. An unknown study gives 404.
     */
    public JSONObject getSeriesInfo(MigrationContext ctx, String styUid, String serUid) {
        // Counting the study first makes an unknown UID a 404; a known study with no matching
        // series still answers with an empty series array.
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> count = cb.createQuery(Long.class);
        Root<Study> study = count.from(Study.class);
        count.select(cb.count(study)).where(cb.equal(study.get(Study_.studyInstanceUID), styUid));
        if (em.createQuery(count).getSingleResult() == 0)
            throw new NotFoundException("Unknown study: " + styUid);

        CriteriaQuery<Object[]> q = cb.createQuery(Object[].class);
        Root<Series> series = q.from(Series.class);
        List<Predicate> where = new ArrayList<>();
        where.add(cb.equal(series.get(Series_.study).get(Study_.studyInstanceUID), styUid));
        if (serUid != null)
            where.add(cb.equal(series.get(Series_.seriesInstanceUID), serUid));
        // The column order here fixes the row indexes 0 to 5 read below.
        q.multiselect(series.get(Series_.seriesInstanceUID), series.get(Series_.seriesNumber),
                series.get(Series_.modality), series.get(Series_.seriesDescription),
                series.get(Series_.createdTime), series.get(Series_.size))
            .where(where.toArray(new Predicate[0]))
            .orderBy(cb.asc(series.get(Series_.seriesNumber)));
        JSONArray list = new JSONArray();
        // createdTime is written as 14 digits, year down to second with no separators; org.json's
        // put with a null value leaves that key out.
        for (Object[] row : em.createQuery(q).getResultList())
            list.put(new JSONObject()
                    .put("seriesInstanceUID", row[0])
                    .put("seriesNumber", row[1])
                    .put("modality", row[2])
                    .put("seriesDescription", row[3])
                    .put("createdTime", row[4] == null ? null : String.format("%tY%<tm%<td%<tH%<tM%<tS", row[4]))
                    .put("size", row[5]));
        return new JSONObject().put("studyInstanceUID", styUid).put("series", list);
    }

    /**
     * Sets Series.createdTime for each study/series pair of the map, all in one transaction, then
     * writes to out how many series were updated and which pairs were not found.
     */
    public void setSeriesCreationDates(MigrationContext ctx, OutputStream out,
            Map<String, Map<String, Date>> creationDates) throws IOException {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        int updated = 0;
        JSONArray notFound = new JSONArray();
        EntityTransaction tx = em.getTransaction();
        tx.begin();
        try {
            for (Map.Entry<String, Map<String, Date>> sty : creationDates.entrySet())
                for (Map.Entry<String, Date> ser : sty.getValue().entrySet()) {
                    // One bulk update per pair; the subquery confines it to series of the study
                    // with that UID, so the same series UID under another study is left alone.
                    CriteriaUpdate<Series> u = cb.createCriteriaUpdate(Series.class);
                    Root<Series> series = u.from(Series.class);
                    Subquery<Study> study = u.subquery(Study.class);
                    Root<Study> st = study.from(Study.class);
                    study.select(st).where(cb.equal(st.get(Study_.studyInstanceUID), sty.getKey()));
                    u.set(series.get(Series_.createdTime), ser.getValue())
                        .where(cb.equal(series.get(Series_.seriesInstanceUID), ser.getKey()),
                                series.get(Series_.study).in(study));
                    int n = em.createQuery(u).executeUpdate();
                    // No updated row means the study or series was not found; the pair is reported
                    // instead of failing the batch.
                    if (n == 0)
                        notFound.put(new JSONObject().put("studyInstanceUID", sty.getKey())
                                .put("seriesInstanceUID", ser.getKey()));
                    // Rows are summed, so a pair matching several rows counts each of them.
                    updated += n;
                }
            tx.commit();
        } finally {
            // The rollback runs when an exception left the transaction active, so a failure on any
            // pair undoes all earlier updates and propagates before anything is logged or written
            // to out.
            if (tx.isActive())
                tx.rollback();
        }
        LOG.info("{}: set the created time of {} series, {} not found", ctx, updated, notFound.length());
        JSONObject result = new JSONObject().put("updated", updated).put("notFound", notFound);
        // The report holds the updated count and the not-found pairs, indented by two, as UTF-8
        // bytes.
        out.write(result.toString(2).getBytes(ChS.UTF8));
    }
}
