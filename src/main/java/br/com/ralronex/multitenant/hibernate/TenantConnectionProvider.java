package br.com.ralronex.multitenant.hibernate;

import br.com.ralronex.multitenant.datasource.TenantDatasource;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;

/**
 * Gives Hibernate the same routing TenantDatasource for every tenant identifier; TenantDatasource
 * picks the database itself through TenantResolver.
 */
public class TenantConnectionProvider
        extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {

    private final transient TenantDatasource datasource;

    public TenantConnectionProvider(TenantDatasource datasource) {
        this.datasource = datasource;
    }

    /**
     * Also returns the routing DataSource, so connections obtained here depend on whichever tenant
     * is current.
     */
    @Override
    protected DataSource selectAnyDataSource() {
        return datasource;
    }

    @Override
    protected DataSource selectDataSource(final String tenantIdentifier) {
        // tenantIdentifier is unused because routing happens inside the DataSource.
        return datasource;
    }
}
