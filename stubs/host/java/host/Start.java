// Host stand-in: starts the app in Robolectric like the launcher, with the cloud server stand-in
// on this machine, then prints the screen it reaches.
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {
    @Test
    public void launch() {
        CloudServer server = Cloud.start();
        try {
            Activity activity = Device.launch();
            System.out.println("showing: " + activity.getClass().getName());
            for (String text : Device.texts(activity)) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }
}
