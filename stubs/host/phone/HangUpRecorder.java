/*
 * Stand-in for the phone's call hang-up: the host's TelecomManager ends no call, so this shadow
 * counts the calls to TelecomManager.endCall(). Installed for every test by robolectric.properties.
 */
package phone;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class HangUpRecorder extends ShadowTelecomManager {

    public static int hangUps;

    @Implementation
    @Override
    public boolean endCall() {
        hangUps++;
        return true;
    }
}
