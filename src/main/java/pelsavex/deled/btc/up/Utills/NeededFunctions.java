/*
 * Static helpers for an Android app: launching share, view and store intents, checking installed
 * packages and connectivity, and showing a rating dialog backed by a SharedPreferences flag. It
 * also keeps a small key-value store on top of UserDbHelper's user_info table, with the key in
 * user_name and the value in user_mob. searchData, getHtmlfrmDatabaseaftersearchData, addContact
 * and updateData act as lookup, read, insert and overwrite for usage counters and cached page
 * text. Each database helper builds a new UserDbHelper into the shared static fields.
 * quicklhtmlLinks does network I/O and reports progress through toastOnUiThread.
 */
package pelsavex.deled.btc.up.Utills;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import pelsavex.deled.btc.up.R;
import pelsavex.deled.btc.up.SqlOperations.UserDbHelper;

import androidx.core.content.FileProvider;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NeededFunctions {
    public static final int NUMBER_FEEDBACK=30;
    public static final int RSD_USASGE_THRESHO_MAX=20;
    public static final int RSD_USASGE_THRESHO_MIN=7;
    /**
     * Database key under which numberofUsase keeps the launch count.
     */
    public static final String NUMBER_USAGE_STRING="numberofUsasesString";
    public static final String NUMBER_FEEDBACK_STRING="numberofFeedbackString";
    public static final int USASES_THRESHO_MAIN=10;
    public static  final String RSD_USASGE_STRING_ID="RSD_USASGE_STRING_ID";
    public static  final String FUl_PAGE_SHOW_ID="IS_FEEDBACK_GIVEN_STRING_ID";
    public static final String AFF_LK_SOURCE = "/affilate-link-source/";
    public static final String AMZN_LKDFLT_KEY = "default11";
    public static final String AMZN_LK = "https://www.amazon.in/ref=as_li_ss_tl?ie=UTF8&linkCode=ll2&tag=YOUR_AFFILIATE_TAG&linkId=YOUR_LINK_ID&language=en_IN";
    public static final String FLP_LK = "https://www.flipkart.com/?affid=YOUR_AFFILIATE_ID";

    public static  final String PKG_NM_AMZ = "in.amazon.mShop.android.shopping";
    public static final String PKG_NM_FLP = "com.flipkart.android";
    /**
     * Cached copy of the preference last read by isFeedbackAlreadyGiven;
     * setisFeedbackAlreadyGivenBool writes the preference but does not refresh this field.
     */
    public static boolean isFeedbackAlreadyGivenBool;

    public static String getNumber(Context context)
    {
        return "";
    }
    public static String getEmail(Context context)
    {
        return "";
    }
    /**
     * Shared by all the database helpers below and replaced on each call, so the values here
     * belong to whichever call ran last.
     */
    static  SQLiteDatabase sqLiteDatabase;
    static Cursor cursor;
    static UserDbHelper userDbHelper;


    /**
     * Walks every installed application's ApplicationInfo and stops at the first exact
     * package-name match, returning false if none matches; isAppInstalled below answers the same
     * question with a single lookup.
     */
    public static boolean isAppIntalled(Context ctx,String packageName)
    {
        List<ApplicationInfo> packages;
        PackageManager pm;

        boolean packageStatus = false;

        pm = ctx.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages)
        {
            if(packageInfo.packageName.equals(packageName))
            {
                packageStatus=true;
                break;
            }
        }

        return packageStatus;
    }
    /**
     * Shares pictureFile through a content URI, with picturepath as the accompanying text. The
     * authority is the package name plus .fileprovider, which must match a FileProvider declared
     * by the app, and getUriForFile throws IllegalArgumentException for a file outside that
     * provider's configured paths. The read-grant flag lets the chosen app open the URI, and the
     * new-task flag lets a non-Activity context start the chooser.
     */
    public static  void shareViaAnyApp(File pictureFile, Context context, String picturepath)
    {
        Uri uri;
        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pictureFile);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND) ;
        intent.putExtra(Intent.EXTRA_TEXT, picturepath);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Open With");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
    /**
     * Opens URL in whatever app handles ACTION_VIEW; no new-task flag is added, so context should
     * be an Activity.
     */
    public  static void webinChrome(String URL, Context context)
    {
        Intent intent=new Intent(Intent.ACTION_VIEW ,Uri.parse(URL));
        context.startActivity(intent);
    }
    /**
     * Shows a chooser for sharing the given string as plain text, with the new-task flag so any
     * context can start it.
     */
    public static void sharefunction(String title_webpage, Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title_webpage);
        Intent intent = Intent.createChooser(sendIntent,"Share With.....");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * setPackage restricts the intent to packageName, so startActivity throws
     * ActivityNotFoundException when that app is absent or cannot view the link; isAppInstalled
     * can be checked first.
     */
    public static void openWithGivenAppApp(Context context, String packageName, String link)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        i.setPackage(packageName);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    /**
     * Unlike openWithGivenAppApp, this always shows a chooser instead of binding to one package.
     */
    public static void openWithdefaultApp(Context context,String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        Intent chooser = Intent.createChooser(intent, "Open With");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
    public static String getPackageName(Context context)
    {
        return context.getPackageName();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Inserts one row with name as the key, html in the user_mob column and email in user_email,
     * then closes the helper.
     */
    public static void addContact(String name, String html, String email, Context context)
    {
       userDbHelper=new UserDbHelper(context);
       sqLiteDatabase=userDbHelper.getWritableDatabase();
       userDbHelper.addInformations(name,html,email, sqLiteDatabase);
       userDbHelper.close();
    }
    /**
     * True when at least one row's user_name matches elementName under LIKE.
     */
    public static boolean searchData(String elementName,Context context)
    {
        userDbHelper=new UserDbHelper(context);
        sqLiteDatabase=userDbHelper.getReadableDatabase();
        cursor=userDbHelper.getContact(elementName,sqLiteDatabase);
        boolean value;
        if (cursor.moveToFirst()) {
            value=true;
        }
        else
            value=false;
        return  value;
    }
    /**
     * Returns column 0 of getContact's projection, which is user_mob, from the first matching row;
     * addContact and updateData store values there. With no match it returns a fixed HTML error
     * message instead.
     */
    public static String getHtmlfrmDatabaseaftersearchData(String elementName,Context context)
    {
        userDbHelper=new UserDbHelper(context);
        sqLiteDatabase=userDbHelper.getReadableDatabase();
        cursor=userDbHelper.getContact(elementName,sqLiteDatabase);
        String value="";
        if (cursor.moveToFirst()) {
            value=cursor.getString(0);
        }
        else
            value="<h1>Internet Connection Error Please Check Internet and Refresh IOException/n" +
                    " कृपया अपना इन्टरनेट चालू कीजिये</h1>";
        return  value;
    }
    /**
     * Removes every row whose user_name matches elementName.
     */
    public void Delete(String elementName, Context context)
    {
        userDbHelper=new UserDbHelper(context);
        sqLiteDatabase=userDbHelper.getReadableDatabase();
        userDbHelper.deleteInformation(elementName,sqLiteDatabase);
    }
    /**
     * Rewrites every row matching name: the name is kept, html goes into user_mob and user_email
     * is blanked.
     */
    public static void updateData(String name, String html, Context context)
    {
        userDbHelper=new UserDbHelper(context);
        sqLiteDatabase=userDbHelper.getReadableDatabase();
        userDbHelper.updateInformation(name,name,html,"",sqLiteDatabase);
    }
    /**
     * Counts app launches under the NUMBER_USAGE_STRING key.
     */
    public static int numberofUsase(Context context)
    {
        return numberofOccurancewithID(context,NUMBER_USAGE_STRING);
    }
    /**
     * Increments the counter stored under strID and returns the new value; a missing key starts at
     * 1 and is inserted. For example, a stored 5 gives 6, while a stored 1000 gives 1001, which is
     * over 1000 and becomes 301 before being written back. A stored value that is not an integer
     * makes parseInt throw NumberFormatException.
     */
    public static int numberofOccurancewithID(Context context , String strID)
    {
        int newuser_count=Integer.MIN_VALUE;
        boolean isSearchedContact=searchData(strID,context);
        if (isSearchedContact)
        {
            newuser_count=(Integer.parseInt(getHtmlfrmDatabaseaftersearchData(strID,context)))+1;
            if (newuser_count>1000)// keeps the stored counter from growing too high
                newuser_count=newuser_count-700;
            updateData(strID,newuser_count+"",context);

        }
        else
        {
            newuser_count=1;
            addContact(strID,(newuser_count+""),"",context);

        }
        return newuser_count;
    }
    /**
     * Shows the cancelable rating dialog. The positive button records the feedback flag and
     * finishes mainActivity, while the negative and neutral buttons both open the store page built
     * from basicPlayUrl plus this app's package name. Cancelling by back press or an outside touch
     * finishes mainActivity only when IsNeedtoFinshOnCancel is true.
     */
    public static void feedbackAlertBox(final Context context, final Activity mainActivity, final boolean IsNeedtoFinshOnCancel)
    {
        new MaterialAlertDialogBuilder(context)
                .setCancelable(true)
                .setTitle(context.getString(R.string.feedbackAlertDialogTitle))
                .setMessage(context.getString(R.string.feedbackAlertDialogMsg))
                .setPositiveButton(context.getString(R.string.feedbackgivenAlertDialogPositive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NeededFunctions.setisFeedbackAlreadyGivenBool(true,context);
                        mainActivity.finish();
                    }
                })
                .setNegativeButton(context.getString(R.string.feedbackdijiyeAlertDialogNeg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NeededFunctions.openWithdefaultApp(context,context.getString(R.string.basicPlayUrl)+NeededFunctions.getPackageName(context));
                    }
                })
                .setNeutralButton(context.getString(R.string.rateitnowlertDialogNeutral), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        NeededFunctions.openWithdefaultApp(context,context.getString(R.string.basicPlayUrl)+NeededFunctions.getPackageName(context));
                    }
                })
                .setIcon(R.drawable.star)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (IsNeedtoFinshOnCancel)
                            mainActivity.finish();
                    }
                })
                .show();
    }
    public static void setisFeedbackAlreadyGivenBool(boolean isfeedbackAlreadyGivenBool,Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("key_name1", isfeedbackAlreadyGivenBool); // value to store
        // commit writes synchronously, so isFeedbackAlreadyGiven sees the new value as soon as
        // this returns.
        editor.commit();
    }
    public static boolean isFeedbackAlreadyGiven(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        isFeedbackAlreadyGivenBool=pref.getBoolean("key_name1",false);
        return isFeedbackAlreadyGivenBool;
    }
    /**
     * Fetches the page at amznlkinString, takes the text of the first div whose class attribute is
     * exactly affflp, and caches it in the database with the URL as the key. On IOException it
     * falls back to the cached text, or to the HTML error message if nothing is stored. Any other
     * exception, including a missing div, returns 1 unless the text had already been read.
     */
    public static String quicklhtmlLinks(Context context , String amznlkinString)
    {
        if (!isAppInstalled(context,NeededFunctions.PKG_NM_AMZ))
            isAppInstalled(context,NeededFunctions.PKG_NM_FLP);
        String quicklhtml="1";
        try
        {
            toastOnUiThread(context,"try");
            // A blocking network call, which is why this method has to run off the main thread.
            Document doc = Jsoup.connect(amznlkinString).get();
            Element div=doc.select("div[class=affflp]").first();
            quicklhtml=div.text();
            toastOnUiThread(context,quicklhtml+5);
            // A URL that is already cached is updated rather than inserted again.
            boolean isSearchedContact=searchData(amznlkinString,context);
            if (isSearchedContact)
                updateData(amznlkinString, quicklhtml, context);
            else
                addContact(amznlkinString,quicklhtml,"",context);
        }
        catch (IOException e)
        {
            toastOnUiThread(context,"IOException");
            quicklhtml=getHtmlfrmDatabaseaftersearchData(amznlkinString,context);
        }
        catch(Exception e)
        {
            toastOnUiThread(context,"Exception = "+e);
            Log.d("EXPP",""+e);
        }
        return quicklhtml;
    }
    // the links are fetched off the UI thread, and a toast is shown on it
    private static void toastOnUiThread(final Context context, final String text)
    {
        // Posting to the main looper's handler lets callers on any thread show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public static boolean isAppInstalled(Context context, String pkg)
    {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try
        {
            // getPackageInfo throws NameNotFoundException for an unknown package, and that
            // exception is turned into false.
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }

        return app_installed;
    }
}
