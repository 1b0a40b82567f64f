/*
 * OAuth error for a rejected timestamp. It carries the difference OKAPI reports, which OkapiClient
 * adds to its timestamp offset before retrying.
 */
package net.tornerel.okapiclient;

public class InvalidOAuthTimestampException extends InvalidOAuthRequestException {

    private final int difference;

    InvalidOAuthTimestampException(final String message, final int difference) {
        super(message);
        this.difference = difference;
    }

    public int getDifference() {
        return difference;
    }
}
