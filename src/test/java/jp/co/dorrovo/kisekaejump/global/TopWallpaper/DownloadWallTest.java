/*
 * Follows the campaign wallpaper from the top screen. The test taps the center row whose first
 * image URL contains odabg, closes and reopens its visit pop-up, and uses its button to start
 * DownloadWallActivity with the campaign name from CmdBannerExtra. That screen is then built
 * directly, once for a non-member and once for a member. Top screens come from TopActivityTest's
 * helpers and are closed by closeTop, and the member flag in the shared UserData is reset after
 * each test so the order of tests does not decide who is a member.
 */
package jp.co.dorrovo.kisekaejump.global.TopWallpaper;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerExtra;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TestServer;
import jp.co.dorrovo.kisekaejump.global.TopActivity;

import static jp.co.dorrovo.kisekaejump.global.TestServer.answer;
import static jp.co.dorrovo.kisekaejump.global.TestServer.click;
import static jp.co.dorrovo.kisekaejump.global.TestServer.findText;
import static jp.co.dorrovo.kisekaejump.global.TestServer.shown;
import static jp.co.dorrovo.kisekaejump.global.TestServer.window;
import static jp.co.dorrovo.kisekaejump.global.TopActivityTest.bootIntent;
import static jp.co.dorrovo.kisekaejump.global.TopActivityTest.closeTop;
import static jp.co.dorrovo.kisekaejump.global.TopActivityTest.startTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The campaign wallpaper: the middle banner's visit pop-up and the download screen it
 * opens, for a non-member and for a member.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadWallTest {
    /** The visit pop-up's button and the download screen's course button, as the app words them. */
    static final String GET = "特製壁紙をGET!";
    static final String TO_COURSE = "月額コース紹介へ！";

    @Before
    public void setUp() {
        TestServer.start();
    }

    /** UserData lives on between tests: the next one starts as a fresh install, not a member. */
    @After
    public void tearDown() {
        closeTop();
        UserData.getInstance().isMember = false;
    }

    /** The campaign's name, which the server gives with its end date. */
    static String campaign() throws Exception {
        // Takes the name from the first element of the extra banner reply; it is the value the
        // download screen receives in its name extra.
        return ((JSONArray) answer(new CmdBannerExtra())).getJSONObject(0).getString("name");
    }

    /** The visit pop-up over the activity, or null. */
    static View visitPopUp() {
        // The pop-up is found by its button text, so null also means that no shown window holds
        // that text.
        return window(GET);
    }

    @Test
    public void campaignBannerLeadsToTheWallpaperDownload() throws Exception {
        Intent boot = bootIntent();
        TopActivity top = startTop(boot);
        // The campaign's row among the middle banners.
        JSONArray rows = new JSONArray(boot.getStringExtra("centerBannerArray"));
        int row = 0;
        while (!rows.getJSONObject(row).getJSONArray("data").getJSONObject(0).getString("url").contains("odabg")) row++;
        // The center layout's children follow the rows' order, so the same index picks the
        // campaign's banner.
        View banner = ((ViewGroup) top.findViewById(R.id.center_banner_layout)).getChildAt(row);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A tap shows the visit pop-up over the top screen; its close button takes it away again.
        click(banner);
        View visit = visitPopUp();
        assertNotNull(visit);
        // The close button is found by position, as the first child of the pop-up's second child,
        // so a change to that layout breaks this line.
        click(((ViewGroup) ((ViewGroup) visit).getChildAt(1)).getChildAt(0)); // its close button
        assertNull(visitPopUp());
        // Its button opens the download screen for the campaign.
        click(banner);
        click(findText(visitPopUp(), GET));
        assertNull(visitPopUp());
        Intent intent = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(DownloadWallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(campaign(), intent.getStringExtra("name"));

        // A non-member sees the campaign's wallpaper and is led to the monthly course.
        DownloadWallActivity wall = Robolectric.buildActivity(DownloadWallActivity.class, intent).setup().get();
        ImageView image = wall.findViewById(R.id.wall_download_image);
        assertTrue(TestServer.idleUntil(() -> image.getDrawable() != null, 5000));
        assertEquals(View.GONE, wall.findViewById(R.id.wall_download_member_button).getVisibility());
        assertEquals(View.VISIBLE, wall.findViewById(R.id.wall_download_member_info_text).getVisibility());
        click(findText(wall.getWindow().getDecorView(), TO_COURSE));
        assertEquals(MonthlyIntroduceActivity.class.getName(), Shadows.shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberSavesTheWallpaperToThePhotoAlbum() throws Exception {
        // Only bootIntent's effects on UserData are needed here; the top screen is never started.
        bootIntent();
        // A member, as BootActivity's monthly check marks one.
        UserData.getInstance().setMonthlyCourseFlag(true);
        // No storage permission: from API 30 it is never granted, and the photo album needs none.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadWallActivity.class).putExtra("name", campaign());
        DownloadWallActivity wall = Robolectric.buildActivity(DownloadWallActivity.class, intent).setup().get();
        View download = wall.findViewById(R.id.wall_download_member_button);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.wall_download_member_info_text).getVisibility());

        click(download);
        ShadowContentResolver resolver = Shadows.shadowOf(wall.getContentResolver());
        // The save completes asynchronously. Exactly one insert into the external images URI shows
        // the file went to the photo album.
        assertTrue(TestServer.idleUntil(() -> resolver.getInsertStatements().size() == 1, 5000));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        // The saving pop-up turns to the screen's done message.
        assertNotNull(shown("壁紙保存が完了しました。\nギャラリーから設定してください。"));
    }
}
