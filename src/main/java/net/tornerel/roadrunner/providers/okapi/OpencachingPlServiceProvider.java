package net.tornerel.roadrunner.providers.okapi;

import android.content.Context;

/**
 * Opencaching.pl. Its OKAPI base URL and consumer keys are settings (Java system properties), so
 * that the site's registered keys stay out of the code. The getters run inside the super
 * constructor, so they read no fields.
 */
public class OpencachingPlServiceProvider extends OkapiServiceProvider {

    public OpencachingPlServiceProvider(final Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "Opencaching.pl";
    }

    @Override
    protected String getDomain() {
        return "opencaching.pl";
    }

    @Override
    protected String getConsumerKey() {
        return System.getProperty("opencaching.pl.okapi.consumer_key", "");
    }

    @Override
    protected String getConsumerSecret() {
        return System.getProperty("opencaching.pl.okapi.consumer_secret", "");
    }

    @Override
    protected String getBaseUrl() {
        return System.getProperty("opencaching.pl.okapi.url", "https://opencaching.pl/okapi/");
    }

    @Override
    protected String getCacheCodePrefix() {
        return "OP";
    }
}
