// Host stand-in helper: lets time pass on the device while the app works on its own threads
// (AsyncTask pools, RxJava io, plain threads) and posts back to the paused main looper.
package host;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class Wait {

    /**
     * Screen frames come every 16 ms of device time, as on a device; otherwise an endless animation
     * draws frame after frame and idling the main looper never ends.
     */
    public static void deviceFrames() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /**
     * Runs the main looper in 100 ms steps until the condition holds; fails after timeoutMs (what
     * the wait takes here at most), tripled and at least 30 s, so that a slow build machine (two
     * busy cores, an emulated CPU) passes too. A wait ends on its condition: the slack costs
     * nothing when things go fast.
     */
    public static void until(long timeoutMs, Callable<Boolean> condition) {
        deviceFrames();
        long limit = Math.max(3 * timeoutMs, 30000);
        long end = System.currentTimeMillis() + limit;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met within " + limit + " ms");
                }
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the app's own threads have brought the condition about, letting no device time
     * pass (so no timer of the app fires meanwhile); fails after 60 s.
     */
    public static void forWork(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("work not done within 60000 ms");
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
