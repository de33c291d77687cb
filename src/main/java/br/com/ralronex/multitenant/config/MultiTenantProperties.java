/*
 * Binds multitenant.* settings: enabled defaults to false, and dbPropsFolder defaults to "./".
 */
package br.com.ralronex.multitenant.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "multitenant", ignoreUnknownFields = true)
public class MultiTenantProperties {

  private Boolean enabled = false;
  private String dbPropsFolder = "./";
}
