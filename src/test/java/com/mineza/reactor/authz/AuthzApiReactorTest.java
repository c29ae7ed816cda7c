/*
 * Tests that AuthzApiReactor equality depends on the API it serves, and provides the construct
 * helper that other tests in this package use to build classes whose dependencies are mostly
 * mocks.
 */
package com.mineza.reactor.authz;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.node.api.configuration.Configuration;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuthzApiReactorTest {

    /**
     * Calls the class's constructor with the given values and a fresh mock for every other
     * dependency; the mocked configuration answers each property with its default.
     */
    static <T> T construct(Class<T> type, Object... given) throws Exception {
        // getConstructors returns public constructors in no set order, so this relies on the class
        // having exactly one.
        var constructor = type.getConstructors()[0];
        // Each parameter takes the first given value of a matching type. Failing that, a List gets
        // an empty list, a Configuration gets a mock that returns the third argument of any
        // three-argument call and null otherwise, and anything else gets a plain mock.
        var args = Arrays.stream(constructor.getParameterTypes())
            .map(param -> Arrays.stream(given).filter(param::isInstance).findFirst().orElseGet(() ->
                param == List.class ? List.of()
                    : param == Configuration.class ? mock(Configuration.class, call -> call.getArguments().length == 3 ? call.getArgument(2) : null)
                    : mock(param)))
            .toArray();
        return type.cast(constructor.newInstance(args));
    }

    private static Api api(String id) {
        var definition = new io.gravitee.definition.model.v4.Api();
        definition.setId(id);
        return new Api(definition);
    }

    @Test
    void equal_by_the_api_served_and_to_no_other_class() throws Exception {
        // The two reactors get separate Api instances that share only the id "api-1".
        var reactor = construct(AuthzApiReactor.class, api("api-1"));
        var same = construct(AuthzApiReactor.class, api("api-1"));

        assertThat(reactor).isEqualTo(same).hasSameHashCodeAs(same);
        assertThat(reactor).isNotEqualTo(construct(AuthzApiReactor.class, api("api-2")));
        // An Api with the same id checks that equals rejects objects of another class.
        assertThat(reactor).isNotEqualTo(api("api-1"));
    }
}
