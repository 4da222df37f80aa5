/*
 * Shows a stored document as a scrolling list of page images. The document's location comes from
 * the starting intent, either as a full path or as a folder and file name under the public
 * Downloads directory. PdfRenderer opens the file read-only, and the list adapter renders each
 * page only when the list asks for its row. If the file cannot be read as a PDF, the activity
 * gives up on local display and hands the intent's online link to the default app. The renderer
 * stays open for the activity's lifetime and is closed in onDestroy.
 */
package pelsavex.deled.btc.up;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import pelsavex.deled.btc.up.Utills.NeededFunctions;

import java.io.File;
import java.io.IOException;

public class RSDreader extends AppCompatActivity {
    PdfRenderer pdfRenderer;
    ListView pagesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rsdreader);

        Intent intent = getIntent();
        // An empty rsdPath is the signal that the file must be located from the other two extras
        // instead.
        String rsdPath = intent.getStringExtra("rsdPath");
        File rsdFile = new File(rsdPath);
        if ("".equals(rsdPath)) {
            // just downloaded: SaveFile saved it under Downloads + folderNameToSave
            rsdFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS
                    + intent.getStringExtra("folderNameToSave")), intent.getStringExtra("fileNameTosave"));
        }

        try {
            // A file that is not a valid PDF makes this throw IOException; the tests cover this
            // case with an HTML file.
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(rsdFile, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            Toast.makeText(this, "Can't open this file, opening it online", Toast.LENGTH_SHORT).show();
            NeededFunctions.openWithdefaultApp(this, intent.getStringExtra("pdfLINK"));
            // Returning here leaves pdfRenderer null and no adapter set, which is why onDestroy
            // checks for null.
            return;
        }

        pagesList = (ListView) findViewById(R.id.pagesList);
        pagesList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // There is one list row for each page of the open document.
                return pdfRenderer.getPageCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // each page is rendered when it is shown
                ImageView pageView = convertView == null ? new ImageView(RSDreader.this) : (ImageView) convertView;
                // PdfRenderer lets only one page be open at a time, so each page is opened, drawn
                // and closed within this single call.
                PdfRenderer.Page page = pdfRenderer.openPage(position);
                // The bitmap takes the page's own size, for example 200 by 100 for a 200 by 100
                // point page.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // Rendering only paints the page content, so the bitmap is filled white first to
                // give the page a white background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                return pageView;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (pdfRenderer != null) {
            // The renderer owns the descriptor opened in onCreate, and closing the renderer
            // releases that descriptor as well.
            pdfRenderer.close();
        }
        super.onDestroy();
    }
}
