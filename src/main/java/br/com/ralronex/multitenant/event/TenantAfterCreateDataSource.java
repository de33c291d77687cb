package br.com.ralronex.multitenant.event;

import javax.sql.DataSource;

/**
 * Callback run on a tenant DataSource after it is built and before it is cached.
 */
public interface TenantAfterCreateDataSource {

    void process(DataSource dataSource);
}
