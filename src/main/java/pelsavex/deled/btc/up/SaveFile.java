/*
 * Shows a download screen for one document link passed in the launching intent. It turns that link
 * into a direct-download URL and a local file name, then looks for the file in a subfolder of
 * public Downloads. If the file is there, a reader activity opens at once; otherwise a button
 * enqueues the file with the system DownloadManager. While a download runs, a background thread
 * polls DownloadManager by id and posts progress, failure and success updates to the main thread.
 * The volatile downloading flag and downloadID are shared by that poller, the cancel button and
 * the back handler.
 */
package pelsavex.deled.btc.up;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;

public class SaveFile extends AppCompatActivity {
    PDFDoc pdfDoc;
    /**
     * Placeholder until onCreate derives the real name from the link; both the lookup and the
     * download destination use the derived value.
     */
    String fileNameTosave = "noFile";
    /**
     * Starts with a slash so it can be appended straight onto DIRECTORY_DOWNLOADS in the lookup,
     * giving the same subfolder the download request writes into.
     */
    String folderNameToSave = "/.qbzA";
    /**
     * Filled only by the directory lookup methods; the reader receives whatever value it holds
     * when it is launched.
     */
    String rsdPath = "";
    String pdfLink = "https://downloads.example/sample.pdf?dl=1";
    LinearLayout llProgressbar;
    Button bDownload;
    Button bViewPdfFiles;
    ProgressDialog progressDialog;
    boolean downloadComplete = false;
    boolean downloadFailed = false;
    private TextView downloadedSizeView;
    private TextView totalSizeView;
    private TextView percentageView;
    private int downloadedSizeColor, totalSizeColor, percentageColor;
    private Button cancelButton;
    private ProgressBar downloadProgressBar;
    private long refid;
    /**
     * Written by posted main-thread runnables and onCreate's poller and read by the worker loop's
     * condition, so it is volatile to make each write visible across threads.
     */
    private volatile boolean downloading;
    /**
     * Id returned by enqueue; the poller filters on it, and the cancel button and back press
     * remove the download by it.
     */
    private long downloadID;
    DownloadManager downloadManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_file);

        Intent intent = getIntent();
        // The intent must carry a pdfLink extra; if it is missing, getStringExtra yields null and
        // the replace call below throws.
        pdfLink = intent.getStringExtra("pdfLink");

        // Rewrites a dl=0 query to dl=1, so "...x.pdf?dl=0" becomes "...x.pdf?dl=1" before any
        // name is derived from it.
        pdfLink = pdfLink.replace("dl=0", "dl=1");

        if (pdfLink.contains("https://drive.google.com/open?id=")) {
            fileNameTosave = pdfLink.replace("https://drive.google.com/open?id=", "");
            pdfLink = "https://drive.google.com/uc?authuser=0&id=" + fileNameTosave + "&export=download";

        } else if (pdfLink.contains("https://drive.google.com/file/d/")) {
            // This test runs before the generic "drive" test, so every /file/d/ link takes this
            // branch and has only the drivesdk view suffix removed from its id.
            fileNameTosave = pdfLink.replace("https://drive.google.com/file/d/", "");
            fileNameTosave = fileNameTosave.replace("/view?usp=drivesdk", "");
            pdfLink = "https://drive.google.com/uc?authuser=0&id=" + fileNameTosave + "&export=download";
        } else if (pdfLink.contains("drive")) {
            // Any other link containing "drive" gets the /file/d/ prefix and the sharing view
            // suffix removed, and whatever remains is used as both the id and the file name.
            fileNameTosave = pdfLink.replace("https://drive.google.com/file/d/", "");
            fileNameTosave = fileNameTosave.replace("/view?usp=sharing", "");
            pdfLink = "https://drive.google.com/uc?authuser=0&id=" + fileNameTosave + "&export=download";

        } else {
            // Takes the last path segment and strips markers from it, for example
            // "Doc_id_ab-c%20.pdf?dl=1" loses ".pdf", "Doc_id_", "?dl=", "-" and "%" in turn to
            // become "abc201", then ".rsd" is appended.
            fileNameTosave = pdfLink.substring(pdfLink.lastIndexOf("/") + 1);

            String toReplace = "Doc_id_";
            fileNameTosave = fileNameTosave.replace(".pdf", "");
            fileNameTosave = fileNameTosave.replace(toReplace, "");
            fileNameTosave = fileNameTosave.replace("?dl=", "");
            fileNameTosave = fileNameTosave.replace("-", "");
            fileNameTosave = fileNameTosave.replace("%", "");
            fileNameTosave = fileNameTosave + ".rsd";
        }

        bDownload = (Button) findViewById(R.id.bDownload);
        bViewPdfFiles = (Button) findViewById(R.id.bViewPdfFiles);
        llProgressbar = findViewById(R.id.llProgressbar);

        bDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks for an active, connected network before enqueueing, so nothing is queued
                // while offline.
                if (isNetworkAvailable()) {
                    downloadITProgress(pdfLink, fileNameTosave);
                } else {
                    Toast.makeText(SaveFile.this, "Check Your internet", Toast.LENGTH_SHORT).show();
                }

            }
        });


        bViewPdfFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current field values, so the reader gets the path found by the last
                // lookup together with the folder and file name.
                openRSDreader(rsdPath, folderNameToSave, fileNameTosave);
            }
        });

        // Runs after llProgressbar is assigned, because the found-file path hides it.
        downloadORview();

    }

    @Override
    public void onBackPressed() {
        // Removes the enqueued download only while the poller still reports it active; the next
        // poll then finds no row and the loop ends.
        if(downloading){
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(downloadID);
            Toast.makeText(this, "Downlooad Cancelded", Toast.LENGTH_SHORT).show();
        }
        super.onBackPressed();
    }

    /**
     * Returns false when there is no active network at all, as well as when one exists but is not
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void downloadORview() {
        Button bDownload = (Button) findViewById(R.id.bDownload);
        final Button bViewPdfFiles = (Button) findViewById(R.id.bViewPdfFiles);

        // When the file already exists, the screen switches to view mode and the reader opens at
        // once; otherwise only the download button is offered.
        if (filefound()) {
            bDownload.setVisibility(View.GONE);
            bViewPdfFiles.setVisibility(View.VISIBLE);
            llProgressbar.setVisibility(View.GONE);
            openRSDreader(rsdPath, folderNameToSave, fileNameTosave);


        } else {
            bViewPdfFiles.setVisibility(View.GONE);
            bDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same lookup as downloadORview, but a found file just opens the reader without touching
     * button or progress visibility.
     */
    public void downloadORviewNew() {
        Button bDownload = (Button) findViewById(R.id.bDownload);
        final Button bViewPdfFiles = (Button) findViewById(R.id.bViewPdfFiles);

        if (filefound()) {
            openRSDreader(rsdPath, folderNameToSave, fileNameTosave);
        } else {
            bViewPdfFiles.setVisibility(View.GONE);
            bDownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same lookup as filefound: the first listed entry whose path ends with the derived name wins,
     * and it sets pdfDoc and rsdPath.
     */
    private boolean filefoundOLD() {

        if (haveStoragePermission()) {

            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + folderNameToSave);

            if (directory.exists()) {
                File[] files = directory.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    File file = files[i];

                    if (file.getPath().endsWith(fileNameTosave)) {
                        pdfDoc = new PDFDoc();
                        pdfDoc.setName(file.getName());

                        pdfDoc.setPath(file.getAbsolutePath());

                        rsdPath = pdfDoc.getPath();

                        return true;

                    }

                }

            }

        } else {
            haveStoragePermission();
        }

        return false;
    }


    private boolean filefound() {

        // Without the storage permission, this returns false; the permission request is
        // asynchronous, so a later grant is not seen by this call.
        if (haveStoragePermission()) {

            // Builds Downloads plus the subfolder, the directory the download request writes into.
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + folderNameToSave);

            if (directory.exists()) {
                File[] files = directory.listFiles();
                // listFiles can return null, for example on an I/O error, so the null check stops
                // the loop instead of letting it throw.
                for (int i = 0; files != null && i < files.length; i++) {
                    File file = files[i];

                    // Matches by suffix, so any entry ending in the derived name counts, and the
                    // first such entry in listing order is the one used.
                    if (file.getPath().endsWith(fileNameTosave)) {
                        pdfDoc = new PDFDoc();
                        pdfDoc.setName(file.getName());

                        pdfDoc.setPath(file.getAbsolutePath());

                        // Records the absolute path as a side effect; openRSDreader later hands it
                        // to the reader.
                        rsdPath = pdfDoc.getPath();

                        return true;

                    }

                }

            }

        } else {
            haveStoragePermission();
        }

        return false;
    }

    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, a missing grant triggers a runtime request with code 1 and
            // returns false right away, before the user answers.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                //show popup to request runtime permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }


    /**
     * Uses the same request code 1 as the storage check, so a result callback could not tell the
     * two requests apart by code alone.
     */
    public boolean haveNetworkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                //show popup to request runtime permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * The parameters shadow the fields of the same names; only pdfLink is read from the field, so
     * the reader gets the rewritten direct-download link.
     */
    public void openRSDreader(String rsdPath, String folderNameToSave, String fileNameTosave) {
        Intent openRSDreader = new Intent(this, RSDreader.class);
        openRSDreader.putExtra("rsdPath", rsdPath);
        openRSDreader.putExtra("folderNameToSave", folderNameToSave);
        openRSDreader.putExtra("fileNameTosave", fileNameTosave);
        openRSDreader.putExtra("pdfLINK", pdfLink);
        startActivity(openRSDreader);
    }

    /**
     * Enqueues and polls like downloadITProgress, but its cancel handler leaves the size and
     * percentage texts as they were and it shows no dialog.
     */
    public void downloadITProgressOLD(String link, String fileNameTosave) {

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(link);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, folderNameToSave + "/" + fileNameTosave);
        // Enqueue returns at once with an id; the transfer itself runs in the DownloadManager
        // service.
        refid = downloadManager.enqueue(request);

        bDownload.setVisibility(View.GONE);

        downloadID = refid;

        this.downloadedSizeView = findViewById(R.id.downloadedSize);
        this.totalSizeView = findViewById(R.id.totalSize);
        this.percentageView = findViewById(R.id.percentage);
        this.downloadProgressBar = findViewById(R.id.downloadProgressBar);

        downloadedSizeColor = Color.BLACK;
        totalSizeColor = Color.BLACK;
        percentageColor = Color.BLACK;

        this.downloadedSizeView.setTextColor(ColorStateList.valueOf(downloadedSizeColor));
        this.totalSizeView.setTextColor(ColorStateList.valueOf(percentageColor));
        this.percentageView.setTextColor(ColorStateList.valueOf(percentageColor));

        llProgressbar = findViewById(R.id.llProgressbar);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadManager != null) {
                    downloadManager.remove(downloadID);
                }

                llProgressbar.setVisibility(View.VISIBLE);
                bDownload.setVisibility(View.VISIBLE);

            }
        });

        // The poller ends only when a posted runnable sets downloading false on the main thread,
        // which the loop sees on a later pass.
        new Thread() {
            //Runs in thread, polling the download status
            @Override
            public void run() {

                downloading = true;
                do {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadID);
                    Cursor cursor = downloadManager.query(query);

                    if (cursor.moveToFirst()) {
                        final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        final long bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final long bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // Guards against an unknown or zero total size, which would otherwise be a
                        // division by zero; the percentage then stays at 0.
                        final long download_percentage = (bytes_total > 0) ? (bytes_downloaded * 100) / bytes_total : 0;

                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //for Main UI Thread

                                        switch (status) {

                                            case DownloadManager.STATUS_RUNNING:
                                                downloading = true;
                                                downloadProgressBar.setIndeterminate(false);
                                                downloadedSizeView.setText(String.format("%.3fMB", (bytes_downloaded * 1.0 / 1024 / 1024)));
                                                totalSizeView.setText(String.format("%.2fMB", (bytes_total * 1.0 / 1024 / 1024)));
                                                percentageView.setText((int) download_percentage + "%");
                                                downloadProgressBar.setProgress((int) download_percentage);

                                                bDownload.setVisibility(View.GONE);

                                                bViewPdfFiles.setVisibility(View.GONE);
                                                break;

                                            case DownloadManager.STATUS_FAILED:
                                                downloading = false;
                                                downloadedSizeView.setText("");
                                                totalSizeView.setText("");
                                                percentageView.setText("");
                                                downloadProgressBar.setIndeterminate(true);

                                                llProgressbar.setVisibility(View.VISIBLE);
                                                bDownload.setVisibility(View.VISIBLE);

                                                break;

                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                downloading = false;
                                                llProgressbar.setVisibility(View.GONE);
                                                bViewPdfFiles.setVisibility(View.VISIBLE);


                                                break;

                                            default:
                                                downloading = true;
                                                downloadedSizeView.setText("");
                                                totalSizeView.setText("");
                                                percentageView.setText("");
                                                downloadProgressBar.setIndeterminate(true);
                                                break;
                                        }
                                    }
                                });
                    } else {
                        //for Main UI
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloading = false;
                                        downloadedSizeView.setText("0MB");
                                        totalSizeView.setText("0MB");
                                        percentageView.setText("0%");
                                        downloadProgressBar.setProgress(0);


                                        llProgressbar.setVisibility(View.VISIBLE);
                                        bDownload.setVisibility(View.VISIBLE);

                                    }
                                });
                    }
                    cursor.close();

                } while (downloading);

            }
        }.start();


    }

    /**
     * Enqueues the link into the Downloads subfolder under the given name, wires the cancel
     * button, then starts a worker thread that polls the download until it stops.
     */
    public void downloadITProgress(String link, String fileNameTosave) {

        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(link);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The destination is Downloads plus folderNameToSave plus "/" plus the name, the same
        // place filefound searches.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, folderNameToSave + "/" + fileNameTosave);
        refid = downloadManager.enqueue(request);

        // Stored in the shared field so the poller, the cancel button and onBackPressed all act on
        // this download.
        downloadID = refid;

        this.downloadedSizeView = findViewById(R.id.downloadedSize);
        this.totalSizeView = findViewById(R.id.totalSize);
        this.percentageView = findViewById(R.id.percentage);
        this.downloadProgressBar = findViewById(R.id.downloadProgressBar);

        downloadedSizeColor = Color.BLACK;
        totalSizeColor = Color.BLACK;
        percentageColor = Color.BLACK;

        this.downloadedSizeView.setTextColor(ColorStateList.valueOf(downloadedSizeColor));
        this.totalSizeView.setTextColor(ColorStateList.valueOf(percentageColor));
        this.percentageView.setTextColor(ColorStateList.valueOf(percentageColor));

        llProgressbar = findViewById(R.id.llProgressbar);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        // Removes the download and resets the progress texts and bar to zero; the poller then
        // finds no row and ends the loop.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadManager != null) {
                    downloadManager.remove(downloadID);
                }

                downloadedSizeView.setText("0MB");
                totalSizeView.setText("0MB");
                percentageView.setText("0%");
                downloadProgressBar.setProgress(0);

                llProgressbar.setVisibility(View.VISIBLE);
                bDownload.setVisibility(View.VISIBLE);
                bViewPdfFiles.setVisibility(View.INVISIBLE);


            }
        });

        new Thread() {
            //Runs in thread, polling the download status
            @Override
            public void run() {

                // Set before the first query so the do-while loop runs at least once and keeps
                // running until a main-thread update clears the flag.
                downloading = true;
                do {
                    showDialog(0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadID);
                    // Each pass runs a fresh query for the single id; the cursor is closed at the
                    // end of the pass.
                    Cursor cursor = downloadManager.query(query);

                    // No row means the download is gone, for example after a cancel or a back
                    // press, which leads to the reset branch below.
                    if (cursor.moveToFirst()) {
                        final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        final long bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // Sizes are read with getInt and widened to long; if the total is unknown
                        // it is not positive, and the ternary keeps the percentage at 0.
                        final long bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // Integer percentage, for example 1,572,864 of 3,145,728 bytes gives
                        // 157,286,400 / 3,145,728 = 50.
                        final long download_percentage = (bytes_total > 0) ? (bytes_downloaded * 100) / bytes_total : 0;

                        // Views may only be changed on the main thread, so every status update is
                        // posted to the main looper rather than applied in the worker.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //for Main UI Thread

                                        switch (status) {

                                            case DownloadManager.STATUS_RUNNING:
                                                downloading = true;
                                                downloadProgressBar.setIndeterminate(false);
                                                downloadProgressBar.setProgress((int) download_percentage);
                                                // Bytes become megabytes by dividing by 1024 twice,
                                                // so the same numbers show as "1.500MB" of "3.00MB".
                                                downloadedSizeView.setText(String.format("%.3fMB", (bytes_downloaded * 1.0 / 1024 / 1024)));
                                                totalSizeView.setText(String.format("%.2fMB", (bytes_total * 1.0 / 1024 / 1024)));
                                                percentageView.setText((int) download_percentage + "%");

                                                bDownload.setVisibility(View.GONE);

                                                bViewPdfFiles.setVisibility(View.GONE);

                                                break;

                                            // Clearing the flag ends polling; the texts are
                                            // blanked and the download button returns so the user
                                            // can try again.
                                            case DownloadManager.STATUS_FAILED:
                                                downloading = false;
                                                downloadedSizeView.setText("");
                                                totalSizeView.setText("");
                                                percentageView.setText("");
                                                downloadProgressBar.setIndeterminate(true);

                                                llProgressbar.setVisibility(View.VISIBLE);
                                                bDownload.setVisibility(View.VISIBLE);

                                                break;

                                            // Success stops polling, hides the progress area and
                                            // shows the view button.
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                downloading = false;
                                                llProgressbar.setVisibility(View.GONE);
                                                bViewPdfFiles.setVisibility(View.VISIBLE);


                                                break;

                                            // Paused and pending fall through together: polling
                                            // continues and the progress display is left
                                            // unchanged.
                                            case DownloadManager.STATUS_PAUSED:

                                            case DownloadManager.STATUS_PENDING:

                                                downloading = true;
                                                break;


                                            // Any other status keeps polling but blanks the size
                                            // and percentage texts.
                                            default:
                                                downloading = true;
                                                downloadedSizeView.setText("");
                                                totalSizeView.setText("");
                                                percentageView.setText("");
                                                break;
                                        }
                                    }
                                });
                    } else {
                        //for Main UI
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing the flag here ends the loop, and the progress
                                        // area and download button reset to their idle state.
                                        downloading = false;
                                        downloadedSizeView.setText("0MB");
                                        totalSizeView.setText("0MB");
                                        percentageView.setText("0%");
                                        downloadProgressBar.setProgress(0);

                                        llProgressbar.setVisibility(View.VISIBLE);
                                        bDownload.setVisibility(View.VISIBLE);

                                    }
                                });
                    }
                    // Closed on every pass, whether or not a row was found, so each query's cursor
                    // is released before the next one.
                    cursor.close();

                } while (downloading);

            }
        }.start();


    }


}
