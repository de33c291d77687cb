package br.com.ralronex.multitenant.custom;

import java.util.Map;

/**
 * Optional hook to edit Hibernate properties after the multi-tenancy keys are set.
 */
public interface CustomizeEntityManagerFactoryBuilderProps {
    void customize(Map<String, Object> props);
}
