package br.com.ralronex.multitenant;

import br.com.ralronex.multitenant.config.MultiTenantConfiguration;
import br.com.ralronex.multitenant.liquibase.LiquibaseConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Annotation para definir o controle de multitenant em uma aplicação
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({MultiTenantConfiguration.class, LiquibaseConfiguration.class})
public @interface EnableMultiTenant {
}
