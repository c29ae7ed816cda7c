/*
 * Wraps a deployed API in a reactor that adds no request-handling behaviour of its own. Every
 * collaborator goes straight to DefaultApiReactor, so all processing comes from the superclass.
 * The class only changes identity: two reactors count as the same when they are of this exact
 * class and their api() values are equal. That lets reactor collections and lookups treat a
 * rebuilt reactor for the same api as a duplicate.
 */
package com.mineza.reactor.authz;

import io.gravitee.common.event.EventManager;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.gateway.core.component.CompositeComponentProvider;
import io.gravitee.gateway.env.RequestTimeoutConfiguration;
import io.gravitee.gateway.handlers.accesspoint.manager.AccessPointManager;
import io.gravitee.gateway.opentelemetry.TracingContext;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.v4.endpoint.EndpointManager;
import io.gravitee.gateway.reactive.handlers.api.flow.FlowChainFactory;
import io.gravitee.gateway.reactive.handlers.api.v4.Api;
import io.gravitee.gateway.reactive.handlers.api.v4.DefaultApiReactor;
import io.gravitee.gateway.reactive.handlers.api.v4.processor.ApiProcessorChainFactory;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.gateway.reactor.handler.HttpAcceptorFactory;
import io.gravitee.gateway.report.ReporterService;
import io.gravitee.gateway.report.guard.LogGuardService;
import io.gravitee.gateway.resource.ResourceLifecycleManager;
import io.gravitee.node.api.Node;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.plugin.apiservice.ApiServicePluginManager;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPluginManager;

import java.util.List;
import java.util.Objects;

/**
 * Holds no fields, so the equality and hash below depend only on the api exposed by the
 * superclass.
 */
public class AuthzApiReactor extends DefaultApiReactor {

    /**
     * The constructor forwards every argument unchanged and in the same order, so the superclass
     * parameter order must be kept in step with this list.
     */
    public AuthzApiReactor(
            Api api,
            DefaultDeploymentContext deploymentContext,
            CompositeComponentProvider componentProvider,
            List<TemplateVariableProvider> ctxTemplateVariableProviders,
            PolicyManager policyManager,
            EntrypointConnectorPluginManager entrypointConnectorPluginManager,
            ApiServicePluginManager apiServicePluginManager,
            EndpointManager endpointManager,
            ResourceLifecycleManager resourceLifecycleManager,
            ApiProcessorChainFactory apiProcessorChainFactory,
            FlowChainFactory platformFlowChainFactory,
            io.gravitee.gateway.reactive.handlers.api.v4.flow.FlowChainFactory v4FlowChainFactory,
            Configuration configuration,
            Node node,
            RequestTimeoutConfiguration requestTimeoutConfiguration,
            ReporterService reporterService,
            AccessPointManager accessPointManager,
            EventManager eventManager,
            HttpAcceptorFactory httpAcceptorFactory,
            TracingContext tracingContext,
            LogGuardService logGuardService) {
        super(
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
            platformFlowChainFactory,
            v4FlowChainFactory,
            configuration,
            node,
            requestTimeoutConfiguration,
            reporterService,
            accessPointManager,
            eventManager,
            httpAcceptorFactory,
            tracingContext,
            logGuardService);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison, rather than instanceof, makes a plain DefaultApiReactor or any
        // subclass unequal to this one even with the same api. This keeps equals symmetric across
        // the class hierarchy.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AuthzApiReactor that = (AuthzApiReactor) o;
        // Equality is delegated entirely to the api objects' own equals, so whatever that
        // considers equal decides reactor identity.
        return api().equals(that.api());
    }

    @Override
    public int hashCode() {
        // Hashes the same single value that equals compares, so two equal reactors always produce
        // equal hash codes.
        return Objects.hash(api());
    }
}
