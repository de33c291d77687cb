/*
 * Runs the example application with multi-tenancy on and drives it over HTTP, choosing the tenant
 * of each request by the X-TENANT-ID header. A test first writes its tenants' property files into
 * the temporary folder and only then calls, so each tenant's H2 in-memory database is opened on
 * that tenant's first request. The tests then look at the results through the responses, the
 * after-create listener hook, the EntityManagerFactory properties and the resolver and DataSource
 * beans.
 */
package br.com.ralronex.multitenant;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.multitenant.custom.CustomizeEntityManagerFactoryBuilderProps;
import br.com.ralronex.multitenant.event.TenantAfterCreateDataSourceRegister;
import br.com.ralronex.multitenant.example.ExampleApplication;
import br.com.ralronex.multitenant.resolver.TenantResolver;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The example application with multi-tenancy on, its tenant files in a temporary folder.
 */
@SpringBootTest(
        classes = {ExampleApplication.class, MultiTenantTest.Customize.class},
        webEnvironment = WebEnvironment.RANDOM_PORT)
class MultiTenantTest {

    // Static because the @DynamicPropertySource method needs it before the context starts; the
    // folder is shared by every test in the class, which is why each test uses its own tenant ids.
    @TempDir
    static Path tenantFolder;

    @DynamicPropertySource
    static void tenantFolder(DynamicPropertyRegistry registry) {
        // The supplier defers reading the folder path until the property is resolved.
        registry.add("multitenant.db-props-folder", tenantFolder::toString);
    }

    @TestConfiguration
    static class Customize {

        @Bean
        CustomizeEntityManagerFactoryBuilderProps customizeProps() {
            // Adds one Hibernate setting through the customization hook, which
            // customizerSeesTheTenancyKeysAndIsApplied then looks for.
            return props -> props.put("hibernate.jdbc.batch_size", "5");
        }
    }

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private TenantAfterCreateDataSourceRegister tenantAfterCreateDataSourceRegister;
    @Autowired
    private TenantResolver tenantResolver;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private EntityManagerFactory entityManagerFactory;

    @Test
    void rowsStayInTheirTenant() throws IOException {
        writeTenantFile("a");
        writeTenantFile("b");

        assertThat(call(HttpMethod.POST, "a", "{\"text\":\"only a\"}").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(list("a").getBody()).contains("only a");
        // Tenant b answers with the empty JSON array, so the row written under a stayed in a's
        // database.
        assertThat(list("b").getBody()).isEqualTo("[]");
    }

    @Test
    void tenantWithoutFileFailsUntilItsFileIsWritten() throws IOException {
        // No late.properties exists yet, so the tenant's settings cannot be read and the request
        // ends in a 500; the later OK shows that this failure is not kept once the file appears.
        assertThat(list("late").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        writeTenantFile("late");

        assertThat(list("late").getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void customizerSeesTheTenancyKeysAndIsApplied() {
        // Both entries must be present: the tenancy mode and the value added by the Customize
        // bean, so adding custom properties does not drop the tenancy keys.
        assertThat(entityManagerFactory.getProperties())
                .containsEntry("hibernate.multiTenancy", "DATABASE")
                .containsEntry("hibernate.jdbc.batch_size", "5");
    }

    @Test
    void listenerRunsOnceForEachNewTenantDataSource() throws IOException {
        // A CopyOnWriteArrayList because the listener is called from the server's request threads,
        // not from the test thread.
        List<DataSource> created = new CopyOnWriteArrayList<>();
        tenantAfterCreateDataSourceRegister.register(created::add);
        writeTenantFile("c");
        writeTenantFile("d");

        list("c");
        list("c");
        list("d");

        // Three requests but two tenants: c's second request reuses its DataSource, so the
        // listener fires once per new tenant, giving 2.
        assertThat(created).hasSize(2);
    }

    @Test
    void poolOfAFailedTenantIsClosed() throws IOException {
        List<HikariDataSource> failed = new CopyOnWriteArrayList<>();
        // Listeners stay registered in the shared application context, so this one filters on the
        // JDBC URL to fail only the tenant named failing and leave tenants of other tests alone.
        tenantAfterCreateDataSourceRegister.register(created -> {
            HikariDataSource pool = (HikariDataSource) created;
            if (pool.getJdbcUrl().contains("failing")) {
                failed.add(pool);
                throw new IllegalStateException("listener failed");
            }
        });
        writeTenantFile("failing");

        assertThat(list("failing").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // The listener's exception gives a 500, and the pool it was handed must have been closed
        // rather than left open.
        assertThat(failed).singleElement().matches(HikariDataSource::isClosed);
    }

    @Test
    void newTenantsMetAtOnceAreEachMigrated() throws Exception {
        List<String> tenants = List.of("e", "f", "g", "h");
        for (String tenant : tenants) {
            writeTenantFile(tenant);
        }
        // One thread per tenant so all four first requests can be in flight at once; invokeAll
        // returns only after every call has finished.
        ExecutorService threads = Executors.newFixedThreadPool(tenants.size());

        List<Future<ResponseEntity<String>>> calls = threads.invokeAll(tenants.stream()
                .map(tenant -> (Callable<ResponseEntity<String>>) () -> list(tenant))
                .collect(Collectors.toList()));
        threads.shutdown();

        for (Future<ResponseEntity<String>> call : calls) {
            // get() rethrows any exception from a call; every tenant must answer OK even though
            // their first requests arrived together.
            assertThat(call.get().getStatusCode()).isEqualTo(HttpStatus.OK);
        }
    }

    @Test
    void outsideARequestThereIsNoTenantNorConnection() throws SQLException {
        // Outside a request there is no tenant header: the resolver answers "-" and the DataSource
        // hands out no connection.
        assertThat(tenantResolver.resolveCurrentTenantIdentifier()).isEqualTo("-");
        assertThat(dataSource.getConnection()).isNull();
    }

    private static void writeTenantFile(String tenant) throws IOException {
        // H2 settings for an in-memory database named after the tenant; DB_CLOSE_DELAY=-1 keeps
        // that database alive after its last connection closes.
        Files.writeString(tenantFolder.resolve(tenant + ".properties"),
                "driverClassName=org.h2.Driver\nurl=jdbc:h2:mem:" + tenant
                        + ";DB_CLOSE_DELAY=-1\nusername=sa\npassword=\n");
    }

    private ResponseEntity<String> list(String tenant) {
        return call(HttpMethod.GET, tenant, null);
    }

    private ResponseEntity<String> call(HttpMethod method, String tenant, String body) {
        HttpHeaders headers = new HttpHeaders();
        // The header that selects the tenant; the JSON content type lets a POST body bind to Note.
        headers.set("X-TENANT-ID", tenant);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange("/notes", method, new HttpEntity<>(body, headers), String.class);
    }
}
