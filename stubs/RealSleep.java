// Host stand-in: under Robolectric SystemClock.sleep only moves the fake clock, so DeviceCheckInManager's loop would
// spin. This shadow blocks the calling thread in real time, as a device does. robolectric.properties installs it.
package stubs;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Unlike Android's SystemClock.sleep, an interrupt ends this sleep early.
 */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
