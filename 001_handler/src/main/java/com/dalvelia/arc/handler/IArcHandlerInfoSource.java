package com.dalvelia.arc.handler;

/**
 * The rule a handler runs under: its name and its configuration views.
 */
public interface IArcHandlerInfoSource
{
    public String getCommonName();

    /**
     * The configuration view of the rule for the given aspect, or null when the rule has none.
     */
    public <T> T getInfoSource(Class<T> infoClass);
}
