/*
 * Wires database-per-tenant Hibernate support, active only when the multitenant.enabled property
 * is true. A request-scoped TenantScopeResolver is built from the current HTTP request and passed
 * to TenantResolver, which both the routing TenantDatasource and Hibernate use to pick the tenant.
 * Each tenant DataSource is built on first use and handed to the listeners held by the shared
 * TenantAfterCreateDataSourceRegister, where the Liquibase listener is registered when its bean is
 * created. The EntityManagerFactoryBuilder merges the JPA properties with the multi-tenancy
 * settings and an optional customizer.
 */
package br.com.ralronex.multitenant.config;

import br.com.ralronex.multitenant.custom.CustomizeEntityManagerFactoryBuilderProps;
import br.com.ralronex.multitenant.datasource.TenantDatasource;
import br.com.ralronex.multitenant.datasource.TenantDatasourcePropsReader;
import br.com.ralronex.multitenant.event.TenantAfterCreateDataSourceLiquibase;
import br.com.ralronex.multitenant.event.TenantAfterCreateDataSourceRegister;
import br.com.ralronex.multitenant.hibernate.TenantConnectionProvider;
import br.com.ralronex.multitenant.liquibase.SpringLiquibaseCustomized;
import br.com.ralronex.multitenant.resolver.TenantResolver;
import br.com.ralronex.multitenant.resolver.TenantScopeResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import lombok.extern.java.Log;

import org.hibernate.MultiTenancyStrategy;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitManager;
import org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.web.context.annotation.RequestScope;

@Log
@Configuration
@EnableConfigurationProperties(MultiTenantProperties.class)
@ConditionalOnProperty(name = "multitenant.enabled", havingValue = "true")
public class MultiTenantConfiguration {

  @Bean
  public TenantAfterCreateDataSourceRegister tenantAfterCreateDataSourceRegister() {
    return new TenantAfterCreateDataSourceRegister();
  }

  @Bean
  public TenantAfterCreateDataSourceLiquibase afterCreateDataSourceLiquibase(
      TenantAfterCreateDataSourceRegister tenantAfterCreateDataSourceRegister,
      @Lazy SpringLiquibaseCustomized springLiquibaseCustomized) {

    TenantAfterCreateDataSourceLiquibase afterCreateDataSourceLiquibase =
        new TenantAfterCreateDataSourceLiquibase(springLiquibaseCustomized);

    tenantAfterCreateDataSourceRegister.register(afterCreateDataSourceLiquibase);

    return afterCreateDataSourceLiquibase;
  }

  @Bean
  public TenantDatasourcePropsReader tenantDatasourcePropsReader(
      MultiTenantProperties multiTenantProperties) {

    return new TenantDatasourcePropsReader(multiTenantProperties);
  }

  /**
   * Exposed as the application's DataSource; each connection goes to the current tenant's database
   * rather than to one fixed database.
   */
  @Bean
  public DataSource dataSource(
      TenantResolver tenantResolver,
      TenantAfterCreateDataSourceRegister tenantAfterCreateDataSourceRegister,
      TenantDatasourcePropsReader tenantDatasourcePropsReader) {

    return new TenantDatasource(
        tenantResolver, tenantAfterCreateDataSourceRegister, tenantDatasourcePropsReader);
  }


  /**
   * Copies show-sql, database platform and generate-ddl from the spring.jpa settings into a
   * Hibernate adapter, which the builder below uses.
   */
  @Bean
  public JpaVendorAdapter jpaVendorAdapter(JpaProperties properties) {
    AbstractJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
    adapter.setShowSql(properties.isShowSql());
    adapter.setDatabasePlatform(properties.getDatabasePlatform());
    adapter.setGenerateDdl(properties.isGenerateDdl());
    return adapter;
  }

  @Bean
  @RequestScope
  public TenantScopeResolver tenantScopeResolver(HttpServletRequest httpServletRequest) {
    return new TenantScopeResolver(httpServletRequest);
  }

  @Bean
  public TenantResolver tenantResolver(TenantScopeResolver tenantScopeResolver) {
    return new TenantResolver(tenantScopeResolver);
  }

  @Bean
  public EntityManagerFactoryBuilder entityManagerFactoryBuilderTenancy(
      JpaVendorAdapter jpaVendorAdapter,
      ObjectProvider<PersistenceUnitManager> persistenceUnitManager,
      JpaProperties properties,
      TenantResolver tenantResolver,
      TenantDatasource dataSource,
      Optional<CustomizeEntityManagerFactoryBuilderProps> customizeBuilderProps) {

    log.info("Init hibernate mulitenancy true");

    // Starts from the spring.jpa.properties map, so user values for the three keys set below are
    // overwritten; only the customizer runs later and can change them again.
    Map<String, Object> props = new HashMap<>();
    props.putAll(properties.getProperties());

    // DATABASE strategy: each tenant gets its own database, reached through the connection
    // provider rather than by schema or discriminator column.
    props.put("hibernate.multiTenancy", MultiTenancyStrategy.DATABASE.name());
    props.put("hibernate.tenant_identifier_resolver", tenantResolver);
    props.put("hibernate.multi_tenant_connection_provider",
        new TenantConnectionProvider(dataSource));

    if (customizeBuilderProps.isPresent()) {
      log.info("Applying customize props");
      customizeBuilderProps.get().customize(props);
    }

    // getIfAvailable passes null when no PersistenceUnitManager bean is defined.
    return new EntityManagerFactoryBuilder(
        jpaVendorAdapter, props, persistenceUnitManager.getIfAvailable());
  }
}
