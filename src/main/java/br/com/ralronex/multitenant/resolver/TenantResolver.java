/*
 * Supplies Hibernate's current tenant identifier from the tenant key of the active web request,
 * and falls back to a fixed placeholder when no request attributes are bound to the thread.
 */
package br.com.ralronex.multitenant.resolver;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.web.context.request.RequestContextHolder;

public class TenantResolver implements CurrentTenantIdentifierResolver {

    private final TenantScopeResolver tenantScopeResolver;

    public TenantResolver(TenantScopeResolver tenantScopeResolver) {
        this.tenantScopeResolver = tenantScopeResolver;
    }

    public TenantKey getTenantKey() {
        return tenantScopeResolver.getTenantKey();
    }

    public boolean hasTenant() {
        return RequestContextHolder.getRequestAttributes() != null;
    }

    @Override
    public String resolveCurrentTenantIdentifier() {
        if (hasTenant()) {
            return getTenantKey().getId();
        }
        // Without bound request attributes, for example during startup, Hibernate receives this
        // placeholder identifier.
        return "-";
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return false;
    }
}
