/*
 * Drives the stamp card end to end against the stub server. setUp starts the server and replays
 * the boot. Helpers earn stamps in two ways: as this install through the app's own commands, or as
 * other phones through raw HTTP posts that carry their own install id. Each test opens a store
 * detail, taps the header's right button, and then watches the window list for the card and the
 * pop-ups that follow it. playUntil moves the main looper's clock forward so the stamp animations
 * can finish, and cardOpen counts any window holding a ViewPager as the open card.
 */
package jp.co.dorrovo.kisekaejump.global.Stamp;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Login.RegisterActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam.CmdExamCheck;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampCount;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdRegist;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import stubserver.StubServer;

import static jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailTest.afterBoot;
import static jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailTest.open;
import static jp.co.dorrovo.kisekaejump.global.TestServer.all;
import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.click;
import static jp.co.dorrovo.kisekaejump.global.TestServer.shown;
import static jp.co.dorrovo.kisekaejump.global.TestServer.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Stamp card, opened from a screen's header: the stamps and tickets this install
 * has on the server, the pop-up for new stamps or a new ticket, and the login prompt after it when
 * logged out. Stamps come from a passed exam (one per install).
 */
@RunWith(RobolectricTestRunner.class)
public class StampCardTest {

    @Before
    public void setUp() throws Exception {
        // The server must run first, because afterBoot's requests go to the address that start
        // puts in the system property.
        TestServer.start();
        afterBoot();
    }

    /** The running exam of the server's data answered right, as the exam page sends it: one stamp. */
    static String rightAnswers() throws Exception {
        // Takes the first exam in the stub server's own data, so the answers stay right whatever
        // the data holds.
        JSONArray answers = StubServer.data().getJSONArray("exams").getJSONObject(0).getJSONArray("answers");
        StringBuilder s = new StringBuilder();
        // Adds a comma before every answer except the first, so the answers 2, 0, 1 become
        // "2,0,1".
        for (int i = 0; i < answers.length(); i++) s.append(i > 0 ? "," : "").append(answers.getString(i));
        return s.toString();
    }

    static void passExam() throws Exception {
        CmdExamCheck exam = new CmdExamCheck();
        // Exam id "1" goes with the first exam's answers, in the same way that otherPhonesPass's
        // raw posts pair them.
        exam.setExamId("1");
        exam.setAnswer(rightAnswers());
        // answer blocks until the server has replied, so the stamp already exists before any
        // screen is opened.
        answer(exam);
    }

    /** A request of another phone (another install id) to the server. */
    static String post(String uuid, String path, String body) throws IOException {
        // Skips NetworkManager so that the X_KISE_UUID header can carry another install's id
        // instead of this install's.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("kisekaejump.server") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X_KISE_UUID", uuid);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the stream waits for the whole reply. HttpURLConnection throws IOException here
        // when the server answers with an error status.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * This install registers an account after passing the exam, and four other phones that passed
     * it log in to the same account, which then holds five new stamps: one ticket. The app keeps
     * the address as its login does.
     */
    public static String fiveStampsOnThisInstall() throws Exception {
        // A random eight-character prefix gives every call a fresh account, so repeated calls
        // never collide at registration.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // This install passes before it registers, so its own stamp counts as the first of the
        // five.
        passExam();
        CmdRegist regist = new CmdRegist();
        regist.setParam(email, "abcd1234", "abcd1234");
        answer(regist);
        // One stamp from this install plus one from each of four phones makes five new stamps,
        // which the card turns into one ticket.
        otherPhonesPass(email, 4);
        // Stores the address under "email" the same way the login does, which is why the ticket
        // test expects no login prompt.
        FileLoader.getInstance().save(email, "email");
        return email;
    }

    /** Phones that passed the exam log in to the account, each adding one new stamp to it. */
    static void otherPhonesPass(String email, int phones) throws Exception {
        for (int i = 0; i < phones; i++) {
            // A fresh id for each phone, because a stamp is given once per install and a reused id
            // would add nothing.
            String phone = UUID.randomUUID().toString();
            // Each phone passes first and logs in second, which is how its stamp lands on the
            // account.
            post(phone, "examination/Examination/check", "examid=1&answer=" + rightAnswers());
            post(phone, "user/user/login", "email=" + email + "&password=abcd1234");
        }
    }

    /** Runs the main looper on, time passing, so the stamps' animations play; true once the condition holds. */
    static boolean playUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Works in 100 ms steps, so a limit of 3000 allows at most 30 steps. idleFor moves the
        // looper's clock forward, so delayed animation frames become due and run.
        for (long t = 0; t < millis; t += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            // The short real sleep gives the network threads time to deliver answers between
            // steps.
            Thread.sleep(5);
        }
        // Checks once more after the last step, so a pop-up that appears right at the limit still
        // counts.
        return condition.getAsBoolean();
    }

