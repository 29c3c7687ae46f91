/*
 * Tests the survey flow. The tabs screen checks for an active survey and starts SurveyActivity
 * with its URL. The tests build that activity from the captured intent, then submit, postpone or
 * skip the survey and read the state stored in the surveys database. assertNoSurveyOnNextTabs
 * builds a new tabs screen and waits, via reflection on its checkedForSurvey flag, until the check
 * has run. It then drains every started intent and fails if any was for SurveyActivity.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SurveyTest extends AppTestBase {
    private static final String SURVEY = "https://www.newsportal.example/surveys/reader-survey";

    private static SurveyActivity openSurvey() {
        // Builds the survey from the intent the tabs screen started.
        return Robolectric.buildActivity(SurveyActivity.class, nextStarted(SurveyActivity.class)).setup().get();
    }

    private static String url(SurveyActivity survey) {
        return survey.getIntent().getStringExtra("url");
    }

    /** Opens another tabs screen, waits for its survey check and asserts that it opened no survey. */
    private static void assertNoSurveyOnNextTabs() throws Exception {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        java.lang.reflect.Field checked = TabsActivity.class.getDeclaredField("checkedForSurvey");
        checked.setAccessible(true);
        idleUntil(() -> {
            try {
                return checked.getBoolean(tabs);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        // Drains every started intent; an empty queue ends the loop.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            assertNotEquals(SurveyActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void theTabsOpenTheActiveSurveyAndASubmittedOneIsNotShownAgain() throws Exception {
        launch();
        SurveyActivity survey = openSurvey();
        // The url extra is compared trimmed here, but untrimmed below, because the WebView loads
        // the untrimmed value.
        assertEquals(SURVEY, url(survey).trim());
        WebView web = survey.findViewById(R.id.surveyActivity_webView);
        assertEquals(url(survey), shadowOf(web).getLastLoadedUrl());

        // Finishing the survey page itself stores nothing.
        shadowOf(web).getWebViewClient().onPageFinished(web, SURVEY);
        assertNull(GlobalApp.getSurveysDB().getSurvey(url(survey)));
        // A page ending in /formResponse marks the survey submitted, shows a toast and finishes
        // the activity.
        shadowOf(web).getWebViewClient().onPageFinished(web, SURVEY + "/formResponse");
        assertEquals(Survey.State.SUBMITTED, GlobalApp.getSurveysDB().getSurvey(url(survey)).state);
        assertEquals(survey.getString(R.string.survey_successful_submit), ShadowToast.getTextOfLatestToast());
        assertTrue(survey.isFinishing());

        assertNoSurveyOnNextTabs();
    }

    @Test
    public void laterOpensItAgainOnTheNextTabsAndSkipEndsIt() throws Exception {
        launch();
        SurveyActivity survey = openSurvey();
        survey.findViewById(R.id.surveyActivity_laterBtn).performClick();
        assertEquals(Survey.State.REMIND_ME_LATER, GlobalApp.getSurveysDB().getSurvey(url(survey)).state);
        assertTrue(survey.isFinishing());

        // A new tabs screen reopens a survey that was left for later.
        Robolectric.buildActivity(TabsActivity.class).setup();
        survey = openSurvey();
        survey.findViewById(R.id.surveyActivity_skipBtn).performClick();
        assertEquals(Survey.State.SKIPPED, GlobalApp.getSurveysDB().getSurvey(url(survey)).state);
        assertTrue(survey.isFinishing());

        assertNoSurveyOnNextTabs();
    }
}
