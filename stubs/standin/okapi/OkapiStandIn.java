/*
 * Stand-in for an Opencaching site's OKAPI server, which can't be reached here. A small HTTP
 * server on 127.0.0.1 that keeps its own consumers, users, caches, tokens and received logs, and
 * serves the OKAPI methods the app calls, with OAuth 1.0a (HMAC-SHA1) checks. Not OKAPI itself.
 */
package standin.okapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OkapiStandIn {

    public static final class Cache {
        public final String code, name, url, password;

        public Cache(String code, String name, String url, String password) {
            this.code = code;
            this.name = name;
            this.url = url;
            this.password = password;
        }
    }

    private static final class Token {
        final String secret, consumerKey;
        final boolean access;
        String callback, verifier, user;
        boolean revoked;

        Token(String secret, String consumerKey, boolean access) {
            this.secret = secret;
            this.consumerKey = consumerKey;
            this.access = access;
        }
    }

    private static final class OkapiError extends Exception {
        final int status;
        final JSONObject body;

        OkapiError(int status, String message, String... reasons) {
            super(message);
            this.status = status;
            try {
                body = new JSONObject().put("developer_message", message).put("reason_stack", new JSONArray(reasons)).put("status", status);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        OkapiError with(String key, Object value) {
            try {
                body.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }
    }

    public final Map<String, String> consumers = new ConcurrentHashMap<>();
    /** user name → user uuid */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public final Map<String, Cache> caches = new ConcurrentHashMap<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /** "STATUS method" for every request served, in order. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Seconds this server's clock is ahead of the real one. */
    public volatile long clockOffset = 0;
    /** While true, every request gets a 503. */
    public volatile boolean maintenance = false;
    private final HttpServer server;

    /**
     * Starts on a free port of 127.0.0.1 with one consumer, and points the Opencaching.pl
     * provider's settings at it.
     */
    public static OkapiStandIn start() throws IOException {
        final OkapiStandIn standIn = new OkapiStandIn();
        final String key = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
        standIn.consumers.put(key, secret);
        System.setProperty("opencaching.pl.okapi.url", standIn.baseUrl());
        System.setProperty("opencaching.pl.okapi.consumer_key", key);
        System.setProperty("opencaching.pl.okapi.consumer_secret", secret);
        return standIn;
    }

    private OkapiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/okapi/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/okapi/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Revokes every access token given to this user. */
    public void revokeAccess(String user) {
        for (Token token : tokens.values())
            if (token.access && user.equals(token.user))
                token.revoked = true;
    }

    /** Gives the user an access token for the first consumer, as a linked profile holds it. */
    public String grantAccess(String user) {
        final Token token = new Token(UUID.randomUUID().toString(), consumers.keySet().iterator().next(), true);
        token.user = user;
        return issue(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        final String method = exchange.getRequestURI().getPath().substring("/okapi/".length());
        int status = 200;
        String body;
        try {
            if (maintenance) {
                status = 503;
                body = "Down for maintenance";
            } else if (method.equals("services/oauth/authorize")) {
                authorize(exchange, params);
                return;
            } else {
                body = call(method, params, exchange);
            }
        } catch (OkapiError e) {
            status = e.status;
            body = new JSONObject(Map.of("error", e.body)).toString();
        } catch (JSONException e) {
            status = 500;
            body = e.toString();
        }
        served.add(status + " " + method);
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The page where a user allows access; the user name comes as the "user" parameter. */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        final Token token = tokens.get(String.valueOf(params.get("oauth_token")));
        final String user = params.get("user");
        if (token == null || token.access) {
            send(exchange, 400, "Unknown request token");
        } else if (user == null || !users.containsKey(user)) {
            send(exchange, 200, "<form><input type=hidden name=oauth_token value=" + params.get("oauth_token")
                    + "><input name=user><button>Allow access</button></form>");
        } else {
            // Here a known user name sent with the request is enough to grant access, with no
            // sign-in. OKAPI has the user log in to the Opencaching site first.
            token.user = user;
            token.verifier = UUID.randomUUID().toString().substring(0, 8);
            exchange.getResponseHeaders().set("Location", token.callback
                    + (token.callback.contains("?") ? "&" : "?") + "oauth_token=" + params.get("oauth_token")
                    + "&oauth_verifier=" + token.verifier);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }
    }

    private String call(String method, Map<String, String> params, HttpExchange exchange) throws OkapiError, JSONException {
        final Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
        final Token token = checkSignature(exchange, params, oauth);
        switch (method) {
            case "services/oauth/request_token": {
                final Token requestToken = new Token(UUID.randomUUID().toString(), oauth.get("oauth_consumer_key"), false);
                requestToken.callback = params.get("oauth_callback");
                return issue(requestToken) + "&oauth_callback_confirmed=true";
            }
            case "services/oauth/access_token": {
                if (token == null || token.access || token.verifier == null || !token.verifier.equals(params.get("oauth_verifier")))
                    throw new OkapiError(401, "Invalid verifier or request token.", "invalid_oauth_request", "invalid_token");
                tokens.values().remove(token);
                final Token accessToken = new Token(UUID.randomUUID().toString(), token.consumerKey, true);
                accessToken.user = token.user;
                return issue(accessToken);
            }
        }
        if (token == null || !token.access)
            throw new OkapiError(401, "This method needs an access token.", "invalid_oauth_request", "invalid_token");
        switch (method) {
            case "services/users/user": {
                final JSONObject user = new JSONObject();
                for (String field : required(params, "fields").split("\\|"))
                    user.put(field, field.equals("username") ? token.user : users.get(token.user));
                return user.toString();
            }
            case "services/caches/search/by_urls": {
                final JSONObject found = new JSONObject();
                for (String url : required(params, "urls").split("\\|")) {
                    found.put(url, JSONObject.NULL);
                    for (Cache cache : caches.values())
                        if (cache.url.equals(url))
                            found.put(url, cache.code);
                }
                return found.toString();
            }
            case "services/caches/geocaches": {
                final JSONObject found = new JSONObject();
                for (String code : required(params, "cache_codes").split("\\|")) {
                    final Cache cache = caches.get(code);
                    found.put(code, cache == null ? JSONObject.NULL : new JSONObject().put("code", code).put("name", cache.name));
                }
                return found.toString();
            }
            case "services/logs/submit":
                return submit(params, token.user).toString();
            default:
                throw new OkapiError(400, "Unknown method " + method, "bad_request");
        }
    }

    private JSONObject submit(Map<String, String> params, String user) throws OkapiError, JSONException {
        final Cache cache = caches.get(required(params, "cache_code"));
        if (cache == null)
            throw new OkapiError(400, "Cache not found.", "bad_request", "invalid_parameter")
                    .with("parameter", "cache_code").with("whats_wrong_about_it", "Cache not found.");
        final String logtype = required(params, "logtype");
        if (!List.of("Found it", "Didn't find it", "Comment", "Will attend", "Attended").contains(logtype))
            throw new OkapiError(400, "Unknown log type.", "bad_request", "invalid_parameter")
                    .with("parameter", "logtype").with("whats_wrong_about_it", "Unknown log type.");
        final JSONObject answer = new JSONObject().put("success", false).put("log_uuid", JSONObject.NULL);
        if (cache.password != null && !cache.password.equals(params.get("password")) && logtype.equals("Found it"))
            return answer.put("message", "Invalid password.");
        // This stub stores every log that passes the checks above, even a second Found it by the
        // same user on the same cache, which OKAPI refuses.
        final JSONObject log = new JSONObject(params).put("user", user).put("uuid", UUID.randomUUID().toString());
        logs.add(log);
        return answer.put("success", true).put("message", "Your cache log entry was posted successfully.").put("log_uuid", log.getString("uuid"));
    }

    private static String required(Map<String, String> params, String name) throws OkapiError {
        final String value = params.get(name);
        if (value == null)
            throw new OkapiError(400, "Missing " + name, "bad_request", "invalid_parameter")
                    .with("parameter", name).with("whats_wrong_about_it", "Missing.");
        return value;
    }

    private String issue(Token token) {
        final String key = UUID.randomUUID().toString().replace("-", "");
        tokens.put(key, token);
        return "oauth_token=" + key + "&oauth_token_secret=" + token.secret;
    }

    /** Checks consumer, timestamp, signature and token; returns the token, or null for none. */
    private Token checkSignature(HttpExchange exchange, Map<String, String> params, Map<String, String> oauth) throws OkapiError {
        final String consumerSecret = consumers.get(String.valueOf(oauth.get("oauth_consumer_key")));
        if (consumerSecret == null)
            throw new OkapiError(401, "Unknown consumer key.", "invalid_oauth_request", "invalid_consumer");
        final long difference = System.currentTimeMillis() / 1000 + clockOffset - Long.parseLong(oauth.getOrDefault("oauth_timestamp", "0"));
        if (Math.abs(difference) > 300)
            throw new OkapiError(401, "Invalid timestamp.", "invalid_oauth_request", "invalid_timestamp").with("difference", difference);
        final Token token = oauth.containsKey("oauth_token") ? tokens.get(oauth.get("oauth_token")) : null;
        if (oauth.containsKey("oauth_token") && (token == null || token.revoked))
            throw new OkapiError(401, "Invalid token.", "invalid_oauth_request", "invalid_token");
        if (token != null && !token.consumerKey.equals(oauth.get("oauth_consumer_key")))
            throw new OkapiError(401, "Token of another consumer.", "invalid_oauth_request", "invalid_token");

        final TreeMap<String, String> signed = new TreeMap<>();
        params.forEach((k, v) -> signed.put(encode(k), encode(v)));
        oauth.forEach((k, v) -> {
            if (!k.equals("oauth_signature") && !k.equals("realm"))
                signed.put(encode(k), encode(v));
        });
        final StringBuilder normalized = new StringBuilder();
        signed.forEach((k, v) -> normalized.append(normalized.length() == 0 ? "" : "&").append(k).append('=').append(v));
        final URI uri = exchange.getRequestURI();
        final String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase() + uri.getRawPath();
        final String base = exchange.getRequestMethod().toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
        final String key = encode(consumerSecret) + "&" + (token == null ? "" : encode(token.secret));
        if (!hmacSha1(key, base).equals(oauth.get("oauth_signature")))
            throw new OkapiError(401, "Invalid signature.", "invalid_oauth_request", "invalid_signature");
        return token;
    }

    private static String hmacSha1(String key, String text) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Map<String, String> parseQuery(String query) {
        final Map<String, String> params = new TreeMap<>();
        if (query != null)
            for (String pair : query.split("&"))
                if (!pair.isEmpty()) {
                    final int eq = pair.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
        return params;
    }

    private static Map<String, String> parseAuthorization(String header) {
        final Map<String, String> oauth = new TreeMap<>();
        if (header != null && header.startsWith("OAuth "))
            for (String part : header.substring(6).split(",")) {
                final String[] kv = part.trim().split("=", 2);
                if (kv.length == 2)
                    oauth.put(kv[0], URLDecoder.decode(kv[1].replaceAll("^\"|\"$", ""), StandardCharsets.UTF_8));
            }
        return oauth;
    }
}
