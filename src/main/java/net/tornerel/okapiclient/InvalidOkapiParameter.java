/*
 * Bad-request error for one rejected parameter. Besides the developer message, it keeps the
 * parameter's name and OKAPI's explanation of what is wrong with it, so callers can point at the
 * offending input.
 */
package net.tornerel.okapiclient;

public class InvalidOkapiParameter extends BadRequestException {

    private final String parameterName;
    private final String whatsWrongAboutIt;

    InvalidOkapiParameter(final String developerMessage, final String parameterName, final String whatsWrongAboutIt) {
        super(developerMessage);
        this.parameterName = parameterName;
        this.whatsWrongAboutIt = whatsWrongAboutIt;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getWhatsWrongAboutIt() {
        return whatsWrongAboutIt;
    }
}
