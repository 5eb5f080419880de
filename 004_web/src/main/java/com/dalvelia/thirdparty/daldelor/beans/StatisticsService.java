package com.dalvelia.thirdparty.daldelor.beans;

import com.dalvelia.thirdparty.daldelor.beans.statistics.StatisticsContextImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.daldelor.arc.entity.Series;
import org.daldelor.arc.entity.Series_;
import org.daldelor.arc.entity.Study;
import org.daldelor.arc.entity.Study_;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts what an AE received: the series whose receivingAET is the AE of the context.
 */
@ApplicationScoped
public class StatisticsService {

    @Inject
    private EntityManager em;

    /**
     * The numbers of studies and series, and their bytes, received by the AE with a created time
     * in the given year, month (1-12) of that year or day of that month. -1 leaves a part out, so
     * -1,-1,-1 counts all time.
     */
    public JSONObject getReport(StatisticsContextImpl ctx, int year, int month, int day) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Object[]> q = cb.createQuery(Object[].class);
        Root<Series> series = q.from(Series.class);
        List<Predicate> where = new ArrayList<>();
        where.add(cb.equal(series.get(Series_.receivingAET), ctx.getAETitle()));
        if (year >= 0) {
            Calendar from = new GregorianCalendar(year, month < 0 ? 0 : month - 1, day < 0 ? 1 : day);
            Calendar to = (Calendar) from.clone();
            to.add(month < 0 ? Calendar.YEAR : day < 0 ? Calendar.MONTH : Calendar.DAY_OF_MONTH, 1);
            where.add(cb.greaterThanOrEqualTo(series.get(Series_.createdTime), from.getTime()));
            where.add(cb.lessThan(series.get(Series_.createdTime), to.getTime()));
        }
        q.multiselect(cb.countDistinct(series.get(Series_.study)), cb.count(series),
                cb.sum(series.get(Series_.size)))
            .where(where.toArray(new Predicate[0]));
        Object[] row = em.createQuery(q).getSingleResult();
        JSONObject report = new JSONObject().put("aet", ctx.getAETitle());
        if (year >= 0) report.put("year", year);
        if (month >= 0) report.put("month", month);
        if (day >= 0) report.put("day", day);
        return report.put("studies", row[0]).put("series", row[1]).put("size", row[2] == null ? 0L : row[2]);
    }

    /**
     * Per storage ID of the studies (Study.storageIDs): how many studies the AE received series of,
     * and the bytes of those series.
     */
    public JSONObject getStorage(StatisticsContextImpl ctx) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Object[]> q = cb.createQuery(Object[].class);
        Root<Series> series = q.from(Series.class);
        Join<Series, Study> study = series.join(Series_.study);
        Path<String> storageIDs = study.get(Study_.storageIDs);
        q.multiselect(storageIDs, cb.countDistinct(study), cb.sum(series.get(Series_.size)))
            .where(cb.equal(series.get(Series_.receivingAET), ctx.getAETitle()))
            .groupBy(storageIDs)
            .orderBy(cb.asc(storageIDs));
        JSONArray storages = new JSONArray();
        for (Object[] row : em.createQuery(q).getResultList())
            storages.put(new JSONObject().put("storageID", row[0]).put("studies", row[1])
                    .put("size", row[2] == null ? 0L : row[2]));
        return new JSONObject().put("aet", ctx.getAETitle()).put("storages", storages);
    }
}
