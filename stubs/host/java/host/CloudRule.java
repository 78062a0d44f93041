// Host stand-in helper: a CloudServer for each test of a class, started (and the app pointed at it)
// before each test and stopped after it.
package host;

import org.junit.rules.ExternalResource;

public class CloudRule extends ExternalResource {
    public CloudServer server;

    @Override
    protected void before() {
        server = Cloud.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
