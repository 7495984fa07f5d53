// Host setting, not app code: Robolectric's default TabHost shadow never builds tab content, so
// this shadow, with no implementation methods, lets the real TabHost run (robolectric.properties).
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.class)
public class RealTabHost {
}
