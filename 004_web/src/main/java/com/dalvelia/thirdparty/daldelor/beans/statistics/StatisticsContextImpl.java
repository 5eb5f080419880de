package com.dalvelia.thirdparty.daldelor.beans.statistics;

/**
 * The AE whose received series a statistics call counts.
 */
public class StatisticsContextImpl {

    private final String aet;

    public StatisticsContextImpl(String aet) {
        this.aet = aet;
    }

    public String getAETitle() {
        return aet;
    }
}
