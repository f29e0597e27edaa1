package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage.CmdSetItem;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdTicketExchange;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp.CmdStampCount;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.Payment.PurchaseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ChoosePaymentPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ItemFilledSelectPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ItemSelectCompletePopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.ItemSelectPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.TicketExchangePopView;
import jp.co.dorrovo.kisekaejump.global.Util.IndicatorView;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one store listing and its optional icon set. The purchased and selected flags
 * and the selection count are kept here, and every purchase or selection path ends in
 * checkPublish() to refresh the screen.
 */
public class StoreDetailActivity extends BaseActivity {

    // 購入対象の出品情報
    private JSONObject buyItemData;

    // アイコンセットを購入しようとしているか
    private boolean isBuyIconPackMode;

    // ページコンテンツのデータ
    private PageContentsInfo contentsInfo;

    // page_list設定済みか
    private boolean isSelect;

    // アイコンセットのpage_list設定済みか
    private boolean isIconSelect;

    // 選択できるページコンテンツの数
    private int selectItemMax = 0;

    // 選択しているページコンテンツの数
    private int selectItemNum = 0;

    // インジケータ
    private IndicatorView indicatorView;

    // スタンプカードView
    private StampCardView stampCardView;

    // 画面サイズ倍率
    private float screenRate;

    // スタンプチケット数
    private int ticketNum = 0;

    // チケット・購入選択ポップアップ
    private ChoosePaymentPopView choosePaymentPopView;

    // アイコンセットの情報
    private JSONObject iconData;

    // アイコンセットが無償か
    private boolean isIconFree;

    // アイコンセットの購入状況
    private boolean isIconPurchased;

    // 購入状況
    private boolean isPurchased;

