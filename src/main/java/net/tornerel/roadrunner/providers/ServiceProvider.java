package net.tornerel.roadrunner.providers;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.providers.okapi.OpencachingPlServiceProvider;

import org.json.JSONObject;

/**
 * A site that log entries are sent to. There is one instance per provider class, so instances
 * can serve as map keys; the database stores a provider by its class name.
 */
public abstract class ServiceProvider {

    private static List<ServiceProvider> all = null;

    public static synchronized List<ServiceProvider> getAll(final Context context) {
        if (all == null) {
            final List<ServiceProvider> providers = new ArrayList<>();
            providers.add(new OpencachingPlServiceProvider(context.getApplicationContext()));
            all = Collections.unmodifiableList(providers);
        }
        return all;
    }

    public static ServiceProvider getInstance(final Context context, final String className) throws ProviderDoesNotExist {
        for (final ServiceProvider provider : getAll(context))
            if (provider.getClass().getName().equals(className))
                return provider;
        throw new ProviderDoesNotExist("Provider " + className + " does not exist.");
    }

    public static ServiceProvider getInstanceWhichCanSend(final Context context, final UnsubmittedLogEntry logentry) throws ProviderDoesNotExist {
        for (final ServiceProvider provider : getAll(context))
            if (provider.canSend(logentry))
                return provider;
        throw new ProviderDoesNotExist("None of the providers can send " + logentry + ".");
    }

    public abstract String getName();

    public abstract Boolean canSend(UnsubmittedLogEntry logentry);

    public abstract void abortAllRequests();

    public abstract String getAuthorizedUserName(JSONObject accessToken) throws RevokedAuthException, IOException;

    public abstract String getCacheCodeFromUrl(JSONObject accessToken, String cacheUrl) throws RevokedAuthException, IOException;

    public abstract Uri getCacheUriForCode(String cacheCode);

    public abstract String getCacheName(JSONObject accessToken, String cacheCode) throws RevokedAuthException, IOException;

    /**
     * The action that links this site to a profile. When done, it sends result with the new
     * provider state as JSON text in Extras.EXTRA_PROVIDER_STATE; without that extra it was
     * cancelled.
     */
    public abstract PendingIntent getProfileAttachAction(PendingIntent result);

    public abstract JSONObject submitLogEntry(JSONObject accessToken, UnsubmittedLogEntry logentry, String lang) throws RevokedAuthException, IOException;
}
