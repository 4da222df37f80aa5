/*
 * Main screen that builds a link from several string resources plus a suffix chosen per button,
 * then passes it to Semesterheadings in the "semesterlinkAddress" extra. Drawer and menu items
 * open URLs in a viewer or a share chooser. On create it starts AffiliateLinkLoader, which fetches
 * a page off the main thread, picks a div according to which of two packages is installed, and
 * stores the resulting text in afflk, caching it through NeededFunctions under the source URL.
 * afflk, isAzni and isFlpi are shared by that task and affApOpenNew, which onBackPressed may call
 * instead of showing the interstitial. Contact rows are saved, looked up, updated and deleted
 * through UserDbHelper.
 */
package pelsavex.deled.btc.up;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import pelsavex.deled.btc.up.SqlOperations.UserDbHelper;
import pelsavex.deled.btc.up.Utills.NeededFunctions;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Form fields read by the database handlers below; the text of searchSlug is the key for
     * lookup, update and delete.
     */
    EditText contact_name;
    EditText contact_mob;
    EditText contact_email;
    EditText searchSlug;
    /**
     * Set when the instance is constructed and used as the Context for UserDbHelper and toasts.
     */
    Context context = MainActivity.this;
    UserDbHelper userDbHelper;
    SQLiteDatabase sqLiteDatabase;
    Cursor cursor;
    String name, mob, email;
    /**
     * Accumulates results: each successful searchData appends one "name : mob : email" line, so
     * its toast shows every match found so far in this instance.
     */
    String datatoshow = "xxxxxxx";

    private InterstitialAd mInterstitialAd;

    /**
     * Link that affApOpenNew opens; onCreate seeds it and AffiliateLinkLoader replaces it with
     * fetched or cached text, which may be empty, in which case affApOpenNew does nothing.
     */
    String afflk = "";
    /**
     * Set by AffiliateLinkLoader from the installed package, and reset by affApOpenNew to the app
     * it actually opened.
     */
    Boolean isAzni = false;
    Boolean isFlpi = false;
    /**
     * Working value of the loader; if a non-IO exception is thrown before it is assigned, this
     * initial value is what gets copied into afflk.
     */
    String quickLinkHtml = "1";
    /**
     * Refreshed on each back press; multiples of 5, including 0, make onBackPressed open the link
     * instead of the loaded ad.
     */
    int numberOFrsdUseLocal = 0;

    Button bsem1;
    Button bsem2;
    Button bsem3;
    Button bsem4;
    Button bonlineStudy;
    Button previousPapers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        contact_name = (EditText) findViewById(R.id.contact_name);
        contact_mob = (EditText) findViewById(R.id.contact_mob);
        contact_email = (EditText) findViewById(R.id.contact_email);
        searchSlug = (EditText) findViewById(R.id.searchSlug);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Seeding afflk means a back press before the loader finishes still has a link to open.
        afflk = NeededFunctions.AMZN_LK;
        new AffiliateLinkLoader().execute();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        // Lets network and disk calls run on the main thread from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        bsem1 = (Button) findViewById(R.id.bsem1);
        bsem2 = (Button) findViewById(R.id.bsem2);
        bsem3 = (Button) findViewById(R.id.bsem3);
        bsem4 = (Button) findViewById(R.id.bsem4);
        bonlineStudy = (Button) findViewById(R.id.bonlineStudy);
        previousPapers = (Button) findViewById(R.id.previousPapers);
        bsem1.setOnClickListener(this);
        bsem2.setOnClickListener(this);
        bsem3.setOnClickListener(this);
        bsem4.setOnClickListener(this);
        bonlineStudy.setOnClickListener(this);
        previousPapers.setOnClickListener(this);

        MobileAds.initialize(this, getString(R.string.YOUR_ADMOB_APP_ID));

        mInterstitialAd = new InterstitialAd(this);

        // set the ad unit ID
        mInterstitialAd.setAdUnitId(getString(R.string.adUnitID_INTERSTITIAL));

        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);

        // loadAd returns before the ad arrives, so this check can be false right after it, and the
        // else branch then sends another request.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {

            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            Log.d("TAG", "The interstitial wasn't loaded yet.");

        }
        // The result is ignored; on API 23 and above without the grant this only triggers the
        // system prompt with request code 1.
        haveStoragePermission();
    }

    /**
     * All buttons share one base built from six string resources in a fixed order, and the switch
     * only picks the suffix; for example bsem2 opens Semesterheadings with base + sem2Link. An id
     * not listed leaves semLink empty, so the base alone is sent. Only bsem1 shows a loaded
     * interstitial before navigating.
     */
    @Override
    public void onClick(View v) {
        String semLink = "";
        String CompleteLink = getString(R.string.header)+getString(R.string.baseaddressSublinkclevel01)+getString(R.string.baseaddressSublinkclevel02)+
                getString(R.string.wordpb)+getString(R.string.wordpa)+getString(R.string.wordpc);

        switch(v.getId()){
            case R.id.bsem1:
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();

                }
                semLink = getString(R.string.sem1Link);
                break;
            case R.id.bsem2:

                semLink = getString(R.string.sem2Link);
                break;
            case R.id.bsem3:

                semLink = getString(R.string.sem3Link);
                break;
            case R.id.bsem4:

                semLink = getString(R.string.sem4Link);
                break;
            case R.id.bonlineStudy:
                semLink = getString(R.string.onlinesubjectnames);
                break;
            case R.id.previousPapers:
                semLink = getString(R.string.previousPapersLink);
                break;

        }
        gotosemesterHeadings(CompleteLink+semLink);
    }

    /**
     * Starts Semesterheadings without the semesterlinkAddress extra.
     */
    private void Semesterheadings() {
        Intent intent = new Intent(this, Semesterheadings.class);
        startActivity(intent);
    }

    /**
     * With the drawer open, back only closes it. Otherwise, with an ad loaded, a count of 10 (10 %
     * 5 == 0) opens the link while a count of 7 shows the ad. With no ad loaded, the link opens
     * whenever afflk is non-null and a "__" toast appears.
     */
    @Override
    public void onBackPressed() {

        // Read before the drawer check, so it is refreshed on every back press, including one that
        // only closes the drawer.
        numberOFrsdUseLocal = NeededFunctions.numberofOccurancewithID(this,NeededFunctions.RSD_USASGE_STRING_ID);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (mInterstitialAd.isLoaded())
            {
                if (numberOFrsdUseLocal%5 == 0 && afflk != null) {

                    affApOpenNew();
                }
                else {
                    mInterstitialAd.show();
                }
            }else{
                if (afflk != null) {

                    affApOpenNew();
                }
                Toast.makeText(this, "__", Toast.LENGTH_SHORT).show();
            }

            // Runs after either the link or the ad branch, so the activity finishes behind
            // whatever was just opened.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The settings item opens appPlaystoreUrl; the share item sends that URL and appShareMessage
     * on separate lines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            webinChrome(getString(R.string.appPlaystoreUrl));
            return true;
        }else if (id == R.id.action_share) {
            sharefunction(getString(R.string.appPlaystoreUrl)+"\n"+getString(R.string.appShareMessage));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * nav_share and nav_send send the same text; an id not listed does nothing, but the drawer
     * still closes and the item is reported as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.nav_feedback) {
webinChrome(getString(R.string.appPlaystoreUrl));
        } else if (id == R.id.nav_facebook) {
            webinChrome(getString(R.string.facebookLink));
        } else if (id == R.id.nav_share) {
            sharefunction(getString(R.string.appPlaystoreUrl)+"\n"+getString(R.string.appShareMessage));
        } else if (id == R.id.nav_send) {
            sharefunction(getString(R.string.appPlaystoreUrl)+"\n"+getString(R.string.appShareMessage));
        }else if (id == R.id.nav_result) {
            webinChrome(getString(R.string.btcResultLink));
        }else if (id == R.id.send_notes) {
            webinChrome(getString(R.string.notesCollectionUrl));
        }else if (id == R.id.nav_otherapps) {
            webinChrome(getString(R.string.otherAppsLink));

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The link travels under the key semesterlinkAddress, so any reader of this extra has to use
     * the same key.
     */
    public void gotosemesterHeadings(String link) {
        Intent i = new Intent(this, Semesterheadings.class);
        i.putExtra("semesterlinkAddress",link);
        startActivity(i);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app does.
     */
    public void webinChrome(String url){
        Intent startIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        startIntent.setData(uri);
        startActivity(startIntent);
    }

    /**
     * A plain-text send wrapped in a chooser titled "Share...", so the user picks the target each
     * time.
     */
    public void sharefunction(String my_url){

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                my_url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share..."));
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true without checking. On 23
     * and above it returns false after asking; the user's answer arrives later through the
     * permission callback, not through this return value.
     */
    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error","You have permission");
                return true;
            } else {

                Log.e("Permission error","You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1); //you can give any code in place of 1
                return false;
            }
        }
        else { //you dont need to worry about these stuff below api level 23
            Log.e("Permission error","You already have the permission");
            return true;
        }
    }

    //======== database =============
    public void addContact(View view)
    {
        // Stores the three fields as one row through addInformations; empty fields are stored as
        // empty strings.
        String name = contact_name.getText().toString();
        String mob = contact_mob.getText().toString();
        String email = contact_email.getText().toString();
        userDbHelper = new UserDbHelper(context);
        sqLiteDatabase = userDbHelper.getWritableDatabase();
        userDbHelper.addInformations(name,mob,email,sqLiteDatabase);
        Toast.makeText(context,"Data Saved",Toast.LENGTH_SHORT).show();
        userDbHelper.close();
    }

    public void searchData(View view)
    {
        searchSlug = (EditText) findViewById(R.id.searchSlug);

        String slug = searchSlug.getText().toString();
        userDbHelper = new UserDbHelper(context);
        sqLiteDatabase = userDbHelper.getReadableDatabase();
        cursor = userDbHelper.getContact(slug,sqLiteDatabase);
        Toast.makeText(context,"ddddd",Toast.LENGTH_SHORT).show();
        // Column 0 is read as the mobile number and column 1 as the email, so getContact must
        // return them in that order; with no match only the earlier toast appears.
        if (cursor.moveToFirst())
        {
            name = slug;
            mob = cursor.getString(0);
            email = cursor.getString(1);

            datatoshow +="\n"+name+" : "+mob+" : "+email;
            Toast.makeText(context,datatoshow,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes by the searchSlug text; the toast appears whether or not a row matched.
     */
    public void Delete (View view)
    {
        userDbHelper = new UserDbHelper(context);
        sqLiteDatabase = userDbHelper.getReadableDatabase();
        String slug = searchSlug.getText().toString();
        userDbHelper.deleteInformation(slug,sqLiteDatabase);
        Toast.makeText(context,"Data Deleted",Toast.LENGTH_SHORT).show();
    }

    /**
     * Overwrites the row keyed by searchSlug with the current values of all three form fields.
     */
    public void updateData (View view)
    {
        userDbHelper = new UserDbHelper(context);
        sqLiteDatabase = userDbHelper.getReadableDatabase();
        String slug = searchSlug.getText().toString();
        userDbHelper.updateInformation(slug,contact_name.getText().toString(),
                contact_mob.getText().toString(),
                contact_email.getText().toString(),
                sqLiteDatabase);
        Toast.makeText(context,"Updated",Toast.LENGTH_SHORT).show();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case maps to false.
     */
    public static boolean isAppInstalled(Activity activity, String uri) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Runs only when a network is available. It prefers PKG_NM_AMZ and falls back to PKG_NM_FLP;
     * if neither is installed it shows the toast and still passes PKG_NM_AMZ.
     */
    public void affApOpen () {
        if (NeededFunctions.isNetworkAvailable(this)) {
            String afflkPackgname = NeededFunctions.PKG_NM_AMZ;
            if (!NeededFunctions.isAppInstalled(this, afflkPackgname)) {
                boolean flipkart = NeededFunctions.isAppInstalled(this, NeededFunctions.PKG_NM_FLP);
                if (flipkart) {
                    afflkPackgname = NeededFunctions.PKG_NM_FLP;
                } else {
                    Toast.makeText(this, "No Program Installed", Toast.LENGTH_SHORT).show();
                }
            }
            NeededFunctions.openWithGivenAppApp(this,afflkPackgname, afflk);
        }
    }

    /**
     * If afflk contains any_oth_lk, the marker is stripped, afflk keeps the stripped value and the
     * default app opens it. Otherwise PKG_NM_AMZ is used when it is installed and the link has
     * amzpara, then PKG_NM_FLP with flppara, and otherwise the default app. Example: a link with
     * flppara and only PKG_NM_FLP installed sets isFlpi and opens in that package.
     */
    private void affApOpenNew () {

        if (!"".equals(afflk)) {
            if (afflk.contains(getString(R.string.any_oth_lk))) {
                afflk = afflk.replace(getString(R.string.any_oth_lk),"");
                NeededFunctions.openWithdefaultApp(this,afflk);
            } else {
                if (NeededFunctions.isAppInstalled(this, NeededFunctions.PKG_NM_AMZ) && afflk.contains(getString(R.string.amzpara))) {
                    isAzni = true;
                    isFlpi = false;
                    NeededFunctions.openWithGivenAppApp(this,NeededFunctions.PKG_NM_AMZ, afflk);
                } else if (NeededFunctions.isAppInstalled(this, NeededFunctions.PKG_NM_FLP) && afflk.contains(getString(R.string.flppara))) {
                    isAzni = false;
                    isFlpi = true;
                    NeededFunctions.openWithGivenAppApp(this,NeededFunctions.PKG_NM_FLP, afflk);
                } else {
                    isAzni = false;
                    isFlpi = false;
                    NeededFunctions.openWithdefaultApp(this,afflk);
                }
            }
        }
    }

    /**
     * Started once per onCreate; results reach the UI thread through runOnUiThread rather than
     * onPostExecute.
     */
    private class AffiliateLinkLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The same base as onClick plus aff_lk_src; this URL is also the cache key in the
            // database.
            String affLinkSource = getString(R.string.header)+getString(R.string.baseaddressSublinkclevel01)+getString(R.string.baseaddressSublinkclevel02)+
                    getString(R.string.wordpb)+getString(R.string.wordpa)+getString(R.string.wordpc)+getString(R.string.aff_lk_src);
            String headHtml;
            String DplkAmz = "";
            String dpidAmz = "";
            // The selector follows installed packages in order: affamz, then affflp, then
            // afftfltlp. isAzni and isFlpi keep their earlier values when neither package is
            // installed.
            Boolean am_installed = isAppInstalled(MainActivity.this, NeededFunctions.PKG_NM_AMZ);
            if (am_installed) { headHtml = "div[class=affamz]";
                DplkAmz = getString(R.string.amzBaseDplk);
                dpidAmz = getString(R.string.amzidlk);
                isAzni = true; isFlpi = false;}
            else {

                Boolean flip_installed = isAppInstalled(MainActivity.this, NeededFunctions.PKG_NM_FLP);
                if (flip_installed) {
                    headHtml = "div[class=affflp]";
                    isAzni = false; isFlpi = true;}
                else {
                    headHtml = "div[class=afffdfltlp]";}
            }
            try {
                Document doc_2 = Jsoup.connect(affLinkSource).get();
                Elements links = doc_2.select(headHtml);
                // first() is null when no element matches; the resulting exception is caught below
                // and leaves quickLinkHtml as it was.
                quickLinkHtml = links.first().text();
                // For affamz, text containing AMZN_LKDFLT_KEY becomes AMZN_LK. Text without
                // amzpara is wrapped, so "X" becomes amzBaseDplk + "X" + amzidlk. Text that
                // already has amzpara is kept as it is.
                if (isAzni && headHtml.equals("div[class=affamz]"))
                {
                    if (quickLinkHtml.contains(NeededFunctions.AMZN_LKDFLT_KEY)) {
                        quickLinkHtml = NeededFunctions.AMZN_LK;
                    }
                    else if (!quickLinkHtml.contains(getString(R.string.amzpara))){
                        quickLinkHtml = DplkAmz + links.first().text() + dpidAmz; }
                }
                else if (isFlpi && headHtml.equals("div[class=affflp]")) {
                    quickLinkHtml = links.first().text();
                }
                else if (headHtml.equals("div[class=afffdfltlp]")) {
                    quickLinkHtml = links.first().text();
                }
                else {
                    quickLinkHtml = "";
                }
                afflk = quickLinkHtml;
                // Updates the row for this URL if one exists and inserts one otherwise, so the
                // offline fallback reads the latest value.
                if (NeededFunctions.searchData(affLinkSource,MainActivity.this))
                    NeededFunctions.updateData(affLinkSource, quickLinkHtml, MainActivity.this);
                else
                    NeededFunctions.addContact(affLinkSource, quickLinkHtml, "", MainActivity.this);
                Log.d("EXPP", "T1r" + quickLinkHtml);

            } catch (IOException e) {
                // offline: fall back to the link cached in the database
                quickLinkHtml = NeededFunctions.getHtmlfrmDatabaseaftersearchData(affLinkSource,MainActivity.this);
                Log.d("EXPP", e + "IOException");
            } catch (Exception e) {
                Log.d("EXPP", "" + e);
            }
            // Copies the final value on the UI thread, where onBackPressed and affApOpenNew read
            // afflk; this also covers the offline path, which only sets quickLinkHtml.
            runOnUiThread(new Runnable() {
                      public void run() {
                          afflk = quickLinkHtml;
                      }
                  }
            );
            Log.d("EXPP", "quick html = " + quickLinkHtml + " affk = 0" + afflk + "0");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
