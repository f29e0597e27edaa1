package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Image.CmdPostingImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdFreeGet;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdGetChargeInfo;
import jp.co.dorrovo.kisekaejump.global.Network.DownloadResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.SelectDownloadWallpaperSizePopView;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.IndicatorView;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.SaveToPhotosAlbum;
import jp.co.dorrovo.kisekaejump.global.Util.SocialShares;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailActivity extends BaseActivity {

    private PageContentsInfo    contentsInfo;

    private boolean isFree                  = false;
    private boolean isPurchased             = false;
    private boolean isIconFree              = false;
    private boolean isIconPurchased         = false;
    private boolean isBuyIconPackMode       = false;
    private boolean isMember                = false;
    private JSONObject receiveData;
    private JSONObject buyItemData;

    private IndicatorView       indicatorView;
    private SaveToPhotosAlbum   saveToPhotosAlbum;
    private float               screenRate;

    /**
     * 指定サイズの壁紙URLが存在するかの判定
     *
     * @param size 壁紙サイズ
     * @return 確認（false:なし　true:ある）
     */
    private boolean isExistWallPaperUrl(int size) {

        // True only when a non-null entry exists for the key.
        return contentsInfo.wallpaperUrls.get(size) != null;
    }//isExistWallPaperUrl

    /**
     * ※を含むテキストかの判定
     * 
     * @param srcText srcText
     * @return 確認（false:含まない　true:含む）
     */
    private boolean isHtmlText(final String srcText) {
        LogUtil.d("Kise_StoreDetail", "" + srcText.toString());
        // Despite the name, this only checks for ※; no HTML is parsed.
        return srcText.indexOf("※") != -1;
    }//isHtmlText


    /**
     * 商品説明テキストの生成
     *
     * @param text String text
     * @return TextView text
     */
    private TextView setHtmlText(String text) {

        /***************************************/
        //説明テキストの設定
        /***************************************/
        int Margin = 15;
        LogUtil.d("Kise_StoreDetail", "HTML" + text.toString());
        // replaceAll takes a regular expression, but these patterns have no special characters, so
        // they match literally. Other forms such as "<br/>" stay in the text.
        String strHtml = text
                .replaceAll("<br>", "\n")
                .replaceAll("<br />", "\n");
        LogUtil.d("Kise_StoreDetail", "HTML" + strHtml.toString());
        TextView introText = new TextView(this);
        introText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        introText.setTextColor(contentsInfo.fontColor);
        introText.setLineSpacing(0,1.3f);
        if(isHtmlText(strHtml)) {
            // ※以降の文字を小さく表示
            Margin = 40;
            // Everything from the first ※ to the end is drawn at 75% size, and the bottom margin
            // grows from 15 to 40.
            int startIndex = strHtml.indexOf("※");
            SpannableString spannableString = new SpannableString(strHtml);
            spannableString.setSpan(new RelativeSizeSpan(0.75f),startIndex, strHtml.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            introText.setText(spannableString);
        } else {
            introText.setText(strHtml);
        }

        //layoutParams
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // マージンの設定
        textParams.setMargins(
                (int)ImageUtil.dpToPx(this, (int)(3 * screenRate)),
                0,
                (int)ImageUtil.dpToPx(this, (int)(3 * screenRate)),
                (int)(Margin * screenRate)
        );
        textParams.gravity = Gravity.CENTER_VERTICAL;
        introText.setLayoutParams(textParams);

        return introText;

    }//setHtmlText

    /**
     * 壁紙を写真アルバムに保存
     * @param size 画像サイズ
     */
    private void saveToPhoto(int size) {
        saveToPhotosAlbum = new SaveToPhotosAlbum(this);
        // The stored value is cast to a list of URL strings. A missing key yields null, and
        // nothing is saved.
        ArrayList<String> s = (ArrayList<String>) contentsInfo.wallpaperUrls.get(size);
        LogUtil.d("Kise_StoreDetail","saveTo + "+ s + "+" + contentsInfo.productId);
        if(s != null) saveToPhotosAlbum.saveWithDownload(s, contentsInfo.productId);
    }//saveToPhoto

    /**
     * 壁紙のダウンロード
     */
    private void DownloadWallPaper() {

        // Keys 4 and 8 index wallpaperUrls, and the local names tie them to the 480 and 960 sizes.
        // When neither key exists, nothing happens.
        boolean isExistWallPaper480 = isExistWallPaperUrl(4);
        boolean isExistWallPaper960 = isExistWallPaperUrl(8);

        // 両サイズが存在する場合はサイズを選択させる
        if(isExistWallPaper480 && isExistWallPaper960) {

            (new SelectDownloadWallpaperSizePopView(this, new SelectDownloadWallpaperSizePopView.OnSelectSizeListener() {
                @Override
                public void Result(int ans) {
                    // -1 comes back when no size is chosen, and then nothing is saved.
                    if (ans != -1) saveToPhoto(ans);
                }
            })).setViewToWindowManager();

            // 片方のサイズのみ存在する場合
        } else if(isExistWallPaper480) {

            saveToPhoto(4);

        } else if(isExistWallPaper960) {

            saveToPhoto(8);
        }

    }//DownloadWallPaper

    /**
     * SNS（Twitter）のシェア
     *
     */
    private void postToTwitter() {

        final SocialShares socialShares = new SocialShares(this);
        if(socialShares.isInstall(this, "com.twitter.android")) {
            CmdPostingImg cmdPostingImg = new CmdPostingImg();
            try {
                cmdPostingImg.path = receiveData.getString("posting_image_2");
                LogUtil.d("Kise_StoreDetail", receiveData.getString("posting_image_2"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            NetworkManager.getInstance().download(cmdPostingImg, new DownloadResponseCallback() {
                @Override
                public void response(byte[] responseBytes, boolean isError) {
                    if (isError) {
                        LogUtil.d("Kise_StoreDetail","postToTwitter エラー");
                        snsError(getString(R.string.purchased_description_3));
                    } else {
                        if (responseBytes == null) {
                            LogUtil.d("Kise_StoreDetail","postToTwitter DLエラー");
                            snsError(getString(R.string.pop_purchased_share_sns_description_2));
                        } else {
                            LogUtil.d("Kise_StoreDetail","postToTwitter エラーなし");
                            // The bytes go to a temp file whose Uri is handed to the share. A null
                            // Uri ends the share with no message.
                            Uri uri = ImageUtil.saveTempFile(getApplicationContext(), responseBytes);
                            if (uri != null) {
                                LogUtil.d("Kise_StoreDetail","URI:" + uri.getPath());
                                String text;
                                try {
                                    text = receiveData.getString("posting_message");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    text = null;
                                }
                                // A missing posting_message is shared as empty text.
                                if (text == null) {
                                    text = "";
                                }
                                socialShares.postToTwitter(text, uri);
                            }
                        }
                    }
                }
            });
        } else {
            showNotInstallAppDiaLog("Twitter");
        }
    }//postToTwitter

    /**
     * SNS（LINE）のシェア
     *
     */
    private void postToLine() {

        final SocialShares socialShares = new SocialShares(this);
        if(socialShares.isInstall(this, "jp.naver.line.android")) {
            String text;
            CmdPostingImg cmdPostingImg = new CmdPostingImg();
            try {
                cmdPostingImg.path = receiveData.getString("posting_image_2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                text = receiveData.getString("posting_message");
                LogUtil.d("Kise_StoreDetail","saveTo + "+ contentsInfo.wallpapersImage + "+" + contentsInfo.productId);
            } catch (JSONException e) {
                e.printStackTrace();
                text = null;
            }
            if (text == null) {
                text = "";
            }
            // LINE gets text only: the message, a space, then the URL built from posting_image_2.
            // No image is downloaded.
            socialShares.postToLine(text + " " + cmdPostingImg.getURL());

        } else {
            showNotInstallAppDiaLog("LINE");
        }
    }//postToLine

    /**
     * SNS（Instagram）のシェア
     *
     */
    private void postToInstagram() {

        final SocialShares socialShares = new SocialShares(this);
        if(socialShares.isInstall(this, "com.instagram.android")) {
            CmdPostingImg cmdPostingImg = new CmdPostingImg();
            try {
                cmdPostingImg.path = receiveData.getString("posting_image_2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            NetworkManager.getInstance().download(cmdPostingImg, new DownloadResponseCallback() {
                @Override
                public void response(byte[] responseBytes, boolean isError) {
                    if (isError) {
                        LogUtil.d("Kise_StoreDetail","postToInstagram エラー");
                        snsError(getString(R.string.purchased_description_3));
                    } else {
                        if (responseBytes == null) {
                            LogUtil.d("Kise_StoreDetail","postToInstagram DLエラー");
                            snsError(getString(R.string.pop_purchased_share_sns_description_2));
                        } else {
                            Uri uri = ImageUtil.saveTempFile(getApplicationContext(), responseBytes);
                            if (uri != null) {
                                LogUtil.d("Kise_StoreDetail","URI:" + uri.getPath());
                                socialShares.postToInstagram(uri);
                            }

                        }
                    }
                }
            });
        } else {
            showNotInstallAppDiaLog("Instagram");
        }


    }//postToInstagram

    /**
     * SNS（Facebook）のシェア
     *
     */
    private void postToFacebook() {
        final SocialShares socialShares = new SocialShares(this);
        if(socialShares.isInstall(this, "com.facebook.katana")) {
            String text;
            try {
                text = receiveData.getString("posting_message");
            } catch (JSONException e) {
                e.printStackTrace();
                text = null;
            }

            LogUtil.d("Kise_StoreDetail","postToFacebook()(registerId) text:" + text);

            if(text == null) {
                text = "";
            } else {
                // Facebook receives only a link, either the one already in the message or one
                // built from register_id. A missing posting_message is posted as an empty string.
                if (!text.contains("http://") && !text.contains("https://")) {
                    // URLが含まれていない場合は共有用URLを生成する
                    try {
                        String registerId = receiveData.getString("register_id");
                        LogUtil.d("Kise_StoreDetail", "registerId(bef):" + registerId);
                        // Pads with a single zero only: "12" becomes "012", "123" becomes "0123",
                        // and ids of four or more characters are left as they are.
                        if (registerId.length() < 4) {
                            registerId = "0" + registerId;
                        }
                        LogUtil.d("Kise_StoreDetail", "registerId(aft):" + registerId);
                        // The whole message is replaced by the share URL, so no posting_message
                        // text is sent. If register_id is missing, the exception is logged and
                        // text stays the original message.
                        text = "http://share.example/redirect/sns/" + registerId + "/";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // URL以降の部分のみを取り出す
                    String urlHead;
                    if (text.contains("http://")) {
                        urlHead = "http";
                    } else {
                        urlHead = "https";
                    }
                    String[] temp = text.split(urlHead);
                    text = urlHead + temp[1];
                }
            }


            socialShares.postToFacebook(text);
        } else {
            showNotInstallAppDiaLog("Facebook");
        }
    }//postToFacebook

    /**
     * SNSシェア失敗時の処理
     * 
     * @param message 表示するエラーメッセージ
     */
    private void snsError(String message) {
        final AppDelegate appDelegate = AppDelegate.getInstance();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        // OKボタン
        alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes only when isClickEvent returns true. Because the dialog is not
                // cancelable, any other tap leaves it open.
                if(appDelegate.isClickEvent()) {
                    dialog.cancel();
                }
            }
        });
        // Any indicator is removed first, so it does not stay on screen behind the alert.
        if(indicatorView != null) {
            indicatorView.removeViewFromWindowManager();
            indicatorView = null;
        }
        alertDialog.create().show();
    }//snsError

    /**
     * SNSアプリ未インストール時処理
     *
     * @param appName アプリ名を渡す
     */
    private void showNotInstallAppDiaLog(String appName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView textView = new TextView(this);

        // appName goes before the localized message text.
        textView.setText(appName + getString(R.string.pop_purchased_share_sns_description_1));
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setPadding(30, 50, 30, 50);

        builder.setView(textView);
        // OKボタン
        builder.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }//showNotInstallAppDiaLog

    /**
     * 商品の購入
     */
    private void buyPageItem() {

        /***************************************/
        //定期購読中
        /***************************************/
        if(isMember && !isFree) {
            showErrorAlertView(getString(R.string.pop_purchased_currently_subscribed_title));
            return;
        }

        /***************************************/
        //インジケータ表示
        /***************************************/
        indicatorView = new IndicatorView(this, (int) (50 * screenRate), (int) (50 * screenRate));
        indicatorView.setViewToWindowManager();

        /***************************************/
        //課金情報取得
        /***************************************/
        buyItemData = receiveData;
        CmdGetChargeInfo cmdGetChargeInfo = new CmdGetChargeInfo();
        cmdGetChargeInfo.setParam(contentsInfo.productId);
        NetworkManager.getInstance().connect(cmdGetChargeInfo, new ResponseCallback() {
            @Override
            public void response(Object response, boolean isError) {
                // インジケータを消す
                indicatorView.removeViewFromWindowManager();
                if (isError) {
                    // A connection error ends the purchase here without a dialog.
                    LogUtil.d("Kise_StoreDetail","CmdGetChargeInfo error");

                } else {
                    LogUtil.d("Kise_StoreDetail",response.toString());
                    try {
                        LogUtil.d("Kise_StoreDetail",((JSONArray) response).getJSONObject(0).toString());
                        // Index 1 of the response array carries server_time. When checkStopBilling
                        // returns true, the purchase ends with no further step. A missing
                        // server_time is logged and the flow goes on to the salesformat check.
                        String serverTime = ((JSONArray) response).getJSONObject(1).getString("server_time");
                        if (UserData.getInstance().checkStopBilling(serverTime)) {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        /***************************************/
                        //salesformatの確認
                        /***************************************/
                        // 課金形態は0のみが対象
                        if (((JSONArray) response).getJSONObject(0).getInt("salesformat") != 0) return;

                        /***************************************/
                        //無料アイテムの場合の処理
                        /***************************************/
                        if(buyItemData.getInt("charged") == 0) {

                            getFreeItem();

                        } else {

                            /***************************************/
                            //無料期間中の場合の処理
                            /***************************************/
                            if (((JSONArray) response).getJSONObject(0).getInt("charged") == 0) {
                                buyItemData.getInt("charged");
                                isFree = true;
                                getFreeItem();
                            } else {
                                // 有料の場合
                                isFree = false;
                                // チケットの確認
                                ticketCheck();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }//buyPageItem

    /**
     * 無料アイテムの取得
     *
     */
    private void getFreeItem() {

        /***************************************/
        // 無料で取得できるかの確認
        /***************************************/
        if(!isBuyIconPackMode) {
            if(!isFree) {
                LogUtil.d("Kise_StoreDetail","無料じゃない");
                return;
            } else if(isPurchased){
                LogUtil.d("Kise_StoreDetail","既に購入済み");
                return;
            }
        } else {
            if(!isIconFree) {
                LogUtil.d("Kise_StoreDetail","無料じゃない(Icon)");
                return;
            } else if(isIconPurchased){
                LogUtil.d("Kise_StoreDetail","既に購入済み(Icon)");
                return;
            }
        }

        /***************************************/
        //無料GET
        /***************************************/
        LogUtil.d("Kise_StoreDetail","無料で取得");
        CmdFreeGet cmdFreeGet = new CmdFreeGet();
        try {
            cmdFreeGet.setParam(buyItemData.getString("product_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkManager.getInstance().connect(cmdFreeGet, new ResponseCallback() {
            @Override
            public void response(Object response, boolean isError) {
                if (isError) {
                    LogUtil.d("Kise_StoreDetail","CmdFreeGet error");
                    showErrorAlertView(getString(R.string.pop_purchased_failed_connect_free));
                } else {
                    LogUtil.d("Kise_StoreDetail",response.toString());
                    try {
                        // success false means the free period has ended. The alert is shown and
                        // the purchase state is left unchanged. A missing success key is logged
                        // and handled like success.
                        if (!((JSONArray) response).getJSONObject(0).getBoolean("success")) {
                            // 期間終了
                            showErrorAlertView(getString(R.string.pop_purchased_finish_avaliable_free_title));
                            LogUtil.d("Kise_StoreDetail","このアイテムの無料期間は終了しました。");
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    /***************************************/
                    //購入成功時の処理
                    /***************************************/
                    // 購入状態の更新
                    indicatorView.removeViewFromWindowManager();
                    // Only the flag for the current mode is set.
                    if (!isBuyIconPackMode) {
                        isPurchased = true;
                    } else {
                        isIconPurchased = true;
                    }


                    //Music確認画面表示状態の保存
                    if (contentsInfo.categoryId == 4) {
                        // 確認画面表示状態の保存
                        SharedPreferences.Editor editor = getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("isMusicConfirmDisplayed", true);
                        editor.apply();
                        LogUtil.d("Kise_StoreDetail", "音楽ウイジェット購入前ポップアップ  [" + "isMusicConfirmDisplayed" + "]  表示済み : " + "isMusicConfirmDisplayed");

                    }

                    checkPublish();

                }

            }
        });
    }//getFreeItem

}//StoreDetailActivity
