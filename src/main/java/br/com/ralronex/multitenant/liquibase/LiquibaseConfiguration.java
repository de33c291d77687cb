package br.com.ralronex.multitenant.liquibase;

import br.com.ralronex.multitenant.config.MultiTenantProperties;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The one Liquibase bean, built on the application DataSource from spring.liquibase.*. With
 * multitenant.enabled its startup update is disabled, since there is no tenant yet; each tenant
 * database is migrated when its DataSource is created.
 */
@Configuration
@EnableConfigurationProperties({MultiTenantProperties.class, LiquibaseProperties.class})
public class LiquibaseConfiguration {

    @Bean
    public SpringLiquibaseCustomized springLiquibaseCustomized(
            DataSource dataSource,
            LiquibaseProperties liquibaseProperties,
            MultiTenantProperties multiTenantProperties) {

        // This flag skips the startup update under multi-tenancy; spring.liquibase.enabled still
        // decides through shouldRun.
        SpringLiquibaseCustomized liquibase =
                new SpringLiquibaseCustomized(multiTenantProperties.getEnabled());
        liquibase.setDataSource(dataSource);
        // Only the change log and the enabled flag come from spring.liquibase.*; the other
        // settings there are not applied to this bean.
        liquibase.setChangeLog(liquibaseProperties.getChangeLog());
        liquibase.setShouldRun(liquibaseProperties.isEnabled());
        return liquibase;
    }
}
