package com.quavifen.debug.masking;

import com.quavifen.debug.DebugService;
import com.quavifen.messaging.config.beans.DebugMaskDataConfigurationBean;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;

/**
 * Masks what a debug session's mask configuration names, recording in the session's mask set
 * what it masked.
 */
public class DebugMaskDataUtil {

    public enum MessageFlowType { request, response, error }

    /** The variables whose values are URIs or query strings, where query parameters get masked. */
    public static final Set<String> URIS = Set.of(
            "request.uri", "request.url", "request.querystring",
            "message.uri", "message.url", "message.querystring",
            "proxy.url", "target.url", "target.evaluated.url", "target.basepath.with.query");

    private static final String MASK = "**********";
    private static final String CONTENT_SUFFIX = ".content";

    private final DebugService debugService;

    public DebugMaskDataUtil(DebugService debugService) {
        this.debugService = debugService;
    }

    public DebugMaskDataConfigurationBean getMaskDataConfigurationForSession(String session) {
        return debugService.getMaskDataConfiguration(session);
    }

    public ClassifiedDebugMaskData getClassifiedDebugMaskData(String session) {
        DebugMaskDataConfigurationBean config = getMaskDataConfigurationForSession(session);
        return config == null ? null : new ClassifiedDebugMaskData(config);
    }

    /**
     * Masks the value of a variable a step read or wrote: whole when the variable is to be masked
     * (by name, or as a masked header), its query parameters when it holds a URI, its fields when
     * it is a message's content.
     */
    public String maskDebugDataForVariableAccess(String name, String session, String value,
                                                 Set<String> maskedSet, MediaType mediaType) {
        DebugMaskDataConfigurationBean config = getMaskDataConfigurationForSession(session);
        if (value == null || config == null) {
            return value;
        }
        ClassifiedDebugMaskData classified = new ClassifiedDebugMaskData(config);
        if (config.getVariables().contains(name)
                || (name.startsWith(ClassifiedDebugMaskData.REQUEST_HEADER_PREFIX) && classified.includesRequestHeader(
                        name.substring(ClassifiedDebugMaskData.REQUEST_HEADER_PREFIX.length())))
                || (name.startsWith(ClassifiedDebugMaskData.RESPONSE_HEADER_PREFIX) && classified.includesResponseHeader(
                        name.substring(ClassifiedDebugMaskData.RESPONSE_HEADER_PREFIX.length())))) {
            maskedSet.add(name);
            return MASK;
        }
        if (URIS.contains(name)) {
            return maskAndFetchQueryParams(session, value, classified.getQueryParams(), maskedSet);
        }
        if (name.endsWith(CONTENT_SUFFIX)) {
            String message = name.substring(0, name.length() - CONTENT_SUFFIX.length());
            for (MessageFlowType type : MessageFlowType.values()) {
                if (type.name().equals(message)) {
                    return maskPayload(mediaType, session, value, maskedSet, type, config, classified);
                }
            }
        }
        return value;
    }

    /**
     * Masks the values of the named query parameters in a URI (after its '?') or in a bare query
     * string.
     */
    public static String maskAndFetchQueryParams(String session, String value, Set<String> queryParams,
                                                 Set<String> maskedSet) {
        if (value == null || queryParams == null || queryParams.isEmpty()) {
            return value;
        }
        int q = value.indexOf('?');
        if (q < 0 && (value.startsWith("/") || value.contains("://"))) {
            return value; // a URI without a query string
        }
        return value.substring(0, q + 1) + maskForm(value.substring(q + 1), queryParams, maskedSet,
                ClassifiedDebugMaskData.QUERY_PARAM_PREFIX);
    }

    /**
     * Masks the fields configured for the flow type in a JSON, XML or form payload.
     * A JSON payload that does not parse throws JsonParseException.
     */
    public static String maskPayload(MediaType mediaType, String session, String content, Set<String> maskedSet,
                                     MessageFlowType messageFlowType, DebugMaskDataConfigurationBean config,
                                     ClassifiedDebugMaskData classifiedDebugMaskData) {
        if (content == null || config == null) {
            return content;
        }
        Set<String> fields = switch (messageFlowType) {
            case request -> config.getRequestFields();
            case response -> config.getResponseFields();
            case error -> config.getErrorFields();
        };
        if (fields.isEmpty()) {
            return content;
        }
        String subtype = mediaType == null ? "" : mediaType.getSubtype().toLowerCase(Locale.ROOT);
        String trimmed = content.trim();
        String prefix = messageFlowType.name() + ".content.";
        if (subtype.contains("json") || (mediaType == null && (trimmed.startsWith("{") || trimmed.startsWith("[")))) {
            JsonElement json = JsonParser.parseString(content);
            maskJson(json, fields, maskedSet, prefix);
            return json.toString();
        }
        if (subtype.contains("xml") || (mediaType == null && trimmed.startsWith("<"))) {
            return maskXml(content, fields, maskedSet, prefix);
        }
        if (subtype.equals("x-www-form-urlencoded")) {
            return maskForm(content, fields, maskedSet, messageFlowType.name() + ".formparam.");
        }
        return content;
    }

    private static void maskJson(JsonElement element, Set<String> fields, Set<String> maskedSet, String prefix) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (fields.contains(entry.getKey())) {
                    entry.setValue(new JsonPrimitive(MASK));
                    maskedSet.add(prefix + entry.getKey());
                } else {
                    maskJson(entry.getValue(), fields, maskedSet, prefix);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                maskJson(child, fields, maskedSet, prefix);
            }
        }
    }

    /** Masks the text of the named elements (any namespace prefix); self-closing ones hold none. */
    private static String maskXml(String content, Set<String> fields, Set<String> maskedSet, String prefix) {
        for (String field : fields) {
            String name = "(?:[\\w.-]+:)?" + Pattern.quote(field);
            Matcher matcher = Pattern.compile("(<" + name + "(?:\\s[^>]*)?(?<!/)>)(.*?)(</" + name + "\\s*>)",
                    Pattern.DOTALL).matcher(content);
            if (matcher.find()) {
                content = matcher.replaceAll("$1" + MASK + "$3");
                maskedSet.add(prefix + field);
            }
        }
        return content;
    }

    /** Masks the values of the named fields of a form (name=value&...), as query strings are. */
    private static String maskForm(String form, Set<String> names, Set<String> maskedSet, String prefix) {
        String[] pairs = form.split("&", -1);
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = decode(pairs[i].substring(0, eq));
            if (names.contains(name)) {
                pairs[i] = pairs[i].substring(0, eq + 1) + MASK;
                maskedSet.add(prefix + name);
            }
        }
        return String.join("&", pairs);
    }

    private static String decode(String name) {
        try {
            return URLDecoder.decode(name, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return name; // malformed escape: compare as it is
        }
    }
}
