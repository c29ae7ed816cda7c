/*
 * Unit tests for AuthzApiReactorFactory cover two things: which APIs it agrees to build a reactor
 * for, and how injectGatewayIdentity writes the environment, organization and API ids into
 * entrypoint configuration JSON. The static helpers build a v4 Api from a type and listeners, an
 * HTTP listener from entrypoints, and an entrypoint from a type and a raw configuration string.
 * The factory itself comes from AuthzApiReactorTest.construct, with mocks for its dependencies.
 * Each test calls warnings() before the code under test, so the captured list holds only that
 * run's log events.
 */
package com.mineza.reactor.authz;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.tcp.TcpListener;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class AuthzApiReactorFactoryTest {

    private final AuthzApiReactorFactory factory = AuthzApiReactorTest.construct(AuthzApiReactorFactory.class);

    /**
     * The field initializer calls construct, which declares Exception, and Java lets an instance
     * initializer throw a checked exception only if every constructor declares it, so this
     * explicit constructor is required.
     */
    AuthzApiReactorFactoryTest() throws Exception {}

    /**
     * The id is fixed at "api-1", which is the apiId value the identity tests expect to see
     * injected.
     */
    private static Api api(ApiType type, List<Listener> listeners) {
        var definition = new io.gravitee.definition.model.v4.Api();
        definition.setId("api-1");
        definition.setType(type);
        definition.setListeners(listeners);
        return new Api(definition);
    }

    /**
     * With no arguments this gives a listener with an empty entrypoint list. List.of rejects null
     * entrypoints.
     */
    private static Listener http(Entrypoint... entrypoints) {
        var listener = new HttpListener();
        listener.setEntrypoints(List.of(entrypoints));
        return listener;
    }

    private static Entrypoint entrypoint(String type, String configuration) {
        var entrypoint = new Entrypoint();
        entrypoint.setType(type);
        entrypoint.setConfiguration(configuration);
        return entrypoint;
    }

    @Test
    void canCreate_only_a_V4_AUTHZ_api_with_an_http_listener() {
        // A TCP listener placed before the HTTP one does not block acceptance, so one HTTP
        // listener anywhere in the list is enough.
        assertThat(factory.canCreate(api(ApiType.AUTHZ, List.of(new TcpListener(), http())))).isTrue();

        // The mock answers only getDefinitionVersion, with V2; every other getter returns
        // Mockito's defaults.
        var v2 = mock(Api.class);
        when(v2.getDefinitionVersion()).thenReturn(DefinitionVersion.V2);
        assertThat(factory.canCreate(v2)).isFalse();
        assertThat(factory.canCreate(api(ApiType.PROXY, List.of(http())))).isFalse();
        // Both an AUTHZ API with only TCP listeners and one with no listeners at all are rejected.
        assertThat(factory.canCreate(api(ApiType.AUTHZ, List.of(new TcpListener())))).isFalse();
        assertThat(factory.canCreate(api(ApiType.AUTHZ, List.of()))).isFalse();
    }

    @Test
    void writes_the_identity_into_every_authzen_entrypoint_only() {
        // The stale apiId "old" must be overwritten, and the extra key "a" kept, so the result is
        // "a" plus the three identity keys, four entries in all.
        var kept = entrypoint("authzen", "{\"a\":1,\"apiId\":\"old\"}");
        // Both a null and a whitespace-only configuration end up as an object holding exactly the
        // three identity entries.
        var empty = entrypoint("authzen", null);
        var blank = entrypoint("authzen", "  ");
        // The type match is case-sensitive: "AuthZen" is skipped, and its string stays
        // byte-for-byte unchanged.
        var other = entrypoint("AuthZen", "{\"a\":1}");
        var api = api(ApiType.AUTHZ, List.of(http(kept, empty, blank, other)));
        api.setEnvironmentId("env-1");
        api.setOrganizationId("org-1");
        var warnings = warnings();

        factory.injectGatewayIdentity(api);

        var identity = Map.<String, Object>of("environmentId", "env-1", "organizationId", "org-1", "apiId", "api-1");
        assertThat(new JsonObject(kept.getConfiguration()).getMap()).containsAllEntriesOf(identity).containsEntry("a", 1).hasSize(4);
        assertThat(new JsonObject(empty.getConfiguration()).getMap()).isEqualTo(identity);
        assertThat(new JsonObject(blank.getConfiguration()).getMap()).isEqualTo(identity);
        assertThat(other.getConfiguration()).isEqualTo("{\"a\":1}");
        // With both ids present, nothing is logged.
        assertThat(warnings.list).isEmpty();
    }

    @Test
    void skips_null_or_blank_ids_keeping_what_was_there_and_warns_without_an_environment() {
        // There are two cases: a null environment with a blank organization, and the reverse. In
        // both, the existing e0/o0 values survive, apiId is still added, and exactly one warning
        // names the missing environmentId.
        for (var ids : new String[][] { { null, " " }, { " ", null } }) {
            var entrypoint = entrypoint("authzen", "{\"environmentId\":\"e0\",\"organizationId\":\"o0\"}");
            var api = api(ApiType.AUTHZ, List.of(http(entrypoint)));
            api.setEnvironmentId(ids[0]);
            api.setOrganizationId(ids[1]);
            // A fresh appender per iteration keeps the second case from seeing the first case's
            // warning.
            var warnings = warnings();

            factory.injectGatewayIdentity(api);

            assertThat(new JsonObject(entrypoint.getConfiguration()).getMap())
                .isEqualTo(Map.of("environmentId", "e0", "organizationId", "o0", "apiId", "api-1"));
            assertThat(warnings.list).singleElement().extracting(ILoggingEvent::getFormattedMessage)
                .asString().contains("'api-1' has no environmentId");
        }
    }

    /**
     * The cast requires slf4j to be bound to logback. Detaching first removes any earlier test's
     * appender, and the ListAppender is started before it is attached, because an unstarted
     * appender drops events.
     */
    private static ListAppender<ILoggingEvent> warnings() {
        var appender = new ListAppender<ILoggingEvent>();
        appender.start();
        var logger = (Logger) LoggerFactory.getLogger(AuthzApiReactorFactory.class);
        logger.detachAndStopAllAppenders();
        logger.addAppender(appender);
        return appender;
    }
}
