// Host setting, not app code: Robolectric's default TabHost and TabSpec shadows never build tab
// content, so these shadows, with no implementation methods, let the real ones run
// (robolectric.properties).
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
