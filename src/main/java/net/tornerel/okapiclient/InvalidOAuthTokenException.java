/*
 * OAuth error raised when OKAPI's second reason is an invalid token.
 */
package net.tornerel.okapiclient;

public class InvalidOAuthTokenException extends InvalidOAuthRequestException {

    InvalidOAuthTokenException(final String message) {
        super(message);
    }
}
