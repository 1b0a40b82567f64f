/*
 * Feeds hand-built HTTP responses to OkapiResponseHandler and checks which exception type a 4xx
 * body turns into when it lacks the fields of its specific type. A 4xx always surfaces as
 * Okapi4xxExceptionWrapper, whose cause holds the typed exception. A status outside 4xx, here a
 * redirect, must give ClientProtocolException instead.
 */
package net.tornerel.okapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fallbacks for 4xx bodies that lack fields. */
@RunWith(RobolectricTestRunner.class)
public class OkapiResponseHandlerTest {

    /**
     * Builds a response with the given status and body. The handler must throw the wrapper, and
     * its cause is returned.
     */
    private static Okapi4xxException errorFor(int status, String body) {
        final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        response.setEntity(new StringEntity(body, "utf-8"));
        final Okapi4xxExceptionWrapper wrapper = assertThrows(Okapi4xxExceptionWrapper.class,
                () -> new OkapiResponseHandler().handleResponse(response));
        return wrapper.getCause();
    }

    /**
     * Wraps the given JSON fields in an error object that always has developer_message.
     */
    private static String error(String fields) {
        return "{\"error\": {\"developer_message\": \"m\", " + fields + "}}";
    }

    @Test
    public void incompleteErrorsFallBackToTheGeneralType() throws IOException {
        assertEquals(BadRequestException.class, errorFor(400, "not json").getClass());
        // A body that is not JSON becomes the message itself.
        assertEquals("not json", errorFor(400, "not json").getMessage());
        assertEquals(BadRequestException.class, errorFor(400, error("\"reason_stack\": []")).getClass());
        // An invalid_parameter reason stack with only a parameter name, and nothing more, still
        // falls back to the general type.
        assertEquals(BadRequestException.class, errorFor(400, error("\"reason_stack\": [\"bad_request\", \"invalid_parameter\"], \"parameter\": \"x\"")).getClass());
        // A reason the handler does not know falls back to the general type.
        assertEquals(BadRequestException.class, errorFor(400, error("\"reason_stack\": [\"something_new\"]")).getClass());
        // An invalid_timestamp reason with no difference stays the general OAuth type; the next
        // lines show that an unknown second reason gives the same type.
        assertEquals(InvalidOAuthRequestException.class, errorFor(401, error("\"reason_stack\": [\"invalid_oauth_request\", \"invalid_timestamp\"]")).getClass());
        assertEquals(InvalidOAuthRequestException.class, errorFor(401, error("\"reason_stack\": [\"invalid_oauth_request\", \"other\"]")).getClass());
        // With a difference present, the timestamp type is chosen and keeps its value, here -5.
        assertEquals(-5, ((InvalidOAuthTimestampException) errorFor(401,
                error("\"reason_stack\": [\"invalid_oauth_request\", \"invalid_timestamp\"], \"difference\": -5"))).getDifference());
    }

    @Test
    public void otherStatusesAreProtocolErrors() {
        final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "");
        assertThrows(ClientProtocolException.class, () -> new OkapiResponseHandler().handleResponse(response));
    }
}
