/*
 * Selects and builds reactors for V4 AUTHZ APIs that expose an HTTP listener, reusing the default
 * factory for everything else. canCreate decides whether this factory applies. buildApiReactor
 * first rewrites each "authzen" entrypoint's JSON configuration in place, writing the API's
 * environment, organization and API ids into it. Only then does it construct an AuthzApiReactor
 * with a tracing context labelled for AUTHZ. Most dependencies for the reactor come from fields
 * inherited from the superclass, not from buildApiReactor's parameters.
 */
package com.mineza.reactor.authz;

import io.gravitee.common.event.EventManager;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.ListenerType;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.core.component.CompositeComponentProvider;
import io.gravitee.gateway.dictionary.DictionaryManager;
import io.gravitee.gateway.env.GatewayConfiguration;
import io.gravitee.gateway.env.RequestTimeoutConfiguration;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.platform.organization.manager.OrganizationManager;
import io.gravitee.gateway.reactive.core.connection.ConnectionDrainManager;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.v4.endpoint.DefaultEndpointManager;
import io.gravitee.gateway.reactive.handlers.api.flow.FlowChainFactory;
import io.gravitee.gateway.reactive.handlers.api.flow.resolver.FlowResolverFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.handlers.api.v4.DefaultApiReactorFactory;
import io.gravitee.gateway.reactive.platform.organization.policy.OrganizationPolicyChainFactoryManager;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.gateway.reactive.reactor.ApiReactor;
import io.gravitee.gateway.reactor.handler.HttpAcceptorFactory;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.gateway.report.guard.LogGuardService;
import io.gravitee.gateway.resource.ResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.api.opentelemetry.InstrumenterTracerFactory;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.node.opentelemetry.OpenTelemetryFactory;
import io.gravitee.node.opentelemetry.configuration.OpenTelemetryConfiguration;
import io.gravitee.plugin.apiservice.ApiServicePluginManager;
import io.gravitee.plugin.endpoint.EndpointConnectorPluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;
import io.vertx.core.json.JsonObject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

