package br.com.ralronex.multitenant.resolver;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The tenant of a request, named by its id; keys with the same id are equal.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class TenantKey {

    /**
     * Equality and hash use only the id, so equal ids make equal keys.
     */
    private final String id;
}
