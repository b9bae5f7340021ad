package ixviLio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric replaces TabActivity, TabHost and TabSpec with look-alikes that keep tabs in lists of
 * their own, and answers getParent() from a field of its own; these shadows let the platform's
 * classes run instead, so the guide page's tabs are built, started and switched as on a device
 * (robolectric.properties names them).
 */
public class TabShadows {

    @Implements(TabActivity.class)
    public static class Activity extends ShadowTabActivity {
        @RealObject private TabActivity real;

        @Implementation
        protected TabHost getTabHost() {
            return reflector(Real.class, real).getTabHost();
        }

        @Implementation
        protected TabWidget getTabWidget() {
            return reflector(Real.class, real).getTabWidget();
        }

        @ForType(TabActivity.class)
        interface Real {
            @Direct
            TabHost getTabHost();

            @Direct
            TabWidget getTabWidget();
        }
    }

    /** The tab pages reach the guide page as their parent, as the platform attaches them. */
    @Implements(android.app.Activity.class)
    public static class Child extends org.robolectric.shadows.ShadowActivity {
        @RealObject private android.app.Activity real;

        @Implementation
        protected android.app.Activity getParent() {
            return reflector(RealChild.class, real).getParent();
        }

        @ForType(android.app.Activity.class)
        interface RealChild {
            @Direct
            android.app.Activity getParent();
        }
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /** Tab pages are no SDK-sandbox activities (the host cannot ask its package manager). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(android.content.Context context, android.content.Intent intent) {
            return false;
        }
    }
}
