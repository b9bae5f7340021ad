// Stand-in for the support library's FragmentActivity: creates the support fragments that a layout names
// in a <fragment> tag (the platform would take that tag for its own Fragment on SDK 35).
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FragmentActivity extends Activity {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private final FragmentManager fragments = new FragmentManager();

    public FragmentActivity() {}

    public FragmentManager getSupportFragmentManager() { return fragments; }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) return super.onCreateView(parent, name, context, attrs);
        String cls = attrs.getAttributeValue(null, "class");
        if (cls == null) cls = attrs.getAttributeValue(ANDROID_NS, "name");
        int id = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
        try {
            Fragment fragment = (Fragment) Class.forName(cls).getDeclaredConstructor().newInstance();
            fragments.add(id, fragment);
            return fragment.createView(context, id);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create fragment " + cls, e);
        }
    }
}
