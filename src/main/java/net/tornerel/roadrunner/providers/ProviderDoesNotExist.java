/*
 * Checked exception for a provider lookup that finds no match.
 */
package net.tornerel.roadrunner.providers;

public class ProviderDoesNotExist extends Exception {

    public ProviderDoesNotExist(final String message) {
        super(message);
    }
}
