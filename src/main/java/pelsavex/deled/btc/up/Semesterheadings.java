/*
 * Shows one page of the site in a WebView, with offline support. A background task fetches the
 * page with Jsoup and stores its HTML in the database through NeededFunctions, keyed by the page's
 * address. If the fetch fails, the task falls back to the last stored copy. The field pageHtml is
 * written on the worker thread and read on the UI thread in onPostExecute, which runs after the
 * worker finishes. Every link tap is taken over by openLink, which starts either the file saver or
 * another instance of this activity.
 */
package pelsavex.deled.btc.up;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import pelsavex.deled.btc.up.Utills.NeededFunctions;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Semesterheadings extends AppCompatActivity {
    String semesterlinkAddress;
    String pageHtml = "";
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_semesterheadings);

        semesterlinkAddress = getIntent().getStringExtra("semesterlinkAddress");
        webView = (WebView) findViewById(R.id.webView);
        // Link handling is set before the load starts so that no tap can make the WebView navigate
        // on its own.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openLink(url);
                // Returning true stops the WebView from loading the link itself; the new screen
                // takes over instead.
                return true;
            }
        });

        new PageLoader().execute();
    }

    public void openLink(String link) {
        Intent i;
        // A link counts as a document if it contains ".pdf", a Drive host or "dl=". For example, a
        // path ending in /unit-1.pdf goes to SaveFile, while /semester-2/ opens another page
        // screen.
        if (link.contains(".pdf") || link.contains("drive.google.com") || link.contains("dl=")) {
            i = new Intent(this, SaveFile.class);
            i.putExtra("pdfLink", link);
        } else {
            i = new Intent(this, Semesterheadings.class);
            i.putExtra("semesterlinkAddress", link);
        }
        startActivity(i);
    }

    private class PageLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Document doc = Jsoup.connect(semesterlinkAddress).get();
                pageHtml = doc.outerHtml();
                // If a row for this address already exists it is overwritten; otherwise a new row
                // is added, with an empty third field.
                if (NeededFunctions.searchData(semesterlinkAddress, Semesterheadings.this))
                    NeededFunctions.updateData(semesterlinkAddress, pageHtml, Semesterheadings.this);
                else
                    NeededFunctions.addContact(semesterlinkAddress, pageHtml, "", Semesterheadings.this);
            } catch (IOException e) {
                // offline: show the page cached in the database
                pageHtml = NeededFunctions.getHtmlfrmDatabaseaftersearchData(semesterlinkAddress, Semesterheadings.this);
                Log.d("EXPP", e + "IOException");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Using the page address as the base URL lets relative links resolve to full addresses
            // before they reach openLink.
            webView.loadDataWithBaseURL(semesterlinkAddress, pageHtml, "text/html", "UTF-8", null);
        }
    }
}
