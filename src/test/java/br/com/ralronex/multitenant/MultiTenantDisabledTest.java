/*
 * Boots the example application with multi-tenancy switched off. It checks that the Liquibase
 * update runs at startup against the single application database, and that a note posted over HTTP
 * lands in that same database, which is then read back directly through a JdbcTemplate.
 */
package br.com.ralronex.multitenant;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.multitenant.example.ExampleApplication;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The example application with multi-tenancy off, on its own database.
 */
@SpringBootTest(
        classes = ExampleApplication.class,
        webEnvironment = WebEnvironment.RANDOM_PORT,
        properties = {"multitenant.enabled=false", "spring.datasource.url=jdbc:h2:mem:plain"})
class MultiTenantDisabledTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void applicationDatabaseIsMigratedAtStartupAndUsed() {
        // Liquibase writes one row per applied changeset into databasechangelog, so finding a row
        // here shows the startup update was not skipped when multi-tenancy is off.
        assertThat(jdbcTemplate.queryForObject("select count(*) from databasechangelog", Integer.class))
                .isEqualTo(1);

        rest.postForEntity("/notes", Map.of("text", "plain"), String.class);

        assertThat(jdbcTemplate.queryForList("select text from note", String.class))
                .containsExactly("plain");
    }
}
