/*
 * Shows a web page from the LOAD_URL extra under the title from the TITLE extra, with a progress
 * bar that hides at 100 and a warning message when no network is connected.
 */
package welrerio.meshblelight;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import smb.controls.SMBActivityBase;

public class ActivityHelp extends SMBActivityBase {

    private String title, url;
    private ProgressBar progressBar;

    /**
     * Whether any network is connected or connecting
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection, and a network that is still connecting
        // counts as available.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            return networkInfo.isConnectedOrConnecting();
        }
    }

    private void initViews() {
        progressBar = findViewById(R.id.a_help_progressBar);
        WebView webView = findViewById(R.id.a_help_webView);
        View backView = findViewById(R.id.a_help_back);
        TextView textView = findViewById(R.id.a_help_textView);

        // Without a TITLE extra the layout's own text stays.
        if (title != null) {
            textView.setText(title);
        }
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // JavaScript is enabled before the load begins. The chrome client set afterwards drives
        // the progress bar, which is shown right after.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        progressBar.setVisibility(View.VISIBLE);

        // Warn when there is no network
        if (!isNetworkAvailable(this)) {
            // The warning appears after the load has started and does not stop it.
            showMessage("", getString(R.string.share_network_error));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Both extras are read before initViews, which uses them for the title and the page to
        // load.
        title = getIntent().getStringExtra("TITLE");
        String urlString = getIntent().getStringExtra("LOAD_URL");

        if (urlString != null) {
            url = urlString;
        }

        initViews();
    }
}
