/*
 * Holds an OAuth token and its secret and converts them to and from the query-string form
 * "oauth_token=…&oauth_token_secret=…". fromString parses that form, toString builds it, and the
 * getters feed OkapiClient's request signing.
 */
package net.tornerel.okapiclient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TokenPair {
    private final String token;
    private final String token_secret;

    public static TokenPair fromString(final String oauth_token_pair) throws InvalidTokenString {
        URI okapi_qs;
        try {
            // Prefixing "?" makes the text the query part of a relative URI, so URLEncodedUtils
            // can split and decode it; text that is not a valid URI raises InvalidTokenString.
            okapi_qs = new URI("?" + oauth_token_pair);
        } catch (URISyntaxException e) {
            throw new InvalidTokenString("Not a valid TokenPair string: " + oauth_token_pair);
        }

        String parsed_oauth_token = null;
        String parsed_oauth_token_secret = null;
        List<NameValuePair> fields_list = URLEncodedUtils.parse(okapi_qs, "utf-8");
        // Unknown fields are ignored, and if a name repeats, its last value wins.
        for (NameValuePair nvp : fields_list) {
            if (nvp.getName().equals("oauth_token")) {
                parsed_oauth_token = nvp.getValue();
            } else if (nvp.getName().equals("oauth_token_secret")) {
                parsed_oauth_token_secret = nvp.getValue();
            }
        }

        // If either field is missing, InvalidTokenString is raised instead of building a
        // half-filled pair.
        if ((parsed_oauth_token != null) && (parsed_oauth_token_secret != null)) {
            return new TokenPair(parsed_oauth_token, parsed_oauth_token_secret);
        } else {
            throw new InvalidTokenString("Some fields are missing in TokenPair string: " + oauth_token_pair);
        }
    }

    public TokenPair(final String token, final String token_secret) {
        this.token = token;
        this.token_secret = token_secret;
    }

    public String getToken() {
        return this.token;
    }

    public String getTokenSecret() {
        return this.token_secret;
    }

    @Override
    public String toString() {
        // Produces the same field names that fromString looks for.
        return "oauth_token=" + this.token + "&oauth_token_secret=" + this.token_secret;
    }

    public static class InvalidTokenString extends Exception {

        InvalidTokenString(final String message) {
            super(message);
        }
    }
}
