/*
 * Gives OAuth code one static, per-thread slot for the current servlet request; setting and
 * removing the value is left to callers.
 */
package com.sl.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the current HTTP request per thread for OAuth handling.
 */
public class OAuthRequestContext {
    public static final ThreadLocal<HttpServletRequest> OAUTH_REQUEST_CONTEXT = new ThreadLocal<HttpServletRequest>();

    private OAuthRequestContext() {}


}
