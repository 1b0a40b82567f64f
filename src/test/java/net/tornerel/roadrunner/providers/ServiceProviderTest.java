/*
 * Tests the two ways ServiceProvider picks a provider: by what an entry points to, and by class
 * name. Lookup by entry expects the Opencaching.pl provider for some code and URL pairs and
 * ProviderDoesNotExist for the others. Lookup by name must give back the same instance that getAll
 * lists first.
 */
package net.tornerel.roadrunner.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import net.tornerel.roadrunner.AppTestCase;
import net.tornerel.roadrunner.logsubmitter.UnsubmittedLogEntry;
import net.tornerel.roadrunner.providers.okapi.OpencachingPlServiceProvider;

import org.junit.Test;

public class ServiceProviderTest extends AppTestCase {

    private UnsubmittedLogEntry entry(String code, String url) {
        final UnsubmittedLogEntry entry = UnsubmittedLogEntry.create(app);
        entry.setCacheCode(code);
        entry.setCacheUrl(url);
        return entry;
    }

    @Test
    public void opencachingPlSendsItsCodesAndUrls() throws Exception {
        for (String[] sendable : new String[][] {
                {"op1234", ""}, {null, "https://opencaching.pl/viewcache.php?cacheid=5"},
                {null, "http://www.opencaching.pl/log.php?cacheid=5"}, {null, "https://opencaching.pl/OP12AB"}})
            assertEquals(OpencachingPlServiceProvider.class,
                    ServiceProvider.getInstanceWhichCanSend(app, entry(sendable[0], sendable[1])).getClass());
        // The refused pairs mirror the accepted ones. They are a code with another prefix, another
        // Opencaching domain, a page that is not a cache, and a short URL with a lowercase code.
        // That lowercase code is refused in a URL even though "op1234" is accepted as a code on
        // its own.
        for (String[] refused : new String[][] {
                {"GC1234", ""}, {null, "https://opencaching.de/viewcache.php?wp=OC1"},
                {null, "https://opencaching.pl/search.php"}, {null, "https://opencaching.pl/op12ab"}})
            assertThrows(ProviderDoesNotExist.class, () -> ServiceProvider.getInstanceWhichCanSend(app, entry(refused[0], refused[1])));
    }

    @Test
    public void aProviderIsFoundByItsClassNameAsTheSameInstance() throws Exception {
        assertSame(ServiceProvider.getAll(app).get(0), ServiceProvider.getInstance(app, OpencachingPlServiceProvider.class.getName()));
        assertThrows(ProviderDoesNotExist.class, () -> ServiceProvider.getInstance(app, "no.such.Provider"));
    }
}
