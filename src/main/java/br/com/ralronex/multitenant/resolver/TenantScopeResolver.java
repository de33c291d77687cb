/*
 * Reads the tenant id from the X-TENANT-ID header of the held request and wraps it in a TenantKey.
 */
package br.com.ralronex.multitenant.resolver;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;

public class TenantScopeResolver {

    private static final String TENANT_HEADER = "X-TENANT-ID";

    private final HttpServletRequest httpServletRequest;

    public TenantScopeResolver(final HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public TenantKey getTenantKey() {
        // Make the current request attributes inheritable by child threads
        RequestContextHolder.setRequestAttributes(RequestContextHolder.getRequestAttributes(), true);
        // A missing header gives null, which is passed straight into the TenantKey.
        return new TenantKey(httpServletRequest.getHeader(TENANT_HEADER));
    }
}
