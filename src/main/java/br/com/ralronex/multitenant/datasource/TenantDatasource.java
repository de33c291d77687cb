/*
 * Routes JDBC connections to a per-tenant database chosen by TenantResolver. Each tenant's
 * DataSource is built on first use from the props returned by TenantDatasourcePropsReader and
 * cached by TenantKey. A new DataSource goes through the after-create listeners before it is
 * stored, so migrations finish before any connection from it is handed out.
 */
package br.com.ralronex.multitenant.datasource;

import br.com.ralronex.multitenant.event.TenantAfterCreateDataSourceRegister;
import br.com.ralronex.multitenant.resolver.TenantKey;
import br.com.ralronex.multitenant.resolver.TenantResolver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.AbstractDataSource;

public class TenantDatasource extends AbstractDataSource {

  /**
   * One DataSource per tenant for the life of this bean; this class never removes entries.
   */
  private final Map<TenantKey, DataSource> dataSources = new ConcurrentHashMap<>();
  private final TenantResolver tenantResolver;
  private final TenantAfterCreateDataSourceRegister tenantAfterCreateDataSourceRegister;
  private final TenantDatasourcePropsReader tenantDatasourcePropsReader;

  public TenantDatasource(
      TenantResolver tenantResolver,
      TenantAfterCreateDataSourceRegister tenantAfterCreateDataSourceRegister,
      TenantDatasourcePropsReader tenantDatasourcePropsReader) {

    this.tenantResolver = tenantResolver;
    this.tenantAfterCreateDataSourceRegister = tenantAfterCreateDataSourceRegister;
    this.tenantDatasourcePropsReader = tenantDatasourcePropsReader;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return safeGetConnection();
  }

  @Override
  public Connection getConnection(final String username, final String password)
      throws SQLException {
    // Credentials come from each tenant's props, so caller-supplied ones are refused.
    throw new SQLFeatureNotSupportedException();
  }

  private Connection safeGetConnection() throws SQLException {
    DataSource dataSource = resolve();

    // With no current tenant, a null connection is returned rather than an exception.
    if (dataSource == null) {
      return null;
    }

    return dataSource.getConnection();
  }

  private DataSource resolve() {
    if (tenantResolver.hasTenant()) {
      TenantKey tenantKey = tenantResolver.getTenantKey();

      // Two threads meeting a new tenant at once build and process a single DataSource.
      return dataSources.computeIfAbsent(tenantKey, this::createDataSource);
    }

    return null;
  }

  @SneakyThrows
  private DataSource createDataSource(TenantKey tenantKey) {
    TenantDatasourcePropsReader.DataSourceProps props = tenantDatasourcePropsReader.getDataSourceProps(tenantKey.getId());

    DataSource dataSource = DataSourceBuilder
        .create()
        .driverClassName(props.getDriverClassName())
        .url(props.getUrl())
        .username(props.getUsername())
        .password(props.getPassword())
        .build();

    // Listeners such as Liquibase run before the DataSource is cached, so a failure here closes
    // it and leaves the tenant uncached; it is retried on the next request.
    try {
      tenantAfterCreateDataSourceRegister.process(dataSource);
    } catch (Exception e) {
      // The DataSource is closed only when its type implements AutoCloseable; otherwise it is just
      // dropped before the exception is rethrown.
      if (dataSource instanceof AutoCloseable closeable) {
        closeable.close();
      }
      throw e;
    }

    return dataSource;
  }
}
