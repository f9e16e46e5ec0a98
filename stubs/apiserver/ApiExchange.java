/** One request to the stand-in marketplace API (see ApiServer): its path, locale and query, and the JSON or error answer. */
package apiserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * Wraps an HttpExchange. API requests have the path /pub/v&lt;n&gt;/&lt;locale&gt;/&lt;endpoint&gt;, e.g.
 * /pub/v3/nl_be/arc/auto; {@link #apiPath()} is the endpoint part ("/arc/auto") and
 * {@link #locale()} the locale segment. Any locale segment is accepted.
 */
public final class ApiExchange {

    private static final Pattern API_PATH = Pattern.compile("^/pub/(v\\d+)/([^/]+)(/.*)?$");

    private final HttpExchange http;
    private final ApiServer server;
    private final String path;
    private final String version;
    private final String locale;
    private final String apiPath;
    private final Map<String, List<String>> params;

    ApiExchange(HttpExchange http, ApiServer server) {
        this.http = http;
        this.server = server;
        this.path = http.getRequestURI().getPath();
        Matcher matcher = API_PATH.matcher(path);
        if (matcher.matches()) {
            version = matcher.group(1);
            locale = matcher.group(2);
            apiPath = matcher.group(3) == null ? "/" : matcher.group(3);
        } else {
            version = null;
            locale = null;
            apiPath = null;
        }
        params = parseQuery(http.getRequestURI().getRawQuery());
    }

    /** Splits a raw query into decoded names and values. Empty names ("?&query=x") are skipped. */
    static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!name.isEmpty()) {
                result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return result;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public String method() {
        return http.getRequestMethod();
    }

    /** The whole path, e.g. /pub/v3/nl_be/arc/auto or /pictures/red.png. */
    public String path() {
        return path;
    }

    /** The endpoint path after the locale, e.g. /arc/auto; null when this is no /pub/ request. */
    public String apiPath() {
        return apiPath;
    }

    /** The endpoint path split on "/", without empty parts: /arc/auto gives [arc, auto]. */
    public List<String> apiSegments() {
        List<String> segments = new ArrayList<>();
        if (apiPath != null) {
            for (String segment : apiPath.split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decode(segment));
                }
            }
        }
        return segments;
    }

    /** The locale segment as sent, e.g. nl_be; null when this is no /pub/ request. */
    public String locale() {
        return locale;
    }

    /** The language of the locale segment, e.g. nl. */
    public String language() {
        return locale == null || locale.length() < 2 ? "nl" : locale.substring(0, 2).toLowerCase();
    }

    /** First value of a query parameter, or null. */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public int intParam(String name, int defaultValue) {
        String value = param(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public Map<String, List<String>> params() {
        return Collections.unmodifiableMap(params);
    }

    public String rawQuery() {
        return http.getRequestURI().getRawQuery();
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public DataStore store() {
        return server.store();
    }

    /** The request body. */
    public byte[] body() throws IOException {
        return http.getRequestBody().readAllBytes();
    }

    /**
     * The user whose token is in the X-TWH-Auth-Token header, or null. Until the login endpoint
     * hands out tokens of its own, a token has the form token-&lt;uid&gt;.
     */
    public DataStore.User loggedInUser() {
        String token = header("X-TWH-Auth-Token");
        if (token == null || !token.matches("token-\\d{1,9}")) {
            return null;
        }
        return store().user(Integer.parseInt(token.substring("token-".length())));
    }

    /** http://127.0.0.1:&lt;port&gt; */
    public String hostUrl() {
        return server.hostUrl();
    }

    /** Absolute URL of an endpoint in this request's version and locale, e.g. apiUrl("/advs/1") */
    public String apiUrl(String endpoint) {
        return hostUrl() + "/pub/" + (version == null ? "v3" : version) + "/" + (locale == null ? "nl_be" : locale) + endpoint;
    }

    /** Absolute URL of this request's path with the given raw query (null for none). */
    public String selfUrl(String rawQuery) {
        return hostUrl() + http.getRequestURI().getRawPath() + (rawQuery == null || rawQuery.isEmpty() ? "" : "?" + rawQuery);
    }

    public String pictureUrl(String name) {
        return hostUrl() + "/pictures/" + name + ".png";
    }

    public void sendJson(int status, Object body) throws IOException {
        byte[] bytes = ApiServer.MAPPER.writeValueAsBytes(body);
        sendBytes(status, "application/json; charset=utf-8", bytes);
    }

    /** Answers {"error": message, "error_codes": [code]} as BaseResponse reads it. */
    public void sendError(int status, String code, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        body.put("error_codes", Collections.singletonList(code));
        sendJson(status, body);
    }

    public void sendBytes(int status, String contentType, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        // Volley keeps no cache entry for no-cache answers, so every request reaches the server.
        http.getResponseHeaders().set("Cache-Control", "no-cache");
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
        http.close();
    }
}
