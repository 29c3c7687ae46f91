/*
 * Shows a survey page in a WebView and records how the user left it. The URL comes from the "url"
 * intent extra; without it, nothing loads and no state is saved. When a loaded page's URL contains
 * /formResponse, the survey is marked SUBMITTED and the screen closes. The skip and later buttons
 * store SKIPPED or REMIND_ME_LATER and close the screen. updateSurveyState inserts a row for the
 * URL the first time and updates that row afterwards.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

public class SurveyActivity extends Activity {

    public static final String bundleUrl = "url";
    public static final String surveySubmittedPath = "/formResponse";

    private String surveyUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        surveyUrl = getIntent().getStringExtra(bundleUrl);
        loadSurvey();
    }

    private void initUI() {
        setContentView(R.layout.activity_survey);
        setUIEventListeners();
    }

    private void loadSurvey() {
        if (surveyUrl == null)
            return;
        WebView webView = (WebView) findViewById(R.id.surveyActivity_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // One dialog serves every page: it is shown on each page start and dismissed on each page
        // finish.
        final ProgressDialog progressBar = ProgressDialog.show(this, null, getString(R.string.refresh_progress_msg));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this same view and returning true keeps followed links inside
                // the WebView rather than passing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page whose URL contains the submitted path counts as a completed
                // survey, and the activity finishes before the dialog is dismissed below.
                if (url.contains(surveySubmittedPath)) {
                    updateSurveyState(Survey.State.SUBMITTED);
                    Toast.makeText(SurveyActivity.this, getResources().getString(R.string.survey_successful_submit), Toast.LENGTH_LONG).show();
                    SurveyActivity.this.finish();
                }
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }
        });
        webView.loadUrl(surveyUrl);
    }

    private void setSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        getWindow().setLayout((int) (width * .95), (int) (height * .85));

    }

    private void setUIEventListeners() {
        ((Button) findViewById(R.id.surveyActivity_skipBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSurveyState(Survey.State.SKIPPED);
                SurveyActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.surveyActivity_laterBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSurveyState(Survey.State.REMIND_ME_LATER);
                SurveyActivity.this.finish();
            }
        });
    }

    private void updateSurveyState(Survey.State state) {
        if (surveyUrl == null)
            return;
        SurveysDB surveysDB = GlobalApp.getSurveysDB();
        Survey survey = surveysDB.getSurvey(surveyUrl);
        // The first response for a URL inserts a row; later responses overwrite its state, so each
        // URL keeps only its latest state.
        if (survey == null) {
            surveysDB.insertSurvey(new Survey(surveyUrl, state));
        } else {
            survey.state = state;
            surveysDB.updateSurvey(survey);
        }
    }
}
