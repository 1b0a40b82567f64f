/*
 * Checked base type for the errors decoded from OKAPI's HTTP 4xx responses.
 */
package net.tornerel.okapiclient;

public class Okapi4xxException extends Exception {

    Okapi4xxException(final String message) {
        super(message);
    }
}
