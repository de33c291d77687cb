package br.com.ralronex.multitenant.datasource;

import br.com.ralronex.multitenant.config.MultiTenantProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import lombok.Value;

/**
 * Reads the database settings of a tenant from the file {@code <tenant id>.properties} in the
 * folder multitenant.db-props-folder.
 */
public class TenantDatasourcePropsReader {

  private final MultiTenantProperties multiTenantProperties;

  public TenantDatasourcePropsReader(MultiTenantProperties multiTenantProperties) {
    this.multiTenantProperties = multiTenantProperties;
  }

  /**
   * Fails when the tenant has no file.
   */
  public DataSourceProps getDataSourceProps(String tenantId) throws IOException {
    Properties properties = new Properties();
    // The file is opened on each call and nothing is cached, so a file written after a failed
    // lookup is found next time.
    try (InputStream in = Files.newInputStream(
        Paths.get(multiTenantProperties.getDbPropsFolder(), tenantId + ".properties"))) {
      properties.load(in);
    }

    // A key absent from the file leaves its field null; nothing here checks for that.
    return new DataSourceProps(
        properties.getProperty("driverClassName"),
        properties.getProperty("url"),
        properties.getProperty("username"),
        properties.getProperty("password"));
  }

  /**
   * The connection settings of one tenant database.
   */
  @Value
  public static class DataSourceProps {
    String driverClassName;
    String url;
    String username;
    String password;
  }
}
