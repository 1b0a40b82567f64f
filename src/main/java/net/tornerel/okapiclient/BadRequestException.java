/*
 * Checked 4xx error for bad requests, also used when an error body cannot be classified.
 */
package net.tornerel.okapiclient;

public class BadRequestException extends Okapi4xxException {

    BadRequestException(final String developer_message) {
        super(developer_message);
    }
}
