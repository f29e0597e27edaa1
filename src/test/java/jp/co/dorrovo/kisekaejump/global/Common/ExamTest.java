/*
 * Plays an exam from the top screen's banner to the score pop-up against the local test server.
 * openExamPage boots and puts the server's exam list into UserData.examData. It then builds
 * TopActivity from the banner and exam answers, taps its first exam banner, builds the
 * WebViewActivity that tap starts and keeps its web view. Each test reads the exam page's HTML
 * from the server, sends answer links through the web view's client with answerExam, and checks
 * the pop-up's texts, its pictures and what its OK button does next. Server state such as stamps
 * and passed exams builds up within a test, so each test's steps depend on their order.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam.CmdExamArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampCount;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.TopActivity;
import stubserver.StubServer;

import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.find;
import static jp.co.dorrovo.kisekaejump.global.TestServer.lastWindow;
import static jp.co.dorrovo.kisekaejump.global.TestServer.page;
import static jp.co.dorrovo.kisekaejump.global.TestServer.texts;
import static jp.co.dorrovo.kisekaejump.global.TestServer.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The exam: the top screen's exam banner opens the exam page in WebViewActivity, the page's answer
 * link goes through CustomWebViewClient to the server's exam check (CmdExamCheck), and
 * ExamResultPopupView shows the band of the score.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    private WebViewActivity examPage;
    /**
     * The first child of webview_layout; every answer and return link is handed to this view's
     * client, and its shadow records each URL it loaded.
     */
    private WebView webView;

    /** The boot chain's exam and banner answers (BootActivity), the top screen they make, and a tap on its exam banner. */
    @Before
    public void openExamPage() throws Exception {
        TestServer.start();
        TestServer.boot();
        CmdExamArrivals exams = new CmdExamArrivals();
        exams.setList();
        // The first element of the exam reply carries the running exams under "list"; TopActivity
        // is told below whether that list is empty.
        UserData.getInstance().examData = ((JSONArray) answer(exams)).getJSONObject(0).getJSONArray("list");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopActivity.class);
        intent.putExtra("topBannerArray", answer(new CmdBannerList()).toString());
        intent.putExtra("isExamExist", UserData.getInstance().examData.length() > 0);
        TopActivity top = Robolectric.buildActivity(TopActivity.class, intent).setup().get();

        ((LinearLayout) top.findViewById(R.id.exam_banner_layout)).getChildAt(0).performClick();
        Intent opened = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // Building from the same intent keeps whatever extras the banner put on it.
        examPage = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        webView = (WebView) ((ViewGroup) examPage.findViewById(R.id.webview_layout)).getChildAt(0);
    }

    @Test
    public void fullMarksShowTheTopBandAndOkShowsTheStampCard() throws Exception {
        // The page's URL carries the exams passed so far (UserData.getExamQueryString): none yet.
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.matches("https://localhost:\\d+/webview/exam/\\?1=0"));
        String page = page(url);
        // Only Star Runner's quiz is on the page; Ocean Guard's is kept off it.
        assertTrue(page.contains("<h2>Star Runner quiz</h2>"));
        assertFalse(page.contains("Ocean Guard quiz"));

        // answerExam keeps answers right for the first five questions, which covers every question
        // of exam 1 here, so this brings the full-marks pop-up.
        ViewGroup popup = answerExam(page, "1", 5);
        assertEquals(Arrays.asList("全問正解おめでとう！", "スタンプを 1個 プレゼント♪", "OKをタップするとスタンプカードに", "スタンプが押されるよ♪"), texts(popup));
        // pictures walks the pop-up's views in tree order, so the list runs note, then score
        // picture, then band picture.
        assertEquals(Arrays.asList(R.drawable.note_s, R.drawable.exam_100, R.drawable.taihen), pictures(popup));

        // Tapping OK removes the pop-up's window and adds the stamp card as the newest window.
        find(popup, Button.class).performClick();
        assertFalse(windows().contains(popup));
        // The stamp card (StampCardView) opens and fills its pages from the server.
        ViewGroup card = (ViewGroup) lastWindow();
        // A false result, meaning no ViewPager within five seconds, fails the test.
        assertTrue(TestServer.idleUntil(() -> find(card, ViewPager.class) != null, 5000));
        // The server's stamp count and exam 1's success flag both read 1 now, so the full-marks
        // answer was recorded and not only shown.
        assertEquals(1, ((JSONArray) answer(new CmdStampCount())).getJSONObject(0).getInt("nums"));
        CmdExamArrivals exams = new CmdExamArrivals();
        exams.setList();
        assertEquals(1, ((JSONArray) answer(exams)).getJSONObject(0).getJSONArray("list").getJSONObject(0).getInt("success"));
        // The page's link back to the exam list reloads it with this exam passed.
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "g-kisekaejump://?return"));
        // The reload's query now reads 1=1, where it read 1=0 at the start.
        assertTrue(Shadows.shadowOf(webView).getLastLoadedUrl().endsWith("/webview/exam/?1=1"));
    }

    @Test
    public void eachScoreShowsItsBandAndOkReturnsToTheExamList() throws Exception {
        ShadowWebView shadow = Shadows.shadowOf(webView);
        String page = page(shadow.getLastLoadedUrl());
        // Pages load from here on, with the web view client told as a page starts and ends.
        shadow.performSuccessfulPageLoadClientCallbacks();
        // Each row holds the number of right answers to send, then the score picture and band
        // picture expected for it; none reaches full marks, so every pop-up carries the retry
        // texts and grants no stamp.
        int[][] bands = {{4, R.drawable.exam_80, R.drawable.oshii}, {3, R.drawable.exam_60, R.drawable.ganbari}, {1, R.drawable.exam_20, R.drawable.sugoku}};
        for (int[] band : bands) {
            ViewGroup popup = answerExam(page, "1", band[0]);
            assertEquals(Arrays.asList("解答を見直して、", "またチャレンジしてみよう！", "OKをタップすると", "問題の一覧画面に戻るよ★"), texts(popup));
            assertEquals(Arrays.asList(R.drawable.note_s, band[1], band[2]), pictures(popup));
            find(popup, Button.class).performClick();
            assertFalse(windows().contains(popup));
        }
        // OK went back to the exam list: the same page reloaded with the passed exams, its history dropped once it has loaded.
        assertTrue(shadow.getLastLoadedUrl().endsWith("/webview/exam/?1=0"));
        // Gives the posted page-finished callback 100 ms of looper time before the history check.
        TestServer.idle(100);
        assertTrue(shadow.wasClearHistoryCalled());
        // Three failed tries grant nothing: the server's stamp count is still 0.
        assertEquals(0, ((JSONArray) answer(new CmdStampCount())).getJSONObject(0).getInt("nums"));
    }

    @Test
    public void anExamThatIsNotRunningIsRefusedAndShowsNothing() {
        // Windows are counted first, so any pop-up the refused link added would show as a
        // difference.
        int before = windows().size();
        // Exam 2 has no button on the page, yet the link is still taken by the client, which the
        // true result confirms.
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "g-kisekaejump://?exam=2&answer=1,1,2"));
        // Half a second of idle time gives any server reply a chance to arrive before the windows
        // are counted again.
        TestServer.idle(500);
        assertEquals(before, windows().size());
    }

    /**
     * What the page's answer button does for exam: the exam's answers from the server's data with
     * only the first `right` of them kept, handed to the web view's client as the link the page opens.
     */
    private ViewGroup answerExam(String page, String exam, int right) throws Exception {
        // Captures the question count from the page's button; for a page holding answer('1',5),
        // group 1 is "5".
        Matcher button = Pattern.compile("answer\\('" + exam + "',(\\d+)\\)").matcher(page);
        assertTrue(button.find());
        // The link format checked in the page is the one built below, so the test sends what the
        // page's button would send.
        assertTrue(page.contains("location.href='g-kisekaejump://?exam='+id+'&answer='+a.join(',')"));
        JSONArray answers = null;
        JSONArray all = StubServer.data().getJSONArray("exams");
        // Scans the server's exam data for the matching examid; if none matches, answers stays
        // null and the loop below throws.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("examid").equals(exam)) answers = all.getJSONObject(i).getJSONArray("answers");
        List<String> chosen = new ArrayList<>();
        // Questions before index right get the right answer, the rest get answer % 3 + 1, which
        // differs from any positive answer: 1 gives 2, 2 gives 3, 3 gives 1. With five questions
        // and right 3, the list is three right answers, then two wrong.
        for (int q = 0; q < Integer.parseInt(button.group(1)); q++) chosen.add(q < right ? answers.getString(q) : String.valueOf(answers.getInt(q) % 3 + 1));
        int before = windows().size();
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "g-kisekaejump://?exam=" + exam + "&answer=" + String.join(",", chosen)));
        // The pop-up comes after the server's check reply, so this polls up to five seconds for a
        // new window; false fails the test.
        assertTrue(TestServer.idleUntil(() -> windows().size() > before, 5000));
        // The newest window is taken as the pop-up.
        return (ViewGroup) lastWindow();
    }

    /**
     * Collects the resource ids that the ImageViews' drawables were made from, each view before
     * its children and the children in index order, so the list follows the layout's order.
     */
    private static List<Integer> pictures(View view) {
        List<Integer> out = new ArrayList<>();
        if (view instanceof ImageView) out.add(Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(pictures(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
