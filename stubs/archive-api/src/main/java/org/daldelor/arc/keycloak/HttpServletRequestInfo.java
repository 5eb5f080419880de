package org.daldelor.arc.keycloak;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the host archive's request info: who sent an HTTP request, from where, to which
 * URI. Service contexts carry it for their log lines.
 */
public class HttpServletRequestInfo {

    public final String requesterUserID;
    public final String requesterHost;
    public final String requestURI;

    private HttpServletRequestInfo(HttpServletRequest request) {
        requesterUserID = request.getRemoteUser();
        requesterHost = request.getRemoteHost();
        requestURI = request.getRequestURI();
    }

    public static HttpServletRequestInfo valueOf(HttpServletRequest request) {
        return new HttpServletRequestInfo(request);
    }

    @Override
    public String toString() {
        return requesterUserID + "@" + requesterHost + " " + requestURI;
    }
}
