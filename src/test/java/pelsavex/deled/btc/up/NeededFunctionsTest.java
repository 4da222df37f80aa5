/*
 * Robolectric tests for the NeededFunctions helpers. They cover the feedback dialog's texts and
 * buttons, the usage counters, link caching from a local HTTP page, the intent helpers for
 * viewing, sharing and opening in a given app, the installed-app and network checks, and two
 * layout-only screens. PageSaver serves as a plain host activity wherever a helper needs one. The
 * static helpers feedback, chosen and click are also used by MainActivityTest and SaveFileTest.
 */
package pelsavex.deled.btc.up;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pelsavex.deled.btc.up.Quiz.QuizMode;
import pelsavex.deled.btc.up.Utills.NeededFunctions;

@RunWith(RobolectricTestRunner.class)
public class NeededFunctionsTest {
    final Context context = RuntimeEnvironment.getApplication();

    static AlertDialog feedback(Activity activity, boolean finishOnCancel) {
        // The helper shows the dialog itself, so it is fetched afterwards as the latest dialog
        // shown.
        NeededFunctions.feedbackAlertBox(activity, activity, finishOnCancel);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The intent that the last started chooser offers. */
    static Intent chosen(ShadowActivity started) {
        // A chooser wraps the real intent in EXTRA_INTENT. Checking the action first makes any
        // intent started without a chooser fail here.
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs any work the click handler posted, such as finishing the activity, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackDialogShowsItsTextsAndRecordsGivenFeedback() {
        Activity activity = Robolectric.buildActivity(PageSaver.class).setup().get();
        AlertDialog dialog = feedback(activity, false);
        assertEquals("Feedback", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals(activity.getString(R.string.feedbackAlertDialogMsg), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertEquals("Give feedback", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("Rate it now", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());

        // Feedback is unrecorded at first; the positive button records it and also finishes the
        // host activity.
        assertFalse(NeededFunctions.isFeedbackAlreadyGiven(activity));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(NeededFunctions.isFeedbackAlreadyGiven(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackDialogOpensTheStorePageAndFinishesOnCancelOnlyWhenAsked() {
        Activity activity = Robolectric.buildActivity(PageSaver.class).setup().get();
        // Both the negative and neutral buttons are expected to offer the store page through a
        // chooser.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            click(feedback(activity, false), button);
            assertEquals(MainActivityTest.STORE, chosen(shadowOf(activity)).getDataString());
        }
        // Cancelling finishes the host activity only when finishOnCancel is true.
        feedback(activity, false).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        feedback(activity, true).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usageCountersCountUpAndComeDownPastAThousand() {
        // Each call counts up and returns the new value, so 1 and then 2.
        assertEquals(1, NeededFunctions.numberofOccurancewithID(context, NeededFunctions.RSD_USASGE_STRING_ID));
        assertEquals(2, NeededFunctions.numberofOccurancewithID(context, NeededFunctions.RSD_USASGE_STRING_ID));
        assertEquals(1, NeededFunctions.numberofUsase(context));
        NeededFunctions.updateData(NeededFunctions.NUMBER_USAGE_STRING, "1000", context);
        // A stored usage count of 1000 is expected to come back as 301. The separate ID counter is
        // unaffected and goes on to 3.
        assertEquals(301, NeededFunctions.numberofUsase(context));
        assertEquals(3, NeededFunctions.numberofOccurancewithID(context, NeededFunctions.RSD_USASGE_STRING_ID));
    }

    @Test
    public void quickLinkIsReadFromThePageAndCachedForOffline() throws Exception {
        // The served page carries FLP_LK inside a div with class affflp, where the helper reads
        // it.
        HttpServer site = SemesterheadingsTest.serve("<div class='affflp'>" + NeededFunctions.FLP_LK + "</div>");
        String page = "http://127.0.0.1:" + site.getAddress().getPort() + NeededFunctions.AFF_LK_SOURCE;
        // the page is fetched off the UI thread, as the network needs
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The first call reads the link from the live page.
        assertEquals(NeededFunctions.FLP_LK, worker.submit(() -> NeededFunctions.quicklhtmlLinks(context, page)).get());
        site.stop(0);
        // The server is stopped by now, so this result can only come from the copy cached by the
        // first call.
        assertEquals(NeededFunctions.FLP_LK, worker.submit(() -> NeededFunctions.quicklhtmlLinks(context, page)).get());
        worker.shutdown();
    }

    @Test
    public void openAndShareHelpersStartTheirIntents() throws Exception {
        Activity activity = Robolectric.buildActivity(PageSaver.class).setup().get();
        ShadowActivity started = shadowOf(activity);
        NeededFunctions.webinChrome(MainActivityTest.STORE, activity);
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MainActivityTest.STORE, view.getDataString());

        NeededFunctions.sharefunction("notes", activity);
        assertEquals("notes", chosen(started).getStringExtra(Intent.EXTRA_TEXT));

        // The file is written before sharing; reading the shared stream back as "png" shows the
        // chooser offers a URI that is readable through the content resolver.
        File page = new File(Environment.getExternalStorageDirectory(), "page.png");
        Files.write(page.toPath(), "png".getBytes());
        NeededFunctions.shareViaAnyApp(page, activity, "page");
        Intent picture = chosen(started);
        assertEquals("image/*", picture.getType());
        Uri stream = picture.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("png", new Scanner(activity.getContentResolver().openInputStream(stream)).next());

        // The intent must name the given package and carry the link as its data.
        NeededFunctions.openWithGivenAppApp(activity, NeededFunctions.PKG_NM_FLP, NeededFunctions.FLP_LK);
        Intent inApp = started.getNextStartedActivity();
        assertEquals(NeededFunctions.PKG_NM_FLP, inApp.getPackage());
        assertEquals(NeededFunctions.FLP_LK, inApp.getDataString());

        // Opening with the default app goes through a chooser.
        NeededFunctions.openWithdefaultApp(activity, NeededFunctions.AMZN_LK);
        assertEquals(NeededFunctions.AMZN_LK, chosen(started).getDataString());
    }

    @Test
    public void installedAppsAndTheNetworkAreTold() {
        PackageInfo flipkart = new PackageInfo();
        flipkart.packageName = NeededFunctions.PKG_NM_FLP;
        // The package also gets an ApplicationInfo, and both isAppInstalled and isAppIntalled must
        // agree on the installed package and the missing one.
        flipkart.applicationInfo = new ApplicationInfo();
        flipkart.applicationInfo.packageName = NeededFunctions.PKG_NM_FLP;
        shadowOf(context.getPackageManager()).installPackage(flipkart);
        assertTrue(NeededFunctions.isAppInstalled(context, NeededFunctions.PKG_NM_FLP));
        assertTrue(NeededFunctions.isAppIntalled(context, NeededFunctions.PKG_NM_FLP));
        assertFalse(NeededFunctions.isAppInstalled(context, NeededFunctions.PKG_NM_AMZ));
        assertFalse(NeededFunctions.isAppIntalled(context, NeededFunctions.PKG_NM_AMZ));

        // Robolectric starts with an active network; clearing it makes the check return false.
        assertTrue(NeededFunctions.isNetworkAvailable(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NeededFunctions.isNetworkAvailable(context));
    }

    @Test
    public void pageSaverAndQuizModeOpenWithTheirLayouts() {
        for (Class<? extends Activity> screen : new Class[] {PageSaver.class, QuizMode.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // Exactly one child under the content root shows that the screen set its layout.
            assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        }
    }
}
