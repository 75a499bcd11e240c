/*
 * The phone's ViewAnimator (ViewFlipper's base): Robolectric's own shadow keeps the shown child apart
 * from the platform's and, after ViewAnimator.addView, shows none of the children. This shadow leaves
 * every ViewAnimator method to the platform. Installed for every test by robolectric.properties.
 */
package phone;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class PlatformViewAnimator extends ShadowViewGroup {
}
