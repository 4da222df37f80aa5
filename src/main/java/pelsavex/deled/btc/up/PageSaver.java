/*
 * Shows the activity_page_saver layout and nothing more; it holds no state or listeners.
 */
package pelsavex.deled.btc.up;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PageSaver extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_saver);
    }
}
