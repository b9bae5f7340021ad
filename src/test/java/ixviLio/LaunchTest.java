package ixviLio;

import static org.junit.Assert.*;

import android.content.Intent;
import ixviLio.Home.SiteHomepage;
import ixviLio.SiteObjList.SiteList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchOpensTheSiteSelector() {
        SiteHomepage home = Robolectric.buildActivity(SiteHomepage.class).setup().get();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SiteList.class.getName(), next.getComponent().getClassName());
    }
}
