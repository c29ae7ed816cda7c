/*
 * Stand-in for the gateway definition model's ApiType: the served enum's constants and labels,
 * with AUTHZ added, which no served definition model holds. Compiled ahead of the served class and
 * kept out of the plug-in's jar.
 */
package io.gravitee.definition.model.v4;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum ApiType {
    PROXY("proxy"),
    MESSAGE("message"),
    NATIVE("native"),
    LLM_PROXY("llm-proxy"),
    MCP_PROXY("mcp-proxy"),
    A2A_PROXY("a2a-proxy"),
    AUTHZ("authz");

    private static final Map<String, ApiType> LABELS_MAP =
        Arrays.stream(values()).collect(Collectors.toMap(ApiType::getLabel, Function.identity()));

    private final String label;

    ApiType(String label) {
        this.label = label;
    }

    @JsonValue
    public String getLabel() {
        return label;
    }

    public static ApiType fromLabel(String label) {
        return label == null ? null : LABELS_MAP.get(label);
    }
}
