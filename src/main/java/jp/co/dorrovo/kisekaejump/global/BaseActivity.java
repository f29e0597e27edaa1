/*
 * Common base for the app's activities. It restarts from BootActivity when the system recreates
 * the activity from saved state, registers itself with AppDelegate as the current context on each
 * resume, and jumps to TopActivity when the remaining heap falls to 100 MB or less. When window
 * focus changes it measures the status bar or display cutout height and passes it to the
 * subclass-supplied menuView. setDeleteFlag is called on that menu whenever this activity starts
 * another activity or finishes.
 */
package jp.co.dorrovo.kisekaejump.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Window;

import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Menu.TopMenuView;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

public class BaseActivity extends Activity {

    private static final String BASE_TAG = "Kise_BaseActivity";

    /**
     * 100 MB in bytes; checkMemory treats remaining heap at or below this value as too low.
     */
    private static final long LOW_LIMIT_MEMORY = 100 * 1024 * 1024; // ※異常を検知するメモリ下限値[byte]

    private boolean isCheckMemory = true;
    private int statusBarHeight = 0;

    /**
     * Set by subclasses; every use here checks for null first.
     */
    protected TopMenuView menuView = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A non-null bundle means the system is recreating this activity, so the app restarts from
        // BootActivity instead of restoring the old state, and this activity closes.
        if(savedInstanceState != null) {
            // アプリ内部データ消失（データクリア時or一定時間による内部メモリ整理時に発生）
            LogUtil.d(BASE_TAG, "savedInstanceState == " + savedInstanceState.toString());
            // BootActivityを立ち上げる
            Intent intent = new Intent(getApplicationContext(), BootActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            if(menuView != null) {
                menuView.destroyMenuButton();
                menuView.destroyMenuLayout();
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed subclass becomes the context that AppDelegate.getCurrentActivityContext
        // returns.
        AppDelegate.getInstance().setCurrentActivityContext(this);

        // 毎Activity共通の処理
        if(isCheckMemory) checkMemory();
    }

    @Override
    public void startActivity(Intent intent) {

        super.startActivity(intent);
        // Runs after every launch, including those made from onCreate and checkMemory, so leaving
        // this screen always calls setDeleteFlag on the menu.
        if(menuView != null) menuView.setDeleteFlag();
    }

    @Override
    public void finish() {

        super.finish();
        if(menuView != null) menuView.setDeleteFlag();
    }

    // メモリチェック
    protected void checkMemory() {

        Runtime runtime = Runtime.getRuntime();
        // 利用可能なheapの最大サイズバイト数
        long maxMemory = runtime.maxMemory();
        // アプリが現在使用しているヒープの合計サイズバイト数
        long totalMemory = runtime.totalMemory();
        // フリーメモリ残量バイト数
        long freeMemory = runtime.freeMemory();

        // 現在使用しているヒープサイズ
        long curMemory = totalMemory - freeMemory;

        // 残りメモリ
        long availableMemory = maxMemory - curMemory;

        String simpleName = this.getClass().getSimpleName();
        LogUtil.v(BASE_TAG, simpleName + " 残メモリ[MB]:" + availableMemory/1024/1024 + "/" + maxMemory /1024 /1024);

        // Example: max 256 MB, total 200 MB, free 40 MB gives 160 MB in use and 96 MB left, which
        // is at or below the limit and sends the user to the top screen.
        if (availableMemory <= LOW_LIMIT_MEMORY) {
            // トップへ
            Intent intent = new Intent(getApplicationContext(), TopActivity.class);
            // Used together with SINGLE_TOP below, so an existing TopActivity in the task is
            // brought forward and the activities above it are cleared, instead of a new instance
            // being added to the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            if(menuView != null) {
                menuView.destroyMenuButton();
                menuView.destroyMenuLayout();
            }
            finish();
            overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
        }
    }

    /**
     * Lets a subclass turn off the memory check that onResume would otherwise run.
     */
    protected void setIsCheckMemory(boolean isCheckMemory) {
        this.isCheckMemory = isCheckMemory;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        int tmpStatusBarHeight = getStatusBarHeight(); // デフォルトステータスバー値
        // On API 28 and above, a display cutout's height replaces the visible-frame top.
        if(Build.VERSION.SDK_INT >= 28) {
            // ノッチ付きのとき
            DisplayCutout displayCutout = getWindow().getDecorView()
                    .getRootWindowInsets().getDisplayCutout();

            if(displayCutout != null) {
                List<Rect> rectList = displayCutout.getBoundingRects();
                if(rectList != null) {
                    if(rectList.size() > 0) {
                        for(int i=0; i<rectList.size(); i++) {
                            LogUtil.d(getLocalClassName(), "\ngetBoundingRects " + i + " height():" + rectList.get(i).height());
                        }
                        // With one cutout rect, its full height is used. With n rects, the height
                        // is the first rect's height minus height/n (integer division); e.g. 120
                        // px with 2 rects gives 60, and with 3 rects gives 80.
                        int rectHeight = displayCutout.getBoundingRects().get(0).height();
                        tmpStatusBarHeight = rectList.size() == 1 ? rectHeight
                                : rectHeight - (rectHeight / rectList.size());
                    }
                }
            }
        }
        if(menuView != null) {
            menuView.setStatusBarHeight(tmpStatusBarHeight);
            menuView.setMenuHeight(this);

            LogUtil.d(getLocalClassName(), "onWindowFocusChanged() StatusBarHeight= " + tmpStatusBarHeight);
        }
    }

    /**
     * The top of the visible display frame is the space above the app window, and it is used as
     * the default status bar height.
     */
    private int getStatusBarHeight() {
        Rect rect = new Rect();
        Window win = this.getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);

        return rect.top;
    }
}
