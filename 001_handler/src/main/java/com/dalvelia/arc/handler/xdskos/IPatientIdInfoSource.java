package com.dalvelia.arc.handler.xdskos;

public interface IPatientIdInfoSource
{
    /**
     * The domain (assigning authority) of the patient IDs the PACS sends.
     */
    public String getPatientIdDomain();
}
