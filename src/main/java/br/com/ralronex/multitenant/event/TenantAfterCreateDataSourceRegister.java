package br.com.ralronex.multitenant.event;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Composite listener: other listeners are registered at configuration time, and process runs each
 * one in registration order on every new tenant DataSource.
 */
public class TenantAfterCreateDataSourceRegister implements TenantAfterCreateDataSource {

    private final List<TenantAfterCreateDataSource> list;

    public TenantAfterCreateDataSourceRegister() {
        this.list = new ArrayList<>();
    }

    public void register(TenantAfterCreateDataSource tenantAfterCreateDataSource) {
        this.list.add(tenantAfterCreateDataSource);
    }

    @Override
    public void process(final DataSource dataSource) {
        // An exception from one listener skips the rest and propagates to the caller.
        this.list.forEach(item -> item.process(dataSource));
    }
}
