/*
 * Checked 4xx error raised when OKAPI rejects the request's OAuth data; subclasses narrow the
 * reason.
 */
package net.tornerel.okapiclient;

public class InvalidOAuthRequestException extends Okapi4xxException {

    InvalidOAuthRequestException(final String developer_message) {
        super(developer_message);
    }
}