    /**
     * Buys the icon set tied to this listing. The billing-stop check runs first, and buyItemData
     * and the mode flag are switched only if it passes. On a network error or a stop, nothing
     * happens and nothing is shown.
     */
    private void buyIconPack() {
        // 支払い停止状況を判断
        CmdBannerList cmd = new CmdBannerList();
        cmd.setNewFlag();
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if (!error) {
                    try {
                        // The banner list response is an array whose element 1 carries
                        // server_time. Only that element is read here.
                        JSONObject serverTime = ((JSONArray) result).getJSONObject(1);
                        String date = serverTime.getString("server_time");
                        UserData userData = UserData.getInstance();
                        if (!userData.checkStopBilling(date)) {
                            // From here on, buyItemData is the icon set, and the shared ticket and
                            // purchase steps act on it instead of the listing.
                            buyItemData = iconData;
                            isBuyIconPackMode = true;
                            if (isIconFree) {
                                getFreeItem();
                            } else {
                                ticketCheck();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Decides between a direct purchase and offering stamp tickets. If stamp_dl_flg is missing or
     * unreadable, the exception falls through to the stamp count check.
     */
    private void ticketCheck() {
        // スタンプチケットが使えない場合は購入処理をそのまま進める
        try {
            // A flag of 0 means tickets cannot pay for this item, so the stamp count request is
            // skipped.
            if (buyItemData.getInt("stamp_dl_flg") == 0) {
                purchase();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // インジケータviewの追加
        if (indicatorView == null) {
            // The indicator is created lazily and reused. Any path that sets it to null forces a
            // fresh one here.
            indicatorView = new IndicatorView(this, (int)(50 * screenRate), (int)(50 * screenRate));
        }
        indicatorView.setViewToWindowManager();
        CmdStampCount cmd = new CmdStampCount();
        cmd.setNewFlag();
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                // インジケータviewの削除
                indicatorView.removeViewFromWindowManager();
                if (error) {
                    LogUtil.d("Kise_StoreDetail","CmdStampCount error");
                    return;
                } else {
                    LogUtil.d("Kise_StoreDetail", result.toString());
                }
                try {
                    // レスポンス確認
                    JSONObject serverTime = ((JSONArray) result).getJSONObject(1);
                    // The billing stop is checked again against the stamp count response's own
                    // server_time. A stop ends the flow silently.
                    String date = serverTime.getString("server_time");
                    UserData userData = UserData.getInstance();
                    if (userData.checkStopBilling(date)) {
                        return;
                    }
                    // スタンプ数取得
                    JSONObject stamp = ((JSONArray) result).getJSONObject(0);
                    // Element 0 of the response holds the stamp count.
                    int stampNum = stamp.getInt("nums");
                    // スタンプ数で分岐
                    if (stampNum < 5) {
                        // 購入へ
                        purchase();
                    } else {
                        // The indicator was just removed, so the reference is dropped. The next
                        // purchase() or ticketExchange() then builds a new one.
                        indicatorView = null;
                        // 支払い方法選択へ
                        ticketNum = stampNum / 5;
                        choosePayment();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Offers paid purchase or ticket use. Both buttons ignore taps that isClickEvent() rejects.
     */
    private void choosePayment() {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        choosePaymentPopView = new ChoosePaymentPopView(this, ticketNum);
        choosePaymentPopView.setViewToWindowManager();
        choosePaymentPopView.paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連続タップ対策
                if (appDelegate.isClickEvent()) {
                    // 購入処理へ
                    purchase();
                }
            }
        });
        choosePaymentPopView.ticketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 連続タップ対策
                if (appDelegate.isClickEvent()) {
                    // チケット消費へ
                    ticketConfim();
                }
            }
        });
    }

    private void ticketConfim() {
        ticketExchange();
        // The popup is closed right after the request is sent, without waiting for the exchange
        // result.
        choosePaymentPopView.removeViewFromWindowManager();
        choosePaymentPopView = null;
    }

    /**
     * Asks the server to pay for buyItemData's product_id with a ticket. A popup and the purchased
     * flag follow only when the response reports success.
     */
    private void ticketExchange() {
        // インジケータviewの追加
        if (indicatorView == null) {
            indicatorView = new IndicatorView(this, (int)(50 * screenRate), (int)(50 * screenRate));
        }
        indicatorView.setViewToWindowManager();
        CmdTicketExchange cmd = new CmdTicketExchange();
        try {
            cmd.setParam(buyItemData.getString("product_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                // インジケータviewの削除
                indicatorView.removeViewFromWindowManager();
                if (error) {
                    LogUtil.d("Kise_StoreDetail","CmdTicketExchange error");
                    return;
                } else {
                    LogUtil.d("Kise_StoreDetail", result.toString());
                }
                try {
                    JSONObject data = ((JSONArray) result).getJSONObject(0);
                    // レスポンス確認
                    if (data.getBoolean("success")) {
                        // ポップアップ表示
                        ticketExchangePop();
                        // 音楽ウィジェット画面遷移時ポップアップ表示制御
                        if (contentsInfo.categoryId == 4) {
                            // This is the same "DataSave" flag written after a paid purchase. Both
                            // payment paths mark the music widget confirmation as already shown
                            // for category 4.
                            SharedPreferences settings = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("isMusicConfirmDisplayed", true);
                            editor.apply();
                            LogUtil.d("Kise_StoreDetail", "音楽ウイジェット購入前ポップアップ  [" + "isMusicConfirmDisplayed" + "]  表示済み : " + "isMusicConfirmDisplayed");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void ticketExchangePop() {
        indicatorView.removeViewFromWindowManager();
        if (!isBuyIconPackMode) {
            // The mode flag decides whether the listing or the icon set is marked as owned.
            isPurchased = true;
        } else {
            isIconPurchased = true;
        }
        // This shows the tickets left after this exchange. For example, 2 tickets before show 1.
        TicketExchangePopView ticketExchangePopView = new TicketExchangePopView(this, ticketNum - 1);
        ticketExchangePopView.setViewToWindowManager();
        checkPublish();
    }

    /**
     * Starts a paid purchase through PaymentPlugin. The indicator stays up until onFinish, which
     * runs on success, failure and cancellation alike.
     */
    private void purchase() {
        LogUtil.d("Kise_StoreDetail", "購入開始");
        // インジケータviewの追加
        if (indicatorView == null) {
            indicatorView = new IndicatorView(this, (int)(50 * screenRate), (int)(50 * screenRate));
        }
        indicatorView.setViewToWindowManager();
        // ポップビューの削除
        if (choosePaymentPopView != null) {
            // When purchase is chosen from the payment popup, that popup is closed here.
            choosePaymentPopView.removeViewFromWindowManager();
            choosePaymentPopView = null;
        }
        try {
            LogUtil.d("Kise_StoreDetail", "購入処理開始 : " + buyItemData.getString("product_id"));
            PaymentPlugin.getInstance().purchase(this, buyItemData.getString("product_id"), 0, new PurchaseCallback() {
                @Override
                public void onFinish(boolean isError) {
                    indicatorView.removeViewFromWindowManager();
                    purchaseComplete(isError);
                }
            });
        } catch (JSONException e) {
            // インジケータviewの削除
            indicatorView.removeViewFromWindowManager();
            // If product_id cannot be read, no purchase starts. The mode is reset so the next
            // attempt begins with the listing again.
            isBuyIconPackMode = false;
            e.printStackTrace();
        }
    }

    /**
     * This runs after every purchase attempt, including a cancelled one. State changes happen only
     * when isError is false.
     */
    public void purchaseComplete(boolean isError) {
        LogUtil.d("Kise_StoreDetail", "購入完了(キャンセルでも通る)");
        if (!isError) {
            // スタンプ数で分岐
            try {
                // The stamp card is shown only for items that grant stamps and only if the card
                // view exists.
                if (buyItemData.getInt("stamp") > 0) {
                    if (stampCardView != null) {
                        // スタンプカード表示
                        stampCardView.setViewToWindowManager();
                    }
                }
                // 音楽ウィジェット画面遷移時ポップアップ表示制御
                if (contentsInfo.categoryId == 4) {
                    SharedPreferences settings = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isMusicConfirmDisplayed", true);
                    editor.apply();
                    LogUtil.d("Kise_StoreDetail", "音楽ウイジェット購入前ポップアップ  [" + "isMusicConfirmDisplayed" + "]  表示済み : " + "isMusicConfirmDisplayed");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same owner flag rule as the ticket path applies: the listing or the icon set, by
            // mode.
            if (!isBuyIconPackMode) {
                isPurchased = true;
            } else {
                isIconPurchased = true;
            }
            // 出品状態のチェック
            checkPublish();
        }
        // The mode is cleared on success and failure alike, so a later listing purchase is not
        // treated as an icon set purchase.
        isBuyIconPackMode = false;
    }

    /**
     * Shows a blocking error. The indicator is dropped first so it does not sit over the dialog.
     */
    private void showErrorAlertView(String message) {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(StoreDetailActivity.this);
        builder.setMessage(message);
        // With cancel disabled, OK is the only way out, and OK always runs checkPublish().
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.word_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // 連続タップ対策
                        if (!appDelegate.isClickEvent()) {
                            return;
                        }
                        checkPublish();
                        dialog.cancel();
                    }
                });
        if (indicatorView != null) {
            indicatorView.removeViewFromWindowManager();
            indicatorView = null;
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Offers to put the listing's page content into one of the free slots. The same count covers
     * both listings and icon sets.
     */
    private void showItemSelectPopView() {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        // Once every slot is used, only the full popup is shown and no request can be sent.
        if (selectItemNum >= selectItemMax) {
            // ポップアップ表示
            ItemFilledSelectPopView itemFilledSelectPopView = new ItemFilledSelectPopView(this, selectItemMax);
            itemFilledSelectPopView.setViewToWindowManager();
        } else {
            // ポップアップ表示
            final ItemSelectPopView itemSelectPopView = new ItemSelectPopView(this, (selectItemMax - selectItemNum));
            // The popup shows the slots left. For example, with a maximum of 3 and 1 used, it
            // shows 2.
            itemSelectPopView.setViewToWindowManager();
            itemSelectPopView.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 連続タップ対策
                    if (appDelegate.isClickEvent()) {
                        selectPageItem();
                        itemSelectPopView.removeViewFromWindowManager();
                    }
                }
            });
        }
    }

    private void selectPageItem() {
        // PageListカードを設定
        CmdSetItem cmd = new CmdSetItem();
        // The set request sends the listing's productId. selectIconPack() sends iconProductId
        // instead.
        cmd.setParam(contentsInfo.productId);
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if (error) {
                    LogUtil.d("Kise_StoreDetail", "CmdSetItem error");
                    showErrorAlertView(StoreDetailActivity.this.getString(R.string.pop_purchased_failed_selection));
                    return;
                } else {
                    LogUtil.d("Kise_StoreDetail", result.toString());
                }
                try {
                    JSONObject data = ((JSONArray) result).getJSONObject(0);
                    // A result other than 0 counts as failure, the same as a network error.
                    if (data.getInt("result") != 0) {
                        LogUtil.d("Kise_StoreDetail", "CmdSetItem error");
                        showErrorAlertView(StoreDetailActivity.this.getString(R.string.pop_purchased_failed_selection));
                        return;
                    }
                    completeSelectItem();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void completeSelectItem() {
        // The count goes up only after the server confirms the selection. A failed request leaves
        // the free slots unchanged.
        isSelect = true;
        new ItemSelectCompletePopView(this).setViewToWindowManager();
        // 選択数を更新
        selectItemNum++;
        checkPublish();
    }

    /**
     * This is the icon set version of showItemSelectPopView(). It draws on the same selectItemNum
     * and selectItemMax.
     */
    private void showIconSelectPopView() {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        if (selectItemNum >= selectItemMax) {
            // ポップアップ表示
            ItemFilledSelectPopView itemFilledSelectPopView = new ItemFilledSelectPopView(this, selectItemMax);
            itemFilledSelectPopView.setViewToWindowManager();
        } else {
            final ItemSelectPopView itemSelectPopView = new ItemSelectPopView(this, (selectItemMax - selectItemNum));
            itemSelectPopView.setViewToWindowManager();
            itemSelectPopView.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 連続タップ対策
                    if (appDelegate.isClickEvent()) {
                        selectIconPack();
                        itemSelectPopView.removeViewFromWindowManager();
                    }
                }
            });
        }
    }

    private void selectIconPack() {
        // PageListカードを設定
        CmdSetItem cmd = new CmdSetItem();
        // The icon set's own product ID is registered, not the listing's.
        cmd.setParam(contentsInfo.iconProductId);
        NetworkManager manager = NetworkManager.getInstance();
        manager.connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if (error) {
                    LogUtil.d("Kise_StoreDetail", "CmdSetItem error");
                    showErrorAlertView(StoreDetailActivity.this.getString(R.string.pop_purchased_failed_selection));
                    return;
                } else {
                    LogUtil.d("Kise_StoreDetail", result.toString());
                }
                try {
                    JSONObject data = ((JSONArray) result).getJSONObject(0);
                    if (data.getInt("result") != 0) {
                        LogUtil.d("Kise_StoreDetail", "CmdSetItem error");
                        showErrorAlertView(StoreDetailActivity.this.getString(R.string.pop_purchased_failed_selection));
                        return;
                    }
                    completeSelectIconPack();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This shares selectItemNum with page selections, so an icon set uses up a slot too.
     */
    private void completeSelectIconPack() {
        isIconSelect = true;
        new ItemSelectCompletePopView(this).setViewToWindowManager();
        // 選択数を更新
        selectItemNum++;
        checkPublish();
    }

    /**
     * On the music widget screen, only the help button stays usable in the header.
     */
    private void switchMusicWidgetHeader() {
        // 各機能ボタンを非表示にする
        FrameLayout stampFrameLayout = findViewById(R.id.header_bar_stamp_frame);
        FrameLayout myPageFrameLayout = findViewById(R.id.header_bar_mypage_frame);
        FrameLayout howToUseFrameLayout = findViewById(R.id.header_bar_howtouse_frame);
        // INVISIBLE still keeps the space, so the remaining header buttons do not shift.
        stampFrameLayout.setVisibility(View.INVISIBLE);
        myPageFrameLayout.setVisibility(View.INVISIBLE);
        // ヘルプボタンを表示にする
        howToUseFrameLayout.setVisibility(View.VISIBLE);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////  商品詳細ページ用data構造体   ////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    public class PageContentsInfo {
        // カテゴリーID
        private int categoryId;
        // ページタイトル
        private String title;
        // プロダクトID
        private String productId;
        // 商品名
        private String name;
        // 著者
        private String author;
        // 価格
        private String price;
        private int salesFormat;
        // ウィジェットアイコン名
        private String iconName;
        // プレビュー動画のURL
        private String previewUrl;
        // メイン画像
        private String fileName;
        // おすすめのrecyclerview
        private RecyclerView recommendView;
        // 説明文
        private String introduction;
        // 文字の色
        private int fontColor;
        // 背景色
        private int bgColor;
        // 角の形
        private int corner;
        // アイコンの購入情報
        private String iconPrice;
        private int iconSalesFormat;
        // アイコンのプロダクトID
        private String iconProductId;
        // 画像のリスト
        private ArrayList<String> iconsImage = new ArrayList<>();
        private ArrayList<String> wallpapersImage = new ArrayList<>();
        private ArrayList<String> recommendImage = new ArrayList<>();
        private String iconImage;
        // 出品日
        private String publishedAt;
        // 終売日
        private String finishedAt;
        // おすすめ
        private ArrayList<String> recommendProductId = new ArrayList<>();
        private ArrayList<JSONObject> recommendDate = new ArrayList<>();
        private ArrayList<JSONObject> iconsData = new ArrayList<>();
        private String iconUrl;
        private HashMap<Integer, ArrayList<String>> wallpaperUrls = new HashMap<>();
        // おすすめのスクロール位置
        private int recommendScrollIndex;
    }

}
