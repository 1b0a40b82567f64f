/*
 * Runs OkapiClient against the OKAPI server object set up by AppTestCase. The tests cover a signed
 * request with a granted token, how each kind of error answer maps to a typed exception, and a
 * skewed clock that is corrected and remembered. A last test checks that TokenPair text survives a
 * round trip and needs both of its fields.
 */
package net.tornerel.okapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.tornerel.roadrunner.AppTestCase;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

public class OkapiClientTest extends AppTestCase {

    /**
     * The consumer key and secret come from the same system properties the opencaching.pl provider
     * reads.
     */
    private OkapiClient client() {
        return new OkapiClient(okapi.baseUrl(), System.getProperty("opencaching.pl.okapi.consumer_key"),
                System.getProperty("opencaching.pl.okapi.consumer_secret"));
    }

    /**
     * Reads the arguments as alternating name and value. An odd count drops the last one, since
     * the length is halved with integer division: params("a", "1", "b") gives one pair.
     */
    private static List<NameValuePair> params(String... pairs) {
        final NameValuePair[] list = new NameValuePair[pairs.length / 2];
        for (int i = 0; i < list.length; i++)
            list[i] = new BasicNameValuePair(pairs[2 * i], pairs[2 * i + 1]);
        return Arrays.asList(list);
    }

    @Test
    public void signedRequestGetsTheAnswer() throws Exception {
        // grantAccess returns token text in the form that TokenPair.fromString parses.
        final TokenPair token = TokenPair.fromString(okapi.grantAccess("alice"));
        final String answer = client().request("services/caches/geocaches", params("cache_codes", "OP1234", "fields", "name"), token);
        assertEquals("Old mill", new JSONObject(answer).getJSONObject("OP1234").getString("name"));
    }

    @Test
    public void errorsBecomeTypedExceptions() throws Exception {
        final TokenPair token = TokenPair.fromString(okapi.grantAccess("alice"));
        // An unknown method gives the general bad-request type.
        assertThrows(BadRequestException.class, () -> client().request("services/no/such", params(), token));
        // Leaving out the required cache_codes gives InvalidOkapiParameter, carrying the parameter
        // name and the server's reason.
        final InvalidOkapiParameter invalid = assertThrows(InvalidOkapiParameter.class,
                () -> client().request("services/caches/geocaches", params("fields", "name"), token));
        assertEquals("cache_codes", invalid.getParameterName());
        assertEquals("Missing.", invalid.getWhatsWrongAboutIt());
        // A token the server does not know gives InvalidOAuthTokenException.
        assertThrows(InvalidOAuthTokenException.class,
                () -> client().request("services/users/user", params("fields", "username"), new TokenPair("unknown", "x")));
        // An unknown consumer asking for a request token, with no token, must give exactly
        // InvalidOAuthRequestException, not a subclass.
        final Okapi4xxException consumer = assertThrows(Okapi4xxException.class,
                () -> new OkapiClient(okapi.baseUrl(), "unknown", "x").request("services/oauth/request_token", params("oauth_callback", "oob"), null));
        assertEquals(InvalidOAuthRequestException.class, consumer.getClass());
        // In maintenance the server's answer surfaces as IOException, not as a 4xx type.
        okapi.maintenance = true;
        assertThrows(IOException.class, () -> client().request("services/users/user", params("fields", "username"), token));
    }

    @Test
    public void skewedClockIsCorrectedOnceAndKept() throws Exception {
        final TokenPair token = TokenPair.fromString(okapi.grantAccess("alice"));
        final OkapiClient client = client();
        // Shifts the server clock by 1000 so that the first signed request fails on its timestamp.
        okapi.clockOffset = 1000;
        client.request("services/users/user", params("fields", "username"), token);
        client.request("services/users/user", params("fields", "username"), token);
        // The log shows one 401, then the same request succeeding, then the second call succeeding
        // at once; so the client retried once and kept the offset.
        assertEquals(Arrays.asList("401 services/users/user", "200 services/users/user", "200 services/users/user"), okapi.served);
    }

    @Test
    public void tokenPairTextNeedsBothFields() throws Exception {
        // toString and fromString must round-trip both the token and the secret.
        final TokenPair pair = TokenPair.fromString(new TokenPair("abc", "xyz").toString());
        assertEquals("abc", pair.getToken());
        assertEquals("xyz", pair.getTokenSecret());
        // Text with only one of the two fields is refused, whichever field is missing.
        assertThrows(TokenPair.InvalidTokenString.class, () -> TokenPair.fromString("oauth_token=abc"));
        assertThrows(TokenPair.InvalidTokenString.class, () -> TokenPair.fromString("oauth_token_secret=xyz&x=1"));
        // Extra fields and any field order are accepted.
        assertTrue(TokenPair.fromString("a=1&oauth_token=t&oauth_token_secret=s").getToken().equals("t"));
    }
}
