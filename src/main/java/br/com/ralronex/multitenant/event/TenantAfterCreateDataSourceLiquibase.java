package br.com.ralronex.multitenant.event;

import br.com.ralronex.multitenant.liquibase.SpringLiquibaseCustomized;

import javax.sql.DataSource;

import lombok.SneakyThrows;

/**
 * Runs the Liquibase migrations on each new tenant database. The single shared
 * SpringLiquibaseCustomized is reconfigured on every call, so calls run one at a time.
 */
public class TenantAfterCreateDataSourceLiquibase implements TenantAfterCreateDataSource {

    private final SpringLiquibaseCustomized springLiquibaseCustomized;

    public TenantAfterCreateDataSourceLiquibase(
            SpringLiquibaseCustomized springLiquibaseCustomized) {

        this.springLiquibaseCustomized = springLiquibaseCustomized;
    }

    @Override
    @SneakyThrows
    public synchronized void process(final DataSource dataSource) {
        springLiquibaseCustomized.setDisabledUpdate(false);
        springLiquibaseCustomized.setDataSource(dataSource);
        // afterPropertiesSet is what actually runs the update against the DataSource just set.
        springLiquibaseCustomized.afterPropertiesSet();
    }
}