    static boolean cardOpen(StoreDetailActivity screen) {
        // Checks every window on screen, including pop-ups, not only the activity's own window.
        for (View window : windows()) {
            if (!all(window, ViewPager.class).isEmpty()) return true;
        }
        return false;
    }

    @Test
    public void aNewStampShowsOnTheCardAndALoggedOutUserIsAskedToLogIn() throws Exception {
        // The stamp is earned before the screen opens, so the card loads it as new.
        passExam();
        StoreDetailActivity screen = open("productId", "ws03");
        String earned = screen.getString(R.string.pop_purchased_earned_stamps_title);

        click(screen.findViewById(R.id.header_bar_right_button));
        // Waits until the card shows the text "25" as the sign that it is drawn; the two-card test
        // waits for "50" instead.
        assertTrue(TestServer.idleUntil(() -> shown("25") != null, 5000));
        // Uses playUntil rather than idleUntil, because the pop-up only comes after an animation
        // that needs looper time to pass.
        assertTrue("the stamp-get pop-up after the stamp's animation", playUntil(() -> shown(earned) != null, 3000));
        // A single stamp brings the stamps pop-up only, not the ticket pop-up.
        assertNull(shown(screen.getString(R.string.pop_purchased_earned_tickets_title)));

        shown(screen.getString(R.string.word_ok)).performClick();
        assertNull(shown(earned));
        // OK closes the stamps pop-up, and for a logged-out user the login prompt follows it.
        assertNotNull("logged out: the login prompt", shown(screen.getString(R.string.pop_carryover_title)));
        shown(screen.getString(R.string.pop_carryover_button_set_up)).performClick();
        // Gives the tap time to start the next activity and close the card.
        TestServer.idle(100);
        assertEquals(RegisterActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse("the card closed", cardOpen(screen));

        // Seen once, the stamp is no longer new: the card opens again without a pop-up.
        CmdStampCount count = new CmdStampCount();
        // With the new flag set, the count reports 1 stamp and 0 new ones, so showing the card
        // marked the stamp as seen on the server.
        count.setNewFlag();
        JSONObject counts = ((JSONArray) answer(count)).getJSONObject(0);
        assertEquals(1, counts.getInt("nums"));
        assertEquals(0, counts.getInt("new_nums"));
        click(screen.findViewById(R.id.header_bar_right_button));
        assertTrue(TestServer.idleUntil(() -> shown("25") != null, 5000));
        // The condition never holds, so this always plays the full 2 s, which gives any pop-up its
        // full animation time before the assertion that none appeared.
        playUntil(() -> false, 2000);
        assertNull(shown(earned));
    }

    @Test
    public void theFifthStampGivesATicketAndALoggedInUserIsNotAsked() throws Exception {
        // Sets up five new stamps and the saved address, so the user counts as logged in.
        fiveStampsOnThisInstall();
        StoreDetailActivity screen = open("productId", "ws03");
        String ticket = screen.getString(R.string.pop_purchased_earned_tickets_title);

        click(screen.findViewById(R.id.header_bar_right_button));
        assertTrue(TestServer.idleUntil(() -> shown("25") != null, 5000));
        // Allows 7 s instead of 3 s because all five stamps animate one after another before the
        // ticket pop-up.
        assertTrue("the ticket pop-up after the five stamps' animations", playUntil(() -> shown(ticket) != null, 7000));
        assertNull(shown(screen.getString(R.string.pop_purchased_earned_stamps_title)));

        shown(screen.getString(R.string.word_ok)).performClick();
        assertNull(shown(ticket));
        assertNull("logged in: no login prompt", shown(screen.getString(R.string.pop_carryover_title)));
        // With no login prompt to follow, closing the pop-up leaves the card's window on screen.
        assertTrue("the card stays open", cardOpen(screen));
    }

    /** 26 stamps, the last two new: the second card holds one of them, and the ticket pop-up follows its animation. */
    @Test
    public void newStampsOverTwoCardsStillEndInAPopUp() throws Exception {
        // Starts with the 5 stamps and 19 more, 24 in all.
        String email = fiveStampsOnThisInstall();
        otherPhonesPass(email, 19);
        CmdStampList seen = new CmdStampList();
        seen.setUpFlag();
        // The list request with its up flag set marks those 24 stamps as seen, so only the stamps
        // added later count as new.
        answer(seen);
        // Two more phones bring the total to 26, two of them new: stamp 25 ends the first card and
        // stamp 26 opens the second.
        otherPhonesPass(email, 2);
        StoreDetailActivity screen = open("productId", "ws03");

        click(screen.findViewById(R.id.header_bar_right_button));
        // "50" shows once the card reaches its second page.
        assertTrue(TestServer.idleUntil(() -> shown("50") != null, 5000));
        assertTrue("the ticket pop-up after the new stamp's animation",
                playUntil(() -> shown(screen.getString(R.string.pop_purchased_earned_tickets_title)) != null, 3000));
    }
}
