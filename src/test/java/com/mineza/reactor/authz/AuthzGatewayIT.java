/*
 * Starts a gateway through the Gravitee test SDK and deploys the API described in authz-api.json.
 * It registers http-proxy entrypoint and endpoint connectors so that API can run. The test then
 * checks three things: the acceptor for /authz is backed by AuthzApiReactor, identity injection
 * rewrote the first entrypoint's configuration and left the second unchanged, and a real request
 * reaches the WireMock backend.
 */
package com.mineza.reactor.authz;

import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.ok;
import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.gateway.tests.sdk.AbstractGatewayTest;
import io.gravitee.apim.gateway.tests.sdk.annotations.DeployApi;
import io.gravitee.apim.gateway.tests.sdk.annotations.GatewayTest;
import io.gravitee.apim.gateway.tests.sdk.configuration.GatewayConfigurationBuilder;
import io.gravitee.apim.gateway.tests.sdk.connector.EndpointBuilder;
import io.gravitee.apim.gateway.tests.sdk.connector.EntrypointBuilder;
import io.gravitee.gateway.reactor.handler.HttpAcceptor;
import io.gravitee.gateway.reactor.handler.ReactorHandlerRegistry;
import io.gravitee.plugin.endpoint.EndpointConnectorPlugin;
import io.gravitee.plugin.endpoint.http.proxy.HttpProxyEndpointConnectorFactory;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPlugin;
import io.gravitee.plugin.entrypoint.http.proxy.HttpProxyEntrypointConnectorFactory;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.http.HttpClient;
import io.vertx.rxjava3.core.http.HttpClientResponse;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The start: a gateway whose plug-ins folder is the build's target/, holding the plug-in's zip, so
 * the gateway's own registry reads plugin.properties and creates AuthzApiReactorFactory.
 */
@GatewayTest
@DeployApi("/apis/authz-api.json")
class AuthzGatewayIT extends AbstractGatewayTest {

    @Override
    protected void configureGateway(GatewayConfigurationBuilder gatewayConfigurationBuilder) {
        // The relative "target" resolves against the process working directory, and the plug-in
        // zip must already be there when the gateway starts.
        gatewayConfigurationBuilder.set("plugins.path", Path.of("target").toAbsolutePath().toString());
    }

    @Override
    public void configureEntrypoints(Map<String, EntrypointConnectorPlugin<?, ?>> entrypoints) {
        // putIfAbsent leaves any connector already registered under "http-proxy" in place.
        entrypoints.putIfAbsent("http-proxy", EntrypointBuilder.build("http-proxy", HttpProxyEntrypointConnectorFactory.class));
    }

    @Override
    public void configureEndpoints(Map<String, EndpointConnectorPlugin<?, ?>> endpoints) {
        endpoints.putIfAbsent("http-proxy", EndpointBuilder.build("http-proxy", HttpProxyEndpointConnectorFactory.class));
    }

    @Test
    void serves_the_authz_api_through_AuthzApiReactor_with_the_gateway_identity(HttpClient client) {
        // This finds the first HTTP acceptor whose path starts with "/authz"; orElseThrow fails
        // the test if the API was not deployed.
        var acceptor = getBean(ReactorHandlerRegistry.class).getAcceptors(HttpAcceptor.class).stream()
            .filter(a -> a.path().startsWith("/authz")).findFirst().orElseThrow();
        assertThat(acceptor.reactor()).isInstanceOf(AuthzApiReactor.class);

        // Entrypoints are read from the first listener in the order the deployed definition lists
        // them.
        var entrypoints = ((AuthzApiReactor) acceptor.reactor()).api().getDefinition().getListeners().get(0).getEntrypoints();
        // The map must hold pdp alongside exactly the three identity keys, with "DEFAULT" for both
        // the environment and the organization.
        assertThat(new JsonObject(entrypoints.get(0).getConfiguration()).getMap())
            .isEqualTo(Map.of("pdp", "local", "environmentId", "DEFAULT", "organizationId", "DEFAULT", "apiId", "authz-api"));
        // The second entrypoint keeps exactly its original content, with no identity keys added.
        assertThat(new JsonObject(entrypoints.get(1).getConfiguration()).getMap()).isEqualTo(Map.of("kept", true));

        // The body "served" can only come from this stub, so matching it shows the request passed
        // through the reactor to the endpoint.
        wiremock.stubFor(get("/endpoint").willReturn(ok("served")));
        // blockingGet waits for the full response body before the assertion runs.
        var body = client.rxRequest(HttpMethod.GET, "/authz")
            .flatMap(request -> request.rxSend())
            .flatMap(HttpClientResponse::body)
            .blockingGet();
        assertThat(body.toString()).isEqualTo("served");
    }
}
