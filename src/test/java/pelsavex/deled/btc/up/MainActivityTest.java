/*
 * Robolectric tests for the main screen. They cover the launcher start, the section buttons, the
 * toolbar menu and drawer links, the floating button, the back button and the contact record
 * buttons. launch and start prepare installed packages and cached data before the activity exists,
 * because the activity reads them while it starts up. The database persists across launches within
 * one test, so later launches see counts and links stored by earlier ones. LaunchApp reuses
 * launch, and the other test classes reuse STORE.
 */
package pelsavex.deled.btc.up;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pelsavex.deled.btc.up.Utills.NeededFunctions;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The site root that every section and drawer link is expected to start with.
     */
    static final String SITE = "https://deledbtcup.wordpress.example";
    static final String STORE = "https://play.google.com/store/apps/details?id=pelsavex.deled.btc.up";
    final Context context = RuntimeEnvironment.getApplication();

    /** Launches the app as Android's launcher does, once the main screen's start task is done. */
    static Activity launch() throws Exception {
        // The launch intent comes from the manifest's launcher entry, so the test follows
        // whichever activity the manifest declares.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("pelsavex.deled.btc.up");
        // asSubclass throws if the launcher entry names a class that is not an Activity.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // The main screen starts AsyncTask work. Waiting until the shared pool has nothing running
        // or queued, and only then idling the main looper, lets the tasks' results be delivered
        // before the test reads the screen.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        SemesterheadingsTest.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the app with these apps installed and this affiliate link cached. */
    MainActivity start(String cachedLink, String... installed) throws Exception {
        // Each name becomes an installed package, so the activity's installed-app checks see it.
        for (String packageName : installed) {
            PackageInfo app = new PackageInfo();
            app.packageName = packageName;
            shadowOf(context.getPackageManager()).installPackage(app);
        }
        // The link is stored under the site address plus AFF_LK_SOURCE before launch, because the
        // activity reads it during startup (see the afflk assertion).
        if (cachedLink != null) {
            NeededFunctions.addContact(SITE + NeededFunctions.AFF_LK_SOURCE, cachedLink, "", context);
        }
        MainActivity main = (MainActivity) launch();
        // Intents started during launch are discarded, so getNextStartedActivity returns only what
        // the test itself triggers.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Lets the drawer's slide run its frames, as the screen's drawing does on a device. */
    static void settle(DrawerLayout drawer) {
        // There is no real drawing, so 20 frames of 50 ms each advance the clock by one second,
        // and computeScroll steps the drawer's slide each frame.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void launcherShowsMainActivityWithToolbarAndAsksForStorage() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(toolbar.getTitle(), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void sectionButtonsOpenTheirPages() throws Exception {
        MainActivity main = start(null);
        // buttons and paths are parallel arrays; button i must open the site root plus paths[i].
        int[] buttons = {R.id.bsem1, R.id.bsem2, R.id.bsem3, R.id.bsem4, R.id.bonlineStudy, R.id.previousPapers};
        String[] paths = {"/semester-1/", "/semester-2/", "/semester-3/", "/semester-4/", "/online-study/", "/previous-papers/"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(Semesterheadings.class.getName(), opened.getComponent().getClassName());
            assertEquals(SITE + paths[i], opened.getStringExtra("semesterlinkAddress"));
        }
    }

    @Test
    public void optionsMenuRatesAndShares() throws Exception {
        MainActivity main = start(null);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when a menu handler takes the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
        // The shared text is expected to be the store link, a newline, and then the
        // appShareMessage string.
        assertEquals(STORE + "\n" + main.getString(R.string.appShareMessage),
                NeededFunctionsTest.chosen(shadowOf(main)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerItemsOpenTheirLinksAndCloseTheDrawer() throws Exception {
        MainActivity main = start(null);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        NavigationView navigation = (NavigationView) main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_feedback, R.id.nav_facebook, R.id.nav_result, R.id.send_notes, R.id.nav_otherapps, R.id.nav_share, R.id.nav_send};
        // A null link marks the share and send items, which open a chooser with share text instead
        // of viewing a link.
        String[] links = {STORE, "https://www.facebook.com/", SITE + "/result/", SITE + "/send-notes/",
                "https://play.google.com/store/search?q=pelsavex&c=apps", null, null};
        for (int i = 0; i < items.length; i++) {
            // Passing false opens the drawer without animation, so each item is selected from a
            // fully open drawer.
            drawer.openDrawer(GravityCompat.START, false);
            navigation.getMenu().performIdentifierAction(items[i], 0);
            // The drawer's close slide only completes after settle, and isDrawerOpen stays true
            // until then.
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            if (links[i] == null) {
                assertTrue(NeededFunctionsTest.chosen(shadowOf(main)).getStringExtra(Intent.EXTRA_TEXT).startsWith(STORE + "\n"));
            } else {
                Intent opened = shadowOf(main).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(links[i], opened.getDataString());
            }
        }
    }

    @Test
    public void fabShowsItsSnackbar() throws Exception {
        MainActivity main = start(null);
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> shown = new ArrayList<>();
        // Exactly one view must carry the snackbar text, which proves a single snackbar was shown.
        main.getWindow().getDecorView().findViewsWithText(shown, "Replace with your own action", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void backWithTheDrawerOpenOnlyClosesIt() throws Exception {
        MainActivity main = start(null);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back must only close it; the activity does not finish and starts
        // nothing.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backCountsTheUseOpensTheAffiliateLinkCachedAtStartAndFinishes() throws Exception {
        String amazon = "https://www.amazon.in/dp/B0STUDY/ref=as_li_ss_tl?tag=YOUR_AFFILIATE_TAG";
        // The package for PKG_NM_AMZ is installed, so the cached link is expected to open inside
        // that package.
        MainActivity main = start(amazon, NeededFunctions.PKG_NM_AMZ);
        assertEquals(amazon, main.afflk);
        main.onBackPressed();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NeededFunctions.PKG_NM_AMZ, opened.getPackage());
        assertEquals(amazon, opened.getDataString());
        assertEquals("__", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // The usage count is stored as text under RSD_USASGE_STRING_ID, and one back press makes
        // it "1".
        assertEquals("1", NeededFunctions.getHtmlfrmDatabaseaftersearchData(NeededFunctions.RSD_USASGE_STRING_ID, context));

        // The row for the cached link already exists from the first launch, so it is updated
        // before the second launch rather than added again.
        NeededFunctions.updateData(SITE + NeededFunctions.AFF_LK_SOURCE, NeededFunctions.FLP_LK, context);
        main = start(null, NeededFunctions.PKG_NM_FLP);
        main.onBackPressed();
        assertEquals(NeededFunctions.PKG_NM_FLP, shadowOf(main).getNextStartedActivity().getPackage());
        // The count reaches "2" because the database kept the first launch's count.
        assertEquals("2", NeededFunctions.getHtmlfrmDatabaseaftersearchData(NeededFunctions.RSD_USASGE_STRING_ID, context));
    }

    @Test
    public void backOpensOtherAffiliateLinksThroughTheChooser() throws Exception {
        // The "any_oth_lk:" prefix is removed, and only the address after it is offered through
        // the chooser.
        MainActivity marked = start("any_oth_lk:https://shop.example/offer");
        marked.onBackPressed();
        assertEquals("https://shop.example/offer", NeededFunctionsTest.chosen(shadowOf(marked)).getDataString());

        // an Amazon link without the Amazon app
        NeededFunctions.updateData(SITE + NeededFunctions.AFF_LK_SOURCE, NeededFunctions.AMZN_LK, context);
        MainActivity plain = start(null);
        plain.onBackPressed();
        Intent offered = NeededFunctionsTest.chosen(shadowOf(plain));
        assertEquals(NeededFunctions.AMZN_LK, offered.getDataString());
        assertNull(offered.getPackage());
    }

    @Test
    public void contactRecordsAreSavedSearchedUpdatedAndDeleted() throws Exception {
        MainActivity main = start(null);
        // The arguments are name, mobile, email and the search field, in that order; the search
        // field stays empty when saving.
        fill(main, "Asha", "9876543210", "asha@mail.example", "");
        main.findViewById(R.id.bAddContact).performClick();
        assertEquals("Data Saved", ShadowToast.getTextOfLatestToast());
        fill(main, "", "", "", "Asha");
        main.findViewById(R.id.bSearchData).performClick();
        // The expected toast is the fixed first line followed by the record's fields joined with "
        // : ".
        assertEquals("xxxxxxx\nAsha : 9876543210 : asha@mail.example", ShadowToast.getTextOfLatestToast());

        // The search field holds the old name, which selects the record that the new values
        // replace.
        fill(main, "Asha Devi", "9000000001", "devi@mail.example", "Asha");
        main.findViewById(R.id.bUpdateData).performClick();
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        fill(main, "", "", "", "Asha Devi");
        main.findViewById(R.id.bSearchData).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\nAsha Devi : 9000000001 : devi@mail.example"));

        // Delete acts on the record named in the search field, which still holds the updated name.
        main.findViewById(R.id.bDelete).performClick();
        assertEquals("Data Deleted", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.bSearchData).performClick();
        assertEquals("ddddd", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets all four fields at once; an empty string clears a field so values from an earlier step
     * do not carry over.
     */
    static void fill(MainActivity main, String name, String mobile, String email, String search) {
        ((EditText) main.findViewById(R.id.contact_name)).setText(name);
        ((EditText) main.findViewById(R.id.contact_mob)).setText(mobile);
        ((EditText) main.findViewById(R.id.contact_email)).setText(email);
        ((EditText) main.findViewById(R.id.searchSlug)).setText(search);
    }
}
