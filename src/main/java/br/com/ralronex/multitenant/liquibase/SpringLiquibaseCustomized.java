/*
 * Wraps Spring's Liquibase runner with a flag, set at construction or through its setter, that
 * skips migrations entirely.
 */
package br.com.ralronex.multitenant.liquibase;

import liquibase.Liquibase;
import liquibase.integration.spring.SpringLiquibase;
import lombok.SneakyThrows;

public class SpringLiquibaseCustomized extends SpringLiquibase {

    private boolean disabledUpdate;

    public SpringLiquibaseCustomized(boolean disabledUpdate) {
        this.disabledUpdate = disabledUpdate;
    }

    @Override
    @SneakyThrows
    protected void performUpdate(Liquibase liquibase) {
        if (!disabledUpdate) {
            // Clearing stored checksums first lets edited changesets be recomputed instead of
            // failing validation.
            liquibase.clearCheckSums();
            super.performUpdate(liquibase);
        }
    }

    public void setDisabledUpdate(boolean disabledUpdate) {
        this.disabledUpdate = disabledUpdate;
    }

}
