package br.com.ralronex.multitenant.example;

import br.com.ralronex.multitenant.EnableMultiTenant;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example application: one database per tenant, chosen by the X-TENANT-ID header.
 */
@EnableMultiTenant
@SpringBootApplication
public class ExampleApplication {

    /**
     * Both tests boot this class; MultiTenantDisabledTest runs it with multitenant.enabled=false.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
