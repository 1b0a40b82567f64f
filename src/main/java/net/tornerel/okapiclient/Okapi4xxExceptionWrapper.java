/*
 * Carries an Okapi4xxException out of a response handler as an IOException; OkapiClient catches it
 * and rethrows the cause.
 */
package net.tornerel.okapiclient;

import java.io.IOException;

class Okapi4xxExceptionWrapper extends IOException {

    private final Okapi4xxException cause;

    Okapi4xxExceptionWrapper(final Okapi4xxException cause) {
        this.cause = cause;
    }

    @Override
    public Okapi4xxException getCause() {
        return cause;
    }
}
