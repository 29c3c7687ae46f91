/*
 * Shows an about screen with a custom title bar, a back button that finishes the activity, and a
 * WebView. The WebView renders a bundled HTML page with the app's version name put into it.
 * onCreate reads the page from a raw resource, decodes it as UTF-8 and loads it in one pass, then
 * logs an event through the application object.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt can
        // apply the title layout only after the content is set, so these steps keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.about, null);
        setContentView(view);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_header_title);
        final TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(getResources().getString(R.string.about));
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });

        // Stays empty if the package lookup fails, so the page then shows no version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        final WebView webView = (WebView) view.findViewById(R.id.message);

        InputStream inputStream = getResources().openRawResource(R.raw.about);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int i;
        // Copies the resource one byte at a time; on an IOException the bytes read so far are
        // still decoded below.
        try {
            i = inputStream.read();
            while (i != -1) {
                stream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
        }

        String htmlBody = "";
        try {
            // The raw page marks where the version name goes.
            htmlBody = stream.toString("utf-8").replace("{version}", version);
        } catch (UnsupportedEncodingException e) {
        }

        webView.loadDataWithBaseURL("file:///", htmlBody, "text/html", "utf-8", "");

        ((GlobalApp) getApplicationContext()).trackEvent("About", "", "");
    }

    protected void onPause() {
        super.onPause();
        ((GlobalApp) getApplicationContext()).cameFromBackground = false;
    }

}
