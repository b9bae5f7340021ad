/*
 * Robolectric tests that run two visitor flows against the content server started by AppTest, on a
 * site placed by installSite. One collects objects for an activity until it is complete, then
 * exchanges and clears it. The other fills in a feedback form and finds the sent message among the
 * files the server writes.
 */
package ixviLio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import ixviLio.Action.ActionHandler;
import ixviLio.Activity.ActivityList;
import ixviLio.Activity.ActivityPage;
import ixviLio.Guide.SiteGuidepage;
import ixviLio.Home.SiteHomepage;
import ixviLio.Misc.FeedbackList;
import ixviLio.Misc.FeedbackPage;
import ixviLio.jenwen.kidcards.free.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityFeedbackTest extends AppTest {

    private void view(SiteHomepage home, String tag) throws Exception {
        // The keypad path (SOURCE_NUM) with no QR text; the returned value is dropped, since only
        // the viewing itself counts toward the collection here.
        ActionHandler.actionViewObj(home, SITE, null, tag, ActionHandler.SOURCE_NUM, false);
    }

    @Test
    public void viewingObjectsCollectsThemForAValidActivity() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        shadowOf(home).clickMenuItem(R.id.menu_activity);
        ActivityList list = launch(ActivityList.class, shadowOf(home).getNextStartedActivity());
        // The list page is opened from the home menu before any object has been viewed.
        assertEquals("only the activity within its dates", 1, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
        view(home, "1");
        // The progress toast is posted from background work, so the looper is run until it
        // appears.
        waitFor(() -> "\"尋船\": 1/2 collected".equals(lastToast()));
        view(home, "1"); // already collected: no second count
        view(home, "2");
        // Viewing tag 2 brings the count to 2 of 2, which completes the activity.
        waitFor(() -> "Well done! \"尋船\" is complete".equals(lastToast()));
        tapRow(list, R.id.listview, 0);
        // The row is opened for a result, which is how the list later learns that it should
        // refresh.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("A001", open.getStringExtra(ActivityPage.key_ActivityId));
        ActivityPage page = launch(ActivityPage.class, open);
        // Finishing asks twice, and each dialog is answered with its first button.
        page.findViewById(R.id.finish).performClick();
        lastDialog().findViewById(R.id.btn1).performClick(); // exchange
        lastDialog().findViewById(R.id.btn1).performClick(); // the staff confirms
        assertEquals("Exchanged", lastToast());
        // Clearing the collection is confirmed through a dialog too.
        page.findViewById(R.id.clear).performClick();
        lastDialog().findViewById(R.id.btn1).performClick();
        assertEquals("The collection was cleared", lastToast());
        // The result flag tells the list page to reload its rows.
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra(ActivityList.key_ShouldRefresh, false));
    }

    @Test
    public void feedbackNeedsEveryFieldThenReachesTheServer() throws Exception {
        installSite(SITE);
        SiteHomepage home = launch(SiteHomepage.class);
        // Starts whatever actionViewObj returns, which opens the object page for tag 1.
        Const.startActivityObj(home, ActionHandler.actionViewObj(home, SITE, null, "1", ActionHandler.SOURCE_NUM, false));
        SiteGuidepage ship = launch(SiteGuidepage.class, shadowOf(home).getNextStartedActivity());
        shadowOf(ship).clickMenuItem(R.id.menu_feedback);
        FeedbackList forms = launch(FeedbackList.class, shadowOf(ship).getNextStartedActivity());
        tapRow(forms, R.id.listview, 0);
        FeedbackPage page = launch(FeedbackPage.class, shadowOf(forms).getNextStartedActivity());
        assertEquals("Your comment on Old Ship", text(page, R.id.mail_desc));
        assertEquals("Name", text(page, R.id.mail_f1));
        ((EditText) page.findViewById(R.id.mail_v1)).setText("Ann");
        page.findViewById(R.id.mail_send).performClick();
        // Only the name is filled in, so sending is refused with a toast.
        assertEquals("Please fill in every required field", lastToast());
        ((EditText) page.findViewById(R.id.mail_v2)).setText("Lovely ship");
        File mail = new File(out, "mail");
        // Counts the files in the server's mail folder before sending, so exactly one new file can
        // be looked for.
        int before = mail.list().length;
        page.findViewById(R.id.mail_send).performClick();
        // Sending runs in the background, and the page finishes once it has gone through.
        waitFor(page::isFinishing);
        assertEquals("Sent, thank you!", lastToast());
        File[] sent = mail.listFiles();
        assertEquals(before + 1, sent.length);
        // After sorting by name, the last file is taken as the new message.
        java.util.Arrays.sort(sent);
        String json = new String(Files.readAllBytes(sent[sent.length - 1].toPath()), "UTF-8");
        // The JSON is the assertion message, so a failure prints what the server actually
        // received.
        assertTrue(json, json.contains("\"value2\": \"Lovely ship\"") && json.contains("\"ContentId\": \"1000001\""));
    }
}
