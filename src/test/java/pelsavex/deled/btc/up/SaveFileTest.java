/*
 * Robolectric tests for SaveFile and for how saved files reach RSDreader. They check the file
 * names and download links derived from a link, the DownloadManager request, the polling thread
 * that tracks the download and switches the buttons, cancelling, and the case with no network.
 * Files are placed directly in Downloads/.qbzA, the folder the request's destination points to, so
 * opening a link finds them. Storage permission is granted before each test.
 */
package pelsavex.deled.btc.up;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {
    /**
     * SaveFile is expected to save this link as unit1.rsd.
     */
    static final String LINK = "https://downloads.example/Doc_id_unit-1.pdf";
    /**
     * A minimal PDF with two pages, each 200 by 100 points, for PdfRenderer to count and draw.
     */
    static final String TWO_PAGES = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
            + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
            + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 200 100]>> endobj\n"
            + "4 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 200 100]>> endobj\n"
            + "trailer <</Root 1 0 R>>\n%%EOF\n";

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static SaveFile open(String pdfLink) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveFile.class);
        intent.putExtra("pdfLink", pdfLink);
        return Robolectric.buildActivity(SaveFile.class, intent).setup().get();
    }

    static void save(String fileName, String content) throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/.qbzA");
        folder.mkdirs();
        // ISO-8859-1 writes each character as exactly one byte, so the file holds the text
        // unchanged.
        Files.write(new File(folder, fileName).toPath(), content.getBytes(ISO_8859_1));
    }

    static RSDreader reader(SaveFile saveFile) {
        Intent opened = shadowOf(saveFile).getNextStartedActivity();
        assertEquals(RSDreader.class.getName(), opened.getComponent().getClassName());
        // The reader is built from the intent SaveFile started, so the extras it passed are
        // exactly what the reader receives.
        return Robolectric.buildActivity(RSDreader.class, opened).setup().get();
    }

    static Thread startDownload(SaveFile saveFile) {
        // The thread started by the click is found as the one present after the click and not
        // before; if no thread was started, next() throws.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        saveFile.findViewById(R.id.bDownload).performClick();
        Set<Thread> poller = new HashSet<>(Thread.getAllStackTraces().keySet());
        poller.removeAll(before);
        return poller.iterator().next();
    }

    /** Runs the main looper's tasks until the view shows as asked and, where given, the polling thread has ended. */
    static void runUntil(Thread poller, View view, int visibility) {
        // Runs main-looper tasks one at a time, up to 10,000,000, so updates posted by the polling
        // thread get applied. The assertion after the loop fails if that limit ran out first.
        for (int i = 0; i < 10000000 && (view.getVisibility() != visibility || (poller != null && poller.isAlive())); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(visibility, view.getVisibility());
    }

    @Test
    public void linksGiveTheFileNamesToSave() {
        // A Drive open link with id AbC123 is saved as AbC123 and rewritten to a direct export
        // download; a link with dl=0 becomes dl=1.
        assertEquals("unit1.rsd", open(LINK).fileNameTosave);
        SaveFile drive = open("https://drive.google.com/open?id=AbC123");
        assertEquals("AbC123", drive.fileNameTosave);
        assertEquals("https://drive.google.com/uc?authuser=0&id=AbC123&export=download", drive.pdfLink);
        assertEquals("https://downloads.example/unit.pdf?dl=1", open("https://downloads.example/unit.pdf?dl=0").pdfLink);
    }

    @Test
    public void downloadIsEnqueuedAndFollowsItsStatus() throws Exception {
        SaveFile saveFile = open(LINK);
        View download = saveFile.findViewById(R.id.bDownload);
        assertEquals(View.VISIBLE, download.getVisibility());
        Thread poller = startDownload(saveFile);

        DownloadManager dm = (DownloadManager) saveFile.getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the first request enqueued.
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertTrue(new File(shadowOf(request).getDestination().getPath()).getPath().endsWith("Download/.qbzA/unit1.rsd"));
        // While the download is running, the download button is expected to be hidden.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        runUntil(null, download, View.GONE);
        // Success shows the view button and ends the polling thread.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        runUntil(poller, saveFile.findViewById(R.id.bViewPdfFiles), View.VISIBLE);
    }

    @Test
    public void cancelRemovesTheDownload() throws Exception {
        SaveFile saveFile = open(LINK);
        Thread poller = startDownload(saveFile);
        saveFile.findViewById(R.id.cancelButton).performClick();
        DownloadManager dm = (DownloadManager) saveFile.getSystemService(Context.DOWNLOAD_SERVICE);
        // Cancelling removes the request from the download manager, and the download button comes
        // back once polling stops.
        assertEquals(0, shadowOf(dm).getRequestCount());
        runUntil(poller, saveFile.findViewById(R.id.bDownload), View.VISIBLE);
    }

    @Test
    public void withoutNetworkDownloadAsksForIt() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click only shows a toast asking for a connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(LINK).findViewById(R.id.bDownload).performClick();
        assertEquals("Check Your internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedDocumentOpensInTheReaderPageByPage() throws Exception {
        // The file exists before SaveFile opens, so SaveFile starts the reader at once.
        save("unit1.rsd", TWO_PAGES);
        RSDreader found = reader(open(LINK));
        ListView pages = (ListView) found.findViewById(R.id.pagesList);
        // Idling lets the list lay out its rows, one row for each of the two pages.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pages.getChildCount());
        // View right after a download: SaveFile had no rsdPath, the reader finds the file itself
        SaveFile fresh = open("https://downloads.example/Doc_id_unit-2.pdf");
        // This file is written after SaveFile opened, so it is reached only through the view
        // button.
        save("unit2.rsd", TWO_PAGES);
        fresh.findViewById(R.id.bViewPdfFiles).performClick();
        assertEquals(2, ((ListView) reader(fresh).findViewById(R.id.pagesList)).getAdapter().getCount());
    }

    @Test
    public void aFileThatIsNoPdfOpensItsLinkOnline() throws Exception {
        // HTML is not a valid PDF, so the reader shows its toast and opens LINK through a chooser.
        save("unit1.rsd", "<html>not a document</html>");
        RSDreader reader = reader(open(LINK));
        assertEquals("Can't open this file, opening it online", ShadowToast.getTextOfLatestToast());
        assertEquals(LINK, NeededFunctionsTest.chosen(shadowOf(reader)).getDataString());
    }
}