public class AuthzApiReactorFactory extends DefaultApiReactorFactory {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzApiReactorFactory.class);

    /**
     * Compared with equals against the entrypoint type, so matching is exact and case-sensitive,
     * and a null type simply does not match.
     */
    private static final String AUTHZEN_ENTRYPOINT_TYPE = "authzen";

    private final ApplicationContext applicationContext;
    /**
     * Kept so buildApiReactor can hand the same node configuration to every reactor it creates.
     */
    private final Configuration configuration;

    public AuthzApiReactorFactory(
            ApplicationContext applicationContext,
            Configuration configuration,
            Node node,
            PolicyFactoryManager policyFactoryManager,
            EntrypointConnectorPluginManager entrypointConnectorPluginManager,
            EndpointConnectorPluginManager endpointConnectorPluginManager,
            ApiServicePluginManager apiServicePluginManager,
            OrganizationPolicyChainFactoryManager organizationPolicyChainFactoryManager,
            OrganizationManager organizationManager,
            FlowResolverFactory flowResolverFactory,
            RequestTimeoutConfiguration requestTimeoutConfiguration,
            ReporterService reporterService,
            AccessPointManager accessPointManager,
            EventManager eventManager,
            HttpAcceptorFactory httpAcceptorFactory,
            OpenTelemetryConfiguration openTelemetryConfiguration,
            OpenTelemetryFactory openTelemetryFactory,
            List<InstrumenterTracerFactory> instrumenterTracerFactories,
            GatewayConfiguration gatewayConfiguration,
            DictionaryManager dictionaryManager,
            LogGuardService logGuardService,
            ConnectionDrainManager connectionDrainManager) {
        // The superclass receives every dependency, which is where inherited fields such as node
        // and the plugin managers used in buildApiReactor come from.
        super(
            applicationContext,
            configuration,
            node,
            policyFactoryManager,
            entrypointConnectorPluginManager,
            endpointConnectorPluginManager,
            apiServicePluginManager,
            organizationPolicyChainFactoryManager,
            organizationManager,
            flowResolverFactory,
            requestTimeoutConfiguration,
            reporterService,
            accessPointManager,
            eventManager,
            httpAcceptorFactory,
            openTelemetryConfiguration,
            openTelemetryFactory,
            instrumenterTracerFactories,
            gatewayConfiguration,
            dictionaryManager,
            logGuardService,
            connectionDrainManager);

        this.applicationContext = applicationContext;
        this.configuration = configuration;
    }

    /**
     * All three conditions must hold. The V4 check comes first, so with && short-circuiting the
     * definition is read only for V4 definitions. An API with no HTTP listener, or an empty
     * listener list, is rejected.
     */
    @Override
    public boolean canCreate(Api api) {
        return (
            api.getDefinitionVersion() == DefinitionVersion.V4 &&
            api.getDefinition().getType() == ApiType.AUTHZ &&
            api.getDefinition()
                .getListeners()
                .stream()
                .anyMatch(listener -> listener.getType() == ListenerType.HTTP)
        );
    }

    /**
     * The reactor is built from these parameters plus inherited factory fields such as
     * entrypointConnectorPluginManager, apiProcessorChainFactory and reporterService.
     */
    protected ApiReactor<Api> buildApiReactor(
            final Api api,
            final DefaultDeploymentContext deploymentContext,
            final CompositeComponentProvider componentProvider,
            final List<TemplateVariableProvider> ctxTemplateVariableProviders,
            final PolicyManager policyManager,
            final DefaultEndpointManager endpointManager,
            final ResourceLifecycleManager resourceLifecycleManager,
            final FlowChainFactory legacyFlowChainFactory,
            final io.gravitee.gateway.reactive.handlers.api.v4.flow.FlowChainFactory v4FlowChainFactory,
            final LogGuardService logGuardService,
            final ConnectionDrainManager connectionDrainManager) {
        // This runs before construction, so the api handed to the reactor already carries the ids
        // in its authzen entrypoint configurations. Because the definition is mutated in place,
        // calling this again for the same api rewrites the same keys with the same values.
        injectGatewayIdentity(api);

        // The tracing context gets its own "API_V4_AUTHZ" label, which sets these reactors apart
        // in traces from other V4 APIs.
        return new AuthzApiReactor(
            api,
            deploymentContext,
            componentProvider,
            ctxTemplateVariableProviders,
            policyManager,
            entrypointConnectorPluginManager,
            apiServicePluginManager,
            endpointManager,
            resourceLifecycleManager,
            apiProcessorChainFactory,
            legacyFlowChainFactory,
            v4FlowChainFactory,
            configuration,
            node,
            requestTimeoutConfiguration,
            reporterService,
            accessPointManager,
            eventManager,
            httpAcceptorFactory,
            createTracingContext(api, "API_V4_AUTHZ"),
            logGuardService);
    }

    /**
     * A null or blank environmentId does not stop deployment. It only logs a warning, and the key
     * is then left out of every entrypoint configuration.
     */
    void injectGatewayIdentity(final Api api) {
        final String environmentId = api.getEnvironmentId();
        if (environmentId == null || environmentId.isBlank()) {
            log.warn("AUTHZ api '{}' has no environmentId; per-scope eval addressing will fail closed", api.getId());
        }
        // Walks every listener, not only HTTP ones, and touches only entrypoints of the authzen
        // type. Entrypoints of other types keep their configuration exactly as it was.
        api.getDefinition()
            .getListeners()
            .forEach(listener ->
                listener
                    .getEntrypoints()
                    .stream()
                    .filter(entry -> AUTHZEN_ENTRYPOINT_TYPE.equals(entry.getType()))
                    .forEach(entry ->
                        setGatewayIdentity(entry, environmentId, api.getOrganizationId(), api.getId())));
    }

    /**
     * Parses the current configuration as a JSON object, adds the ids and writes it back
     * re-encoded. For example, raw {"a":1} with environmentId "e1", organizationId null and apiId
     * "x" becomes {"a":1,"environmentId":"e1","apiId":"x"}. Existing keys with the same names are
     * overwritten and all other keys are kept. A raw value that is not a JSON object makes the
     * JsonObject constructor throw, and that exception leaves buildApiReactor.
     */
    private static void setGatewayIdentity(
            final Entrypoint entrypoint,
            final String environmentId,
            final String organizationId,
            final String apiId) {
        final String raw = entrypoint.getConfiguration();
        // A null or blank configuration is treated as an empty object, so the result then holds
        // only the ids.
        final JsonObject config = (raw != null && !raw.isBlank()) ? new JsonObject(raw) : new JsonObject();
        putIfPresent(config, "environmentId", environmentId);
        putIfPresent(config, "organizationId", organizationId);
        putIfPresent(config, "apiId", apiId);
        // encode writes compact JSON, so any original whitespace or formatting in the
        // configuration is not preserved.
        entrypoint.setConfiguration(config.encode());
    }

    private static void putIfPresent(final JsonObject config, final String key, final String value) {
        // Skipping null or blank values leaves any value already stored under that key untouched
        // instead of removing it.
        if (value != null && !value.isBlank()) {
            config.put(key, value);
        }
    }
}
