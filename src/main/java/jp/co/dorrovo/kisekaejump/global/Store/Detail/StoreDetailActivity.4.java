package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Activity.WebViewActivity;
import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.AutoSubscriptions.AutoSubscriptionsDialog;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.CachedImageView;
import jp.co.dorrovo.kisekaejump.global.Common.IconTextView;
import jp.co.dorrovo.kisekaejump.global.Common.ObservableScrollView;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.Icons.IconSettingsActivity;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.Network.Net;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.MonthlyRecommendPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.MusicWidgetCharaPreviewPopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.WarningBeforePurchasePopView;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.PopView.WarningBeforeSettingPopView;
import jp.co.dorrovo.kisekaejump.global.Util.AutoWidthFitFontSizeTextView;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;
import jp.co.dorrovo.kisekaejump.global.Util.WrapWidthTextView;
import jp.co.dorrovo.kisekaejump.global.View.IconImageAdapter;
import jp.co.dorrovo.kisekaejump.global.View.RecommendImageAdapter;
import jp.co.dorrovo.kisekaejump.global.View.WallpaperImageAdapter;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.SetMusicWidgetThemeActivity;
import org.json.JSONObject;

/**
 * This is the store item detail screen. The page is built in code from contentsInfo and the
 * ownership and membership flags, and layout() rebuilds it.
 */
public class StoreDetailActivity extends BaseActivity {
    private ConfirmTermsOfServicePopView confirmTermsPop;
    private PageContentsInfo contentsInfo;
    private int curScrollY;
    private JSONObject iconData;
    private LinearLayout iconLinear;
    private boolean isConnectionFailed;
    private boolean isFree;
    private boolean isIconPurchased;
    private boolean isIconSelect;
    private boolean isMember;
    private boolean isPurchased;
    private boolean isSelect;
    private boolean isUnpublished;
    /*
     * 画面スクロール処理用変数
     * 初期位置へのスクロールが終わってからtrue
     * */
    private boolean isUpdateScrollPosition;
    private LinearLayout linearLayout;
    private ObservableScrollView mainScrollLayout;
    private MusicWidgetCharaPreviewPopView musicWidgetCharaPreviewPopView;
    private int positionOffset;
    private JSONObject receiveData;
    private float screenHeight;
    private float screenRate;
    private float screenWidth;
    private LinearLayout wallpaperLinear;
    private float wallpaperWidth;
    /**
     * This starts true, which keeps share, price and recommend views off the page until it is
     * cleared.
     */
    private boolean isStopBilling = true;
    /**
     * The map is keyed by grid position. The category 4 character tap reads it with a clamped
     * index.
     */
    private Map<Integer, ArrayList<String>> animIconList = new HashMap<>();

    /**
     * 詳細画面のレイアウトを組み立てる。取得に失敗した場合は再実行ボタンを表示する。
     */
    private void layout() {

        // This stays false while the page is rebuilt. It only becomes true again once the posted
        // scrollTo at the end has restored curScrollY. If mainScrollLayout is null, it stays
        // false.
        isUpdateScrollPosition = false;

        AppDelegate appDelegate = AppDelegate.getInstance();
        // Every call rebuilds the page from scratch. Clearing first also detaches wallpaperLinear
        // and iconLinear, which are reused across calls and added again below. addView would
        // refuse a child that still has a parent.
        linearLayout.removeAllViewsInLayout();

        LogUtil.d("Kise_StoreDetail","isConnectionFailed"+String.valueOf(isConnectionFailed));

        // Both conditions must hold. Otherwise only the failure text and retry button are shown.
        if (receiveData != null && !isConnectionFailed)
        {
            //未公開の場合は専用の表示のみ
            if (isUnpublished)
            {
                TextView notPublish = new TextView(this);
                notPublish.setText(R.string.purchased_unreleased);
                notPublish.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                notPublish.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams notPublishParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // This centres the message in the screen minus 70 dp, then lifts it 22 dp. For
                // example, height 1920 at density 3 gives (1920 - 210) / 2 = 855, then 855 - 66 =
                // 789 px.
                int y = (int) (screenHeight - ImageUtil.dpToPx(StoreDetailActivity.this, 70) ) / 2;
                notPublishParams.setMargins(0, (y - ImageUtil.dpToPx(StoreDetailActivity.this, 22)), 0, 0);
                notPublishParams.gravity = Gravity.CENTER_HORIZONTAL;
                notPublish.setLayoutParams(notPublishParams);
                linearLayout.addView(notPublish);
                // Returning here skips the posted scroll, so isUpdateScrollPosition stays false.
                return;
            }

            LinearLayout mainLayout = new LinearLayout(StoreDetailActivity.this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            CachedImageView newImg = new CachedImageView(StoreDetailActivity.this);
            CmdPreviewImg path = new CmdPreviewImg();
            path.path = contentsInfo.previewUrl;
            mainLayout.setBackgroundColor(contentsInfo.bgColor);
            newImg.setUrl(contentsInfo.previewUrl, path);

            LogUtil.d("Kise_StoreDetail", "プレビュー画像のpath : " + path.path);

            int previewDp = 310;
            // Category 4 uses a shorter preview. For example, screenRate 3 gives 930 px normally
            // and 480 px for category 4.
            if (contentsInfo.categoryId == 4)
                previewDp = 160;

            float calPreviewHeight = screenRate * previewDp;

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)calPreviewHeight);
            int topMargin = 3;
            int bottomMargin = 10;
            int top = 0;
            // Category 5 adds top space and widens the title's bottom gap to 25 when there is no
            // introduction.
            if( contentsInfo.categoryId == 5 ){
                topMargin = 9;
                top = 10;
                //作品紹介がないときのみ下の余白を広げる
                if(this.contentsInfo.introduction.isEmpty())
                    bottomMargin = 25;
                else
                    bottomMargin = 10;
            }
            // The side and top margins are scaled by screenRate and then converted from dp. For
            // example, screenRate 2 at density 2 gives 20 px at the sides.
            param1.setMargins(ImageUtil.dpToPx(StoreDetailActivity.this, (int) (5 * screenRate)),
                    ImageUtil.dpToPx(StoreDetailActivity.this, (int) (topMargin*screenRate)),
                    ImageUtil.dpToPx(StoreDetailActivity.this, (int) (5 * screenRate)), 0);
            param1.gravity = Gravity.CENTER_HORIZONTAL;
            newImg.setLayoutParams(param1);
            mainLayout.addView(newImg);

            TextView titleText = new TextView(StoreDetailActivity.this);

            // contentsInfo is changed in place, so later calls to layout() see the placeholder or
            // converted text, not the empty value. Converting br again is harmless because the
            // breaks are already newlines.
            if (contentsInfo.title.equals("")){
               contentsInfo.title = "Title";
            }
            if (contentsInfo.name.equals("")){
                contentsInfo.name = "Text";
            }
            contentsInfo.name = contentsInfo.name.replaceAll("<br>", "\n");
            contentsInfo.name = contentsInfo.name.replaceAll("<br />", "\n");

            titleText.setText(contentsInfo.title + "\n" + contentsInfo.name);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            titleText.setTextColor(contentsInfo.fontColor);
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param2.setMargins(ImageUtil.dpToPx(StoreDetailActivity.this, 20), (int) (top * screenRate), ImageUtil.dpToPx(StoreDetailActivity.this, 20), (int) (bottomMargin*screenRate));
            param2.gravity = Gravity.CENTER_HORIZONTAL;
            titleText.setLayoutParams(param2);
            mainLayout.addView(titleText);
            // The introduction view is added only when the text is non-empty.
            if (!contentsInfo.introduction.isEmpty()) {
                TextView htmlText = setHtmlText(contentsInfo.introduction);
                mainLayout.addView(htmlText);
            }

            /***購入ボタン達***/
            FrameLayout rl = new FrameLayout(StoreDetailActivity.this);
            // The bottom margin spaces the button row from the content below it.
            LinearLayout.LayoutParams crBig = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            crBig.setMargins( 0, 0, 0, (int)(8*screenRate));
            rl.setLayoutParams( crBig );

            /** line **/
            RoundedFrameLayout imFrame = new RoundedFrameLayout(this);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The share buttons sit at x = 5, 47, 89 and 131 (times screenRate): 32 wide plus a 10
            // gap each. The price or select button starts at 177, which is 131 + 32 + 14.
            frameParams.setMargins((int)(5*screenRate), 0, 0, 0);
            frameParams.gravity = Gravity.CENTER_VERTICAL;
            imFrame.setLayoutParams(frameParams);
            rl.addView(imFrame);

            Button button = new Button(this);
            // The share buttons are square, 32 * screenRate on each side.
            int btWidth = (int)(32 * screenRate);
            int btHeight = (int)(32 * screenRate);
            button.setBackgroundResource(R.drawable.line);
            button.setLayoutParams(new FrameLayout.LayoutParams(btWidth, btHeight));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appDelegate.isClickEvent()) return;
                    postToLine();
                }
            });
            button.setOnTouchListener(new LightingFilterOnTouchListener(
                    LightingFilterOnTouchListener.FilterType.DARK));
            //停止フラグON時 設置させない。
            if (!isStopBilling)
                imFrame.addView(button);

            /** instagram **/
            RoundedFrameLayout imFrame01 = new RoundedFrameLayout(this);
            FrameLayout.LayoutParams frameParams01 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams01.setMargins((int)(47*screenRate), 0, 0, 0);
            frameParams01.gravity = Gravity.CENTER_VERTICAL;
            imFrame01.setLayoutParams(frameParams01);
            rl.addView(imFrame01);

            Button button1 = new Button(this);
            int btWidth1 = (int)(32 * screenRate);
            int btHeight1 = (int)(32 * screenRate);
            button1.setBackgroundResource(R.drawable.instagram);
            button1.setLayoutParams(new FrameLayout.LayoutParams(btWidth1, btHeight1));
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appDelegate.isClickEvent()) return;
                    postToInstagram();
                }
            });
            button1.setOnTouchListener(new LightingFilterOnTouchListener(
                    LightingFilterOnTouchListener.FilterType.DARK));

            //停止フラグON時 設置させない。
            if (!isStopBilling)
                imFrame01.addView(button1);

            /** Twitter **/
            RoundedFrameLayout imFrame02 = new RoundedFrameLayout(this);
            FrameLayout.LayoutParams frameParams02 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams02.setMargins((int)(89*screenRate), 0, 0, 0);
            frameParams02.gravity = Gravity.CENTER_VERTICAL;
            imFrame02.setLayoutParams(frameParams02);
            rl.addView(imFrame02);

            Button button2 = new Button(this);
            int btWidth2 = (int)(32 * screenRate);
            int btHeight2 = (int)(32 * screenRate);
            button2.setBackgroundResource(R.drawable.twitter);
            button2.setLayoutParams(new FrameLayout.LayoutParams(btWidth2, btHeight2));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appDelegate.isClickEvent()) return;
                    postToTwitter();
                }
            });
            button2.setOnTouchListener(new LightingFilterOnTouchListener(
                    LightingFilterOnTouchListener.FilterType.DARK));

            //停止フラグON時 設置させない。
            if (!isStopBilling)
                imFrame02.addView(button2);

            /** facebook **/
            RoundedFrameLayout imFrame03 = new RoundedFrameLayout(this);
            FrameLayout.LayoutParams frameParams03 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams03.setMargins((int)(131*screenRate), 0, 0, 0);
            frameParams03.gravity = Gravity.CENTER_VERTICAL;
            imFrame03.setLayoutParams(frameParams03);
            rl.addView(imFrame03);

            Button button3 = new Button(this);
            int btWidth3 = (int)(32 * screenRate);
            int btHeight3 = (int)(32 * screenRate);
            button3.setBackgroundResource(R.drawable.facebook);
            button3.setLayoutParams(new FrameLayout.LayoutParams(btWidth3, btHeight3));
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appDelegate.isClickEvent()) return;
                    postToFacebook();
                }
            });
            button3.setOnTouchListener(new LightingFilterOnTouchListener(
                    LightingFilterOnTouchListener.FilterType.DARK));

            //停止フラグON時 設置させない。
            if (!isStopBilling)
                imFrame03.addView(button3);

            int viewWidth = 0;
            int viewHeigth = (int) (30 * screenRate);
            Button btn_makeEffect = null;
            // Every branch below assigns margin before it is read at 639 and 650. Java's definite
            // assignment check enforces this.
            int margin; // 購入ボタンとの間隔

            // Unowned items get a purchase, select or subscription button. Owned or selected items
            // get the gray status button in the else branch.
            if (!isPurchased && !isSelect) {
                if (contentsInfo.categoryId == 5)
                {
                    viewWidth = (int) (150 * screenRate);

                    btn_makeEffect = new Button(this);
                    btn_makeEffect.setBackgroundResource(R.drawable.button_red03);
                    btn_makeEffect.setText(getString(R.string.purchased_button_download_wallpaper));
                    btn_makeEffect.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13*screenRate);
                    int paddingLR = (int)(15*screenRate);
                    int paddingB = (int)(2*screenRate);
                    btn_makeEffect.setPadding( paddingLR, 0, 0, paddingB );
                    margin = 45;
                    final AutoSubscriptionsDialog autoSubscriptionsDialog;
                    // One dialog instance is created per layout and reused on every tap. Its
                    // subscription listener is reassigned on each tap.
                    autoSubscriptionsDialog = new AutoSubscriptionsDialog(StoreDetailActivity.this);

                    btn_makeEffect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            if (isMember) {
                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            DownloadWallPaper();
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();

                            }else{
                                // Members reach the terms pop above regardless of isStopBilling.
                                // Non-members get the subscription dialog only when billing is not
                                // stopped.
                                if (isStopBilling) return;
                                //自動継続の案内を促す処理
                                autoSubscriptionsDialog.setViewToWindowManager();
                                autoSubscriptionsDialog.subscription.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        autoSubscriptionsDialog.removeViewFromWindowManager();
                                        Intent intent = new Intent(getApplication(), MonthlyIntroduceActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                });

                            }

                        }
                    });
                    btn_makeEffect.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));

                }else{
                // Button choice order: free and salesFormat 0 first, then non-member with
                // salesFormat 0 (price), then member with salesFormat 0 (select), then salesFormat
                // 1. Any other salesFormat adds no button.
                if (isFree && contentsInfo.salesFormat == 0) {

                    viewWidth = (int) (138 * screenRate);
                    IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                    buttonView.setLayoutParams(burattonParams);
                    buttonView.setBackgroundResource(R.drawable.button_red);

                    buttonView.setBackgroundSize(viewWidth, (int) (27 * screenRate));
                    buttonView.setIconBackgroundResource(R.drawable.icon_white_price);
                    buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    buttonView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                    buttonView.getText().setText(R.string.word_free);
                    buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * screenRate);
                    buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        buyPageItem();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    // This runs after the text and its size are set, so sizing sees the final
                    // label.
                    buttonView.fitToSizeOfText();
                    //停止フラグON時 設置させない。
                    if (!isStopBilling)
                        rl.addView(buttonView);
                } else if (!isMember && contentsInfo.salesFormat == 0) {
                    viewWidth = (int) (138 * screenRate);
                    IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                    buttonView.setLayoutParams(burattonParams);
                    buttonView.setBackgroundResource(R.drawable.button_red03);

                    buttonView.setBackgroundSize(viewWidth, (int) (27 * screenRate));
                    buttonView.setIconBackgroundResource(R.drawable.icon_white_price);
                    buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    buttonView.setIconMargin(-999, -999, (int) (2 * screenRate), -999);
                    buttonView.getText().setText(this.contentsInfo.price);
                    buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * screenRate);
                    buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            confirmTermsPop = new ConfirmTermsOfServicePopView( StoreDetailActivity.this, new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        // For music items (category 4), the purchase runs through
                                        // the how-to warning the first time, then the monthly
                                        // recommend pop, and only then buyPageItem. This path
                                        // reads isMusicConfirmDisplayed but never writes it.
                                        if( contentsInfo.categoryId == 4 ) {
                                            SharedPreferences sPref;
                                            boolean isDisplayed;
                                            sPref = getSharedPreferences("DataSave", MODE_PRIVATE);
                                            isDisplayed = sPref.getBoolean("isMusicConfirmDisplayed", false);
                                            LogUtil.d("Kise_StoreDetail", "表示済みチェック  isMusicConfirmDisplayed  isDisplayed : " + isDisplayed);
                                            // 未表示の場合（利用方法表示）
                                            if (isDisplayed == false) {
                                                final WarningBeforePurchasePopView confirmPopView = new WarningBeforePurchasePopView(StoreDetailActivity.this);
                                                confirmPopView.confirmButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!appDelegate.isClickEvent()) return;
                                                        confirmPopView.removeViewFromWindowManager();

                                                        Intent intent = new Intent(StoreDetailActivity.this, WebViewActivity.class);
                                                        intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                                    }
                                                });

                                                confirmPopView.paymentButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!appDelegate.isClickEvent()) return;
                                                        confirmPopView.removeViewFromWindowManager();

                                                        final MonthlyRecommendPopView recommendPopView = new MonthlyRecommendPopView(StoreDetailActivity.this);
                                                        recommendPopView.paymentButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                recommendPopView.removeViewFromWindowManager();
                                                                buyPageItem();
                                                            }
                                                        });
                                                        recommendPopView.setViewToWindowManager();
                                                    }
                                                });

                                                confirmPopView.setViewToWindowManager();
                                            } else {
                                                final MonthlyRecommendPopView recommendPopView = new MonthlyRecommendPopView(StoreDetailActivity.this);
                                                recommendPopView.paymentButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (!appDelegate.isClickEvent()) return;
                                                        recommendPopView.removeViewFromWindowManager();
                                                        buyPageItem();
                                                    }
                                                });

                                                recommendPopView.setViewToWindowManager();
                                            }
                                        }else{
                                            buyPageItem();
                                        }
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });

                    buttonView.fitToSizeOfText();
                    //停止フラグON時 設置させない。
                    if (!isStopBilling)
                        rl.addView(buttonView);
                } else if (contentsInfo.salesFormat == 0) {
                    IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                    buttonView.setLayoutParams(burattonParams);

                    // Member select buttons are 138 by 27 design units.
                    viewWidth = (int) (138 * screenRate);
                    viewHeigth = (int) (27 * screenRate);
                    buttonView.setBackgroundSize(viewWidth, viewHeigth);
                    buttonView.setBackgroundResource(R.drawable.button_red);
                    buttonView.setIconBackgroundResource(R.drawable.icon_heart_white);
                    buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    buttonView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                    buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                    buttonView.getText().setText(R.string.purchased_button_select);
                    buttonView.setPadding(0, 0, 0, (int) (1.5 * screenRate));
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        showItemSelectPopView();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    // The member select button is added even when isStopBilling is set. The free,
                    // price and monthly-only buttons are not.
                    rl.addView(buttonView);
                } else if (contentsInfo.salesFormat == 1) { //月額販売のみの場合
                    if (isMember) {
                        IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                        buttonView.setLayoutParams(burattonParams);

                        viewWidth = (int) (138 * screenRate);
                        viewHeigth = (int) (27 * screenRate);
                        buttonView.setBackgroundSize(viewWidth, viewHeigth);
                        buttonView.setBackgroundResource(R.drawable.button_red);
                        buttonView.setIconBackgroundResource(R.drawable.icon_heart_white);
                        buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                        buttonView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                        buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                        buttonView.getText().setText(R.string.purchased_button_select);
                        buttonView.setPadding(0, 0, 0, (int) (1.5 * screenRate));
                        buttonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!appDelegate.isClickEvent()) return;

                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            showItemSelectPopView();
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();
                            }
                        });
                        buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                                LightingFilterOnTouchListener.FilterType.DARK));
                        rl.addView(buttonView);
                    } else {
                        IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                        buttonView.setLayoutParams(burattonParams);

                        viewWidth = (int) (138 * screenRate);
                        viewHeigth = (int) (27 * screenRate);
                        buttonView.setBackgroundSize(viewWidth, viewHeigth);
                        buttonView.setBackgroundResource(R.drawable.button_red);
                        buttonView.setIconBackgroundResource(R.drawable.icon_heart_white);
                        buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                        buttonView.setIconMargin(-999, -999, (int) (3 * screenRate), -999);
                        buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                        buttonView.getText().setText(getString(R.string.purchased_button_monthly_only));
                        buttonView.setPadding(0, 0, 0, 0);
                        buttonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!appDelegate.isClickEvent()) return;
                                StoreDetailActivity.this.startActivity(new Intent(StoreDetailActivity.this, MonthlyIntroduceActivity.class));
                                StoreDetailActivity.this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            }
                        });
                        buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                                LightingFilterOnTouchListener.FilterType.DARK));
                        //停止フラグON時 設置させない。
                        if (!isStopBilling)
                            rl.addView(buttonView);
                    }
                }
                margin = 56;
                }
            }
            else {
                // The owned status button uses the same x as the purchase buttons: 177.
                viewWidth = (int) (138 * screenRate);

                IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                burattonParams.setMargins((int) (177 * screenRate), 0, 0, 0);
                buttonView.setLayoutParams(burattonParams);
                // The gray button has no click listener. The label shows "selected" whenever
                // isSelect is true, even if the item is also purchased.
                buttonView.setBackgroundResource(R.drawable.button_gray02);

                buttonView.setBackgroundSize(viewWidth, (int) (28 * screenRate));
                buttonView.setIconBackgroundResource(R.drawable.checkmark);
                buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                buttonView.setIconMargin(-999, -999, (int) (2 * screenRate), -999);
                // isSelect takes precedence over isPurchased when choosing the label.
                buttonView.getText()
                        .setText(isSelect
                                ? R.string.purchased_button_selected
                                : R.string.purchased_button_purchased);
                buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                rl.addView(buttonView);
                margin = 56;
            }

            /** 壁紙一括ボタン等**/
            if (btn_makeEffect != null) {
                FrameLayout.LayoutParams downloadParams = new FrameLayout.LayoutParams(viewWidth, viewHeigth);
                // This is only reached for categoryId 5 when the item is not owned, so margin is
                // 45 here. The download button then starts at (45 + 25 + 96) = 166 * screenRate,
                // to the right of the share buttons.
                downloadParams.setMargins((int) ((margin + 25 + 96) * screenRate), 0, 0, 0);
                downloadParams.gravity = Gravity.CENTER_VERTICAL;
                btn_makeEffect.setLayoutParams(downloadParams);
                btn_makeEffect.setTextColor(Color.WHITE);
                btn_makeEffect.setTypeface(btn_makeEffect.getTypeface(), Typeface.BOLD);
                rl.addView(btn_makeEffect);
            }
            if( contentsInfo.categoryId == 5 ) {
                ImageView download = new ImageView(StoreDetailActivity.this);
                download.setImageResource(R.drawable.dl_icon);
                FrameLayout.LayoutParams downloadIconParams = new FrameLayout.LayoutParams((int) (17 * screenRate), (int) (16 * screenRate));
                // For the unowned category 5 case, margin 45 becomes 172, so the icon sits 6 units
                // inside the 166-start button. When the item is owned, margin is 56 and the icon
                // lands at 183 with no button behind it.
                margin += 127;
                downloadIconParams.setMargins((int) (margin * screenRate), 0, 0, 0);
                downloadIconParams.gravity = Gravity.CENTER_VERTICAL;
                download.setLayoutParams(downloadIconParams);
                rl.addView(download);
            }
            mainLayout.addView(rl);

            LinearLayout liner = new LinearLayout(StoreDetailActivity.this);
            LinearLayout.LayoutParams distacingLiner = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // The bottom margin separates the owned actions from the line below.
            distacingLiner.setMargins( 0, 0, 0, (int)(10* screenRate) );//線との距離
            liner.setLayoutParams( distacingLiner );
            // The owned-item actions depend on category. Category 3 opens icon settings, category
            // 4 opens the music player setup, and category 2 downloads wallpaper with a wide
            // button. Any other category gets a narrow download button next to an icon-use button.
            if (isPurchased || isSelect) {

                if( contentsInfo.categoryId == 3 ){
                    Button downloadBtn = new Button(StoreDetailActivity.this);
                    {
                        downloadBtn.setBackgroundResource(R.drawable.button_red_long);
                        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        downloadBtn.setTextColor(Color.WHITE);
                        downloadBtn.setTypeface(downloadBtn.getTypeface(), Typeface.BOLD);
                        downloadBtn.setText(R.string.purchased_button_use_icons);
                        downloadBtn.setPadding((int) (15 * screenRate), 0, 0, (int) (1.5 * screenRate));
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams((int) (298 * screenRate), (int) (30 * screenRate));
                        burattonParams.setMargins((int) (11 * screenRate), (int) (10 * screenRate), 0, ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                        downloadBtn.setLayoutParams(burattonParams);
                    }
                    downloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                        intent.putExtra("productId", contentsInfo.productId);
                                        intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                        intent.putExtra("corner", contentsInfo.corner);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    downloadBtn.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));

                    ImageView gearImage = new ImageView(StoreDetailActivity.this);
                    gearImage.setImageResource(R.drawable.gearmark);
                    FrameLayout.LayoutParams gearParams = new FrameLayout.LayoutParams((int) (17 * screenRate), (int) (17 * screenRate));
                    gearParams.setMargins((int) (113 * screenRate), (int) (16 * screenRate), 0, 0);
                    gearImage.setLayoutParams(gearParams);
                    FrameLayout ll = new FrameLayout(StoreDetailActivity.this);
                    ll.addView(downloadBtn);
                    ll.addView(gearImage);
                    liner.addView(ll);
                }
                else if( contentsInfo.categoryId == 4){
                    FrameLayout ll = new FrameLayout(StoreDetailActivity.this);
                    int download_width = (int)(290*screenRate);
                    // The button height is one tenth of its width. For example, screenRate 3 gives
                    // 870 px wide and 87 px tall.
                    int download_height = (int)(download_width*0.1f);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    lp.setMargins( (int)(15*screenRate), (int)(10 * screenRate), 0, ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                    ll.setLayoutParams(lp);
                    //音楽player設定ボタン
                    final Button musicSettingButton = new Button(this);
                    musicSettingButton.setLayoutParams(new FrameLayout.LayoutParams(download_width, download_height));
                    musicSettingButton.setBackgroundResource(R.drawable.button_green_long);
                    musicSettingButton.setText(R.string.word_music_player_settings);
                    musicSettingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13*screenRate);
                    musicSettingButton.setTypeface(musicSettingButton.getTypeface(), Typeface.BOLD);
                    musicSettingButton.setTextColor( Color.WHITE );
                    musicSettingButton.setPadding((int) (15 * screenRate),0,0,(int) (1 * screenRate));
                    musicSettingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!AppDelegate.getInstance().isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        SharedPreferences sPref;
                                        Intent intent;
                                        boolean isDisplayed;

                                        sPref = getSharedPreferences("DataSave", MODE_PRIVATE);
                                        isDisplayed = sPref.getBoolean("isMusicConfirmDisplayed", false);
                                        LogUtil.d("Kise_StoreDetail", "表示済みチェック  isMusicConfirmDisplayed  isDisplayed : " + isDisplayed);

                                        // 表示済みの場合（音楽ICON設定へ
                                        if (isDisplayed) {
                                            intent = new Intent(getApplicationContext(), SetMusicWidgetThemeActivity.class);
                                            LogUtil.d("Kise_StoreDetail", "渡すデータ = " + String.valueOf(StoreDetailActivity.this.receiveData));
                                            // This branch was only built when receiveData was
                                            // non-null. The whole product JSON is passed on as the
                                            // "json" extra.
                                            intent.putExtra("json", StoreDetailActivity.this.receiveData.toString());
                                            intent.putExtra("prev_activity", StoreDetailActivity.class.getName());

                                            startActivity(intent);
                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                        }
                                        // 未表示の場合
                                        else {
                                            // 月額会員なら設定前の注意を表示
                                            if (UserData.getInstance().isMember)
                                            {
                                                // One editor serves both buttons. Either button
                                                // marks the music confirmation as shown, so this
                                                // warning appears once per install's DataSave
                                                // preferences. apply() writes asynchronously.
                                                final SharedPreferences.Editor editor = sPref.edit();
                                                final WarningBeforeSettingPopView confirmPopView = new WarningBeforeSettingPopView(StoreDetailActivity.this);
                                                confirmPopView.confirmButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (appDelegate.isClickEvent()) {
                                                            confirmPopView.removeViewFromWindowManager();
                                                            editor.putBoolean("isMusicConfirmDisplayed", true);
                                                            editor.apply();

                                                            LogUtil.d("Kise_StoreDetail", "方法確認ボタン  [isMusicConfirmDisplayed]  表示済み : isMusicConfirmDisplayed");
                                                            // 利用方法へ遷移
                                                            Intent intent = new Intent(StoreDetailActivity.this, WebViewActivity.class);
                                                            intent.putExtra("url", Net.getWebUrl("HelpMusicPlayer"));
                                                            startActivity(intent);
                                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);

                                                        }
                                                    }
                                                });

                                                confirmPopView.settingButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (appDelegate.isClickEvent()) {
                                                            confirmPopView.removeViewFromWindowManager();
                                                            editor.putBoolean("isMusicConfirmDisplayed", true);
                                                            editor.apply();

                                                            LogUtil.d("Kise_StoreDetail", "設定ボタン  [isMusicConfirmDisplayed]  表示済み : isMusicConfirmDisplayed");
                                                            // 音楽プレイヤー設定画面へ遷移
                                                            Intent intent = new Intent(getApplicationContext(), SetMusicWidgetThemeActivity.class);
                                                            LogUtil.d("Kise_StoreDetail", "渡すデータ = " + String.valueOf(StoreDetailActivity.this.receiveData));
                                                            intent.putExtra("json", StoreDetailActivity.this.receiveData.toString());
                                                            intent.putExtra("prev_activity", StoreDetailActivity.class.getName());

                                                            startActivity(intent);
                                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                                        }
                                                    }
                                                });

                                                confirmPopView.setViewToWindowManager();


                                            } else {
                                                Intent settingIntent = new Intent(getApplicationContext(), SetMusicWidgetThemeActivity.class);
                                                LogUtil.d("Kise_StoreDetail", "渡すデータ = " + String.valueOf(StoreDetailActivity.this.receiveData));
                                                settingIntent.putExtra("json", StoreDetailActivity.this.receiveData.toString());
                                                settingIntent.putExtra("prev_activity", StoreDetailActivity.class.getName());
                                                startActivity(settingIntent);
                                                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                            }
                                        }

                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    musicSettingButton.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    ll.addView(musicSettingButton);
                    ImageView mendouImage = new ImageView(StoreDetailActivity.this);
                    {
                        mendouImage.setBackgroundResource(R.drawable.menu_w);
                        mendouImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        float buttonHeight = download_height;
                        // The menu icon is 60% of the button height and 90% of that wide, centred
                        // vertically. For example, an 87 px button gives a 46 by 52 px icon with a
                        // top offset of (87 - 52.2) / 2 = 17 px.
                        float downloadL = buttonHeight * 0.6f;//アイコンが丸いのでheightに合わせる
                        // The resource integer is in design units and is scaled by screenRate like
                        // the other offsets. It is applied as the left margin.
                        float marginR = (int)(getResources().getInteger(R.integer.item_page_button_musicplayer_settings_margin_left)*screenRate);
                        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams((int)(downloadL*0.9f), (int)(downloadL));
                        menuParams.setMargins((int)(marginR), (int)((buttonHeight-downloadL)/2), 0, (int)(2*screenRate));
                        mendouImage.setLayoutParams(menuParams);
                    }
                    ll.addView(mendouImage);
                    liner.addView(ll);
                }
                else if (contentsInfo.categoryId == 2){
                    Button downloadBtn = new Button(StoreDetailActivity.this);
                    {
                        downloadBtn.setBackgroundResource(R.drawable.button_red_long);
                        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        downloadBtn.setTextColor(Color.WHITE);
                        downloadBtn.setTypeface(downloadBtn.getTypeface(), Typeface.BOLD);
                        downloadBtn.setText(getString(R.string.purchased_button_download_wallpaper));
                        downloadBtn.setPadding((int) (15 * screenRate), 0, 0, (int) (3 * screenRate));
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams((int) (298 * screenRate), (int) (30 * screenRate));
                        burattonParams.setMargins((int) (10 * screenRate), (int) (11 * screenRate), (int) (15 * screenRate), ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                        downloadBtn.setLayoutParams(burattonParams);
                    }
                    downloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        DownloadWallPaper();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    downloadBtn.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));

                    ImageView download = new ImageView(StoreDetailActivity.this);
                    download.setImageResource(R.drawable.dl_icon);
                    FrameLayout.LayoutParams downloadIconParams = new FrameLayout.LayoutParams((int) (17 * screenRate), (int) (16 * screenRate));
                    downloadIconParams.setMargins((int) (90 * screenRate), (int) (16.5f * screenRate), 0, 0);
                    download.setLayoutParams(downloadIconParams);
                    FrameLayout ll = new FrameLayout(StoreDetailActivity.this);
                    ll.addView(downloadBtn);
                    ll.addView(download);
                    liner.addView(ll);
                }
                else{
                    Button downloadBtn = new Button(StoreDetailActivity.this);
                    {
                        downloadBtn.setBackgroundResource(R.drawable.button_red03);
                        downloadBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        downloadBtn.setTextColor(Color.WHITE);
                        downloadBtn.setTypeface(downloadBtn.getTypeface(), Typeface.BOLD);
                        downloadBtn.setText(getString(R.string.purchased_button_download_wallpaper));
                        downloadBtn.setPadding((int) (15 * screenRate), 0, 0, (int) (3 * screenRate));
                        FrameLayout.LayoutParams burattonParams = new FrameLayout.LayoutParams((int) (150 * screenRate), (int) (30 * screenRate));
                        burattonParams.setMargins((int) (10 * screenRate), (int) (11 * screenRate), (int) (15 * screenRate), ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                        downloadBtn.setLayoutParams(burattonParams);
                    }
                    downloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;

                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        DownloadWallPaper();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    downloadBtn.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));

                    ImageView download = new ImageView(StoreDetailActivity.this);
                    download.setImageResource(R.drawable.dl_icon);
                    FrameLayout.LayoutParams downloadIconParams = new FrameLayout.LayoutParams((int) (17 * screenRate), (int) (16 * screenRate));
                    downloadIconParams.setMargins((int) (16 * screenRate), (int) (17 * screenRate), 0, 0);
                    download.setLayoutParams(downloadIconParams);
                    FrameLayout ll = new FrameLayout(StoreDetailActivity.this);
                    ll.addView(downloadBtn);
                    ll.addView(download);
                    liner.addView(ll);

                    //アイコン使用ボタン
                    final IconTextView buttonView = new IconTextView(StoreDetailActivity.this);
                    LinearLayout.LayoutParams burattonParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    burattonParams.setMargins(0, (int) (10 * screenRate), 0, ImageUtil.dpToPx(StoreDetailActivity.this, (int)(2*screenRate)));
                    buttonView.setLayoutParams(burattonParams);

                    buttonView.setBackgroundResource(R.drawable.button_red03);
                    buttonView.setBackgroundSize((int) (138*screenRate), (int) (30 * screenRate));
                    buttonView.setChildrenLayoutMargin(-999, -999, (int) (6 * screenRate), -999);
                    buttonView.setIconBackgroundResource(R.drawable.gearmark);
                    buttonView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    buttonView.setIconMargin(-999, -999, (int) (10 * screenRate), -999);
                    buttonView.getText().setText(R.string.purchased_button_use_icons);
                    buttonView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                    buttonView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                        intent.putExtra("productId", contentsInfo.productId);
                                        intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                        intent.putExtra("corner", contentsInfo.corner);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();

                        }
                    });
                    liner.addView(buttonView);
                }
                mainLayout.addView(liner);

                // The free notice is shown only for owned or selected items.
                if(isFree ){
                    TextView thisIsFreeText = new TextView(this);
                    thisIsFreeText.setText(R.string.purchased_no_charge_was_actually_applied);
                    thisIsFreeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                    thisIsFreeText.setTextColor(contentsInfo.fontColor);
                    LinearLayout.LayoutParams loverParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    loverParams.setMargins((int)(10*screenRate), (int)(10*screenRate), (int)(10*screenRate), (int)(12*screenRate));
                    loverParams.gravity = Gravity.CENTER_HORIZONTAL;
                    thisIsFreeText.setLayoutParams(loverParams);
                    mainLayout.addView(thisIsFreeText);
                }
            }

            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
            mainParams.setMargins(0, 0, 0, ImageUtil.dpToPx(StoreDetailActivity.this, 20));
            mainParams.gravity = Gravity.CENTER_HORIZONTAL;
            mainLayout.setLayoutParams(mainParams);

            linearLayout.addView(mainLayout);

            // Categories other than 5, 4 and 2 get the warning block. These categories drop
            // mainLayout's 20 dp bottom margin so the warning sits directly under it. lp2 is the
            // same object as mainParams.
            if( contentsInfo.categoryId != 5 && contentsInfo.categoryId != 4 && contentsInfo.categoryId != 2 ) {
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
                lp2.setMargins(0, 0, 0, 0);
                mainLayout.setLayoutParams(lp2);

                TextView textTitle = new TextView(StoreDetailActivity.this);
                // When billing is stopped, the heading switches to the second warning title. The
                // body texts below stay the same.
                if (isStopBilling)
                {
                    //停止フラグON時は見出しを差し替える
                    textTitle.setText(getString(R.string.purchased_android8_warning_title2));
                }
                else
                {
                    textTitle.setText(getString(R.string.purchased_android8_warning_title));
                }
                textTitle.setTextColor(Color.RED);
                // This one size is shared by the heading and both warning paragraphs so they
                // match.
                final float textSize = 14f;
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                // The heading's top padding scales with screenRate and separates it from
                // mainLayout.
                int padding = (int) ((5 * screenRate));
                textTitle.setPadding(0, padding, 0, 0);
                LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramTitle.gravity = Gravity.CENTER_HORIZONTAL;
                textTitle.setLayoutParams(paramTitle);
                linearLayout.addView(textTitle);

                //FAQリンク用TextView
                final TextView assertText00 = new TextView(StoreDetailActivity.this);
                //文字色
                assertText00.setTextColor(Color.BLACK);
                //link付きテキスト
                StringBuilder assertMsg00_buf = new StringBuilder();
                assertMsg00_buf.append(getString(R.string.purchased_android8_warning_text));
                SpannableString assertMsg00 = new SpannableString(assertMsg00_buf);
                //太字にする文字列
                String bold_text_01 = getString(R.string.purchased_android8_warning_bold_start_01);
                String bold_text_02 = getString(R.string.purchased_android8_warning_bold_start_02);
                // Colouring characters 0 to 1 requires the warning string to be at least one
                // character long.
                assertMsg00.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//先頭1文字だけ赤色に変える
                // Each bold string must occur inside the warning text. Otherwise indexOf gives -1
                // and setSpan throws for a negative start. The same rule applies to the link text
                // below.
                assertMsg00.setSpan(new StyleSpan(Typeface.BOLD), assertMsg00_buf.indexOf(bold_text_01), assertMsg00_buf.indexOf(bold_text_01) + bold_text_01.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                assertMsg00.setSpan(new StyleSpan(Typeface.BOLD), assertMsg00_buf.indexOf(bold_text_02), assertMsg00_buf.indexOf(bold_text_02) + bold_text_02.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //リンク文字を設定
                String link_text = getString(R.string.purchased_android8_warning_faq_link_start);
                // INCLUSIVE_INCLUSIVE makes the span grow if text is inserted at either end. On
                // tap, the link colour drops to alpha 100 as pressed feedback, until the next
                // setLinkTextColor.
                assertMsg00.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        assertText00.setLinkTextColor(Color.argb(100, 0, 159, 252));
                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent.putExtra("url", Net.getWebUrl("ShortcutIconAttention"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                        menuView.removeViewFromWindowManager(false);//メニューを閉じる
                    }
                }, assertMsg00_buf.indexOf(link_text), assertMsg00_buf.indexOf(link_text) + link_text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                assertText00.setText(assertMsg00);
                assertText00.setLinkTextColor(Color.argb(255, 0, 159, 252));//本来のリンクの色
                assertText00.setHighlightColor(Color.argb(0, 255, 255, 255));
                // A ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
                // The transparent highlight colour above hides the default press background.
                assertText00.setMovementMethod(LinkMovementMethod.getInstance());
                //文字サイズ
                assertText00.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                //行間を調整
                assertText00.setLineSpacing(0, 1.3f);
                assertText00.setPadding((int) (10 * screenRate), (int) (3 * screenRate), (int) (10 * screenRate), (int) (5 * screenRate));
                //レイアウトパラメータ
                LinearLayout.LayoutParams assertLayout00 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The label uses assertLayout00, which has MATCH_PARENT width, so the text spans
                // the page.
                mainParams.gravity = Gravity.CENTER_HORIZONTAL;
                assertText00.setLayoutParams(assertLayout00);
                //Viewに貼る
                linearLayout.addView(assertText00);

                /***警告文2行目***/
                final TextView assertText01 = new TextView(StoreDetailActivity.this);
                //文字色
                assertText01.setTextColor(Color.BLACK);
                //link付きテキスト
                SpannableString assertMsg01 = new SpannableString(getString(R.string.purchased_android8_warning_text01));
                String link_text01 = getString(R.string.purchased_android8_warning_here_link_start);
                assertMsg01.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //リンク文字を設定
                assertMsg01.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        assertText01.setLinkTextColor(Color.argb(100, 0, 159, 252));
                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent.putExtra("url", Net.getWebUrl("IconUnableAddHomeScreen"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                        menuView.removeViewFromWindowManager(false);//メニューを閉じる
                    }
                }, assertMsg01.toString().indexOf(link_text01), assertMsg01.toString().indexOf(link_text01) + link_text01.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                assertText01.setText(assertMsg01);
                assertText01.setLinkTextColor(Color.argb(255, 0, 159, 252));//本来のリンクの色
                assertText01.setHighlightColor(Color.argb(0, 255, 255, 255));
                assertText01.setMovementMethod(LinkMovementMethod.getInstance());
                //文字サイズ
                assertText01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                //行間を調整
                assertText01.setLineSpacing(0, 1.3f);
                // The top padding here is a fixed 10 dp, while the other sides scale with
                // screenRate.
                assertText01.setPadding((int) (10 * screenRate), ImageUtil.dpToPx(this,10), (int) (10 * screenRate), (int) (7 * screenRate));
                //レイアウトパラメータ
                LinearLayout.LayoutParams assertLayout01 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mainParams.gravity = Gravity.CENTER_HORIZONTAL;
                assertText01.setLayoutParams(assertLayout01);
                //Viewに貼る
                linearLayout.addView(assertText01);
                /***警告文2行目終わり***/
            }

            LinearLayout.LayoutParams liner2 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

            //壁紙サイズ表示
            if( contentsInfo.categoryId != 3 && contentsInfo.categoryId != 4 ){
                int marginTop;
                int paddingTop;
                // Categories 1 and others outside 2, 3, 4 and 5 pull the size label up by 5 *
                // screenRate with a negative margin. Categories 5 and 2 pad it down instead.
                if( contentsInfo.categoryId != 5 && contentsInfo.categoryId != 2 ) {
                    marginTop = (int) (-5 * screenRate);
                    paddingTop = 0;
                }else{
                    paddingTop = (int) (5 * screenRate);
                    marginTop = 0;
                }

                String subName = null;
                // With both URLs, both sizes go on one line. With neither, subName stays null, no
                // label is added, and mainLayout keeps its current bottom margin.
                if( isExistWallPaperUrl(4) && isExistWallPaperUrl(8))
                    subName = getString(R.string.word_wallpaper_size) + "：1080×1920／1125×2436";
                else if( isExistWallPaperUrl(4) )
                    subName = getString(R.string.word_wallpaper_size) + "：1080×1920";
                else if( isExistWallPaperUrl(8) )
                    subName = getString(R.string.word_wallpaper_size) + "：1125×2436";

                if( subName != null ) {
                    TextView textView01 = new TextView( this );
                    textView01.setText( subName );
                    textView01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                    textView01.setTextColor(Color.RED); // 赤文字
                    textView01.setGravity(Gravity.START );
                    textView01.setPadding((int)(10*screenRate), paddingTop, (int)(10*screenRate), (int)(5*screenRate));
                    liner2.gravity = Gravity.CENTER_HORIZONTAL;
                    liner2.setMargins(0, marginTop, 0, 0);
                    textView01.setLayoutParams(liner2);
                    linearLayout.addView(textView01);

                    // The bottom margin of mainLayout is zeroed only when a size label follows it.
                    LinearLayout.LayoutParams fl0lp2 = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
                    fl0lp2.setMargins(0, 0, 0, 0);
                    mainLayout.setLayoutParams(fl0lp2);
                }
            }

            // Category 5 shows neither the wallpaper grid nor the icon grid.
            if (contentsInfo.categoryId != 5) {
                //////////壁紙一覧
                if( contentsInfo.categoryId == 1 || contentsInfo.categoryId == 2 ) {
                    final LinearLayout wallpaperTitle = new LinearLayout( StoreDetailActivity.this );
                    wallpaperTitle.setOrientation( LinearLayout.VERTICAL );
                    wallpaperTitle.setBackgroundColor( contentsInfo.bgColor );
                    LinearLayout.LayoutParams BGParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    BGParams.gravity = Gravity.CENTER_HORIZONTAL;
                    wallpaperTitle.setLayoutParams( BGParams );

                    //壁紙というタイトル
                    final TextView tvName8 = new TextView( StoreDetailActivity.this );
                    tvName8.setText(getString(R.string.purchased_tab_lock_home_screen_wallpaper));
                    tvName8.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    tvName8.setTextColor(contentsInfo.fontColor);
                    tvName8.setTypeface(tvName8.getTypeface(), Typeface.BOLD);
                    tvName8.setBackgroundColor(contentsInfo.bgColor);
                    LinearLayout.LayoutParams param8 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    param8.setMargins( 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ), 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ) );
                    param8.gravity = Gravity.CENTER_HORIZONTAL;
                    tvName8.setLayoutParams( param8 );
                    wallpaperTitle.addView(tvName8);
                    linearLayout.addView( wallpaperTitle );
                }

                // wallpaperLinear is created once and reused on later calls. Its previous grid is
                // cleared before a new one is added.
                if (wallpaperLinear == null) {
                    wallpaperLinear = new LinearLayout( StoreDetailActivity.this );
                    wallpaperLinear.setOrientation( LinearLayout.VERTICAL );
                }

                // Clearing keeps a single grid in the reused container.
                wallpaperLinear.removeAllViewsInLayout();
                // A new RecyclerView is created on each call. Only the container is reused.
                RecyclerView itemList = new RecyclerView( StoreDetailActivity.this );
                int spanCount = 2;
                // A single wallpaper uses one column, so it is not left alone in a half-width
                // cell. The decoration still gives position 0 no left inset.
                if( contentsInfo.wallpapersImage.size() < 2 ) spanCount = 1;
                itemList.setLayoutManager( new GridLayoutManager( StoreDetailActivity.this, spanCount));

                itemList.addItemDecoration(new RecyclerView.ItemDecoration(){
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                        outRect.top = (int)(16*screenRate);
                        outRect.bottom = 0;

                        outRect.right=0;
                        // Only items at odd positions, the second column, get a left inset of 12 *
                        // screenRate. The first column and a single-column grid keep left at 0.
                        // Every item gets the same top inset, which the height calculation below
                        // counts once per row.
                        int p =parent.getChildLayoutPosition(view);
                        if((p+1)%2==0) {

                            outRect.left = (int)(12*screenRate);
                        }
                    }
                });

                int resolutionId = UserData.getInstance().resolutionId;
                // This is the number of grid rows, rounding up for an odd count. For example, 3
                // wallpapers gives 1.5 + 0.5 = 2 rows, and 4 gives 2.5, truncated to 2. With 0
                // wallpapers it truncates to 0, and the next line raises that to 1 so the list
                // keeps one row of height.
                int itemCount = (int)( contentsInfo.wallpapersImage.size() / 2f + 0.5f );
                // This floor keeps the list visible with at least one row of height.
                if( itemCount == 0 ) itemCount = 1;
                LogUtil.d("Kise_StoreDetail", "壁紙段数" + itemCount);
                LogUtil.d("Kise_StoreDetail","wallpapersImage.size()" + (contentsInfo.wallpapersImage.size()/2));
                // The list height is fixed up front, because nested scrolling is off and every row
                // must fit. Each row is wallpaperWidth / 2.5, scaled by the aspect height for the
                // user's resolution, plus the 16 * screenRate top inset from the item decoration
                // above. Keep that 16 in step with outRect.top. For example, a base of 400 px with
                // factor 1.5 and screenRate 2 gives (600 + 32) * rows.
                double calHeight = wallpaperWidth / 2.5;
                calHeight = calHeight * UserData.getInstance().getAspectRatioHeightWithResolutionId( resolutionId );//幅の定数を縦横比に合わせる
                calHeight = calHeight + (int) (16 * screenRate);
                calHeight = calHeight * itemCount;
                // The grid takes the computed height. Its width wraps its content.
                LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, (int) calHeight);
                param3.gravity = Gravity.CENTER_HORIZONTAL;
                itemList.setLayoutParams(param3);

                wallpaperLinear.addView(itemList);

                RecyclerItemClickListener itemListener = new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    // アイテムクリック
                    @Override
                    public void onItemClick(int position) {
                        if (!appDelegate.isClickEvent()) return;

                        StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                StoreDetailActivity.this,
                                new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                            @Override
                            public void onResult(boolean agreed) {
                                if (agreed) {
                                    // Tapping a wallpaper follows the main button's rules. Members
                                    // get the select pop. Non-members buy only when salesFormat is
                                    // 0 and billing runs, or see the monthly intro when it is 1.
                                    // Owned items download.
                                    if (!isPurchased && !isSelect) {
                                        if (isMember) {
                                            showItemSelectPopView();
                                        } else if (contentsInfo.salesFormat == 0) {
                                            if (!isStopBilling) {
                                                buyPageItem();
                                            }
                                        } else if (contentsInfo.salesFormat == 1) { //月額販売のみ
                                            Intent intent = new Intent(StoreDetailActivity.this, MonthlyIntroduceActivity.class);
                                            StoreDetailActivity.this.startActivity(intent);
                                            StoreDetailActivity.this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                        }
                                    } else {
                                        DownloadWallPaper();
                                    }
                                }
                            }
                        });
                        StoreDetailActivity.this.confirmTermsPop.show();

                    }
                });
                WallpaperImageAdapter adapter = new WallpaperImageAdapter(this, screenRate, wallpaperWidth, contentsInfo.productId, contentsInfo.wallpapersImage );
                itemList.addOnItemTouchListener(itemListener);
                itemList.setAdapter(adapter);
                // The outer scroll view does all scrolling. That is why the grid height above is
                // precomputed to show every row.
                itemList.setNestedScrollingEnabled( false );

                ////////壁紙説明文
                if( contentsInfo.categoryId == 1 || contentsInfo.categoryId == 2 ) {
                    TextView textView2 = new TextView(StoreDetailActivity.this);
                    textView2.setText(getString(R.string.purchased_description_1));
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                    textView2.setTextColor( Color.argb( 255, 192, 192, 192 ) ); // 灰色
                    LinearLayout.LayoutParams param8 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    param8.setMargins(ImageUtil.dpToPx(StoreDetailActivity.this, 10), ImageUtil.dpToPx(StoreDetailActivity.this, 15), ImageUtil.dpToPx(StoreDetailActivity.this, 20), ImageUtil.dpToPx(StoreDetailActivity.this, 12));
                    param8.gravity = Gravity.CENTER_HORIZONTAL;
                    textView2.setLayoutParams( param8 );
                    wallpaperLinear.addView(textView2);

                    linearLayout.addView(wallpaperLinear);
                }

                ///ここからアイコン
                if( contentsInfo.categoryId != 2 ) {
                    //タイトル
                    final LinearLayout wrapper = new LinearLayout( StoreDetailActivity.this );
                    wrapper.setOrientation( LinearLayout.VERTICAL );
                    wrapper.setBackgroundColor( contentsInfo.bgColor ); // 背景色設定
                    LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ); // 横幅MATCH_PARENT
                    param4.gravity = Gravity.CENTER_HORIZONTAL; // 中央
                    wrapper.setLayoutParams(param4);

                    final TextView tvName4 = new TextView( StoreDetailActivity.this );
                    // Category 4 uses the character list title. Others use the icon list title.
                    if (contentsInfo.categoryId == 4)
                        tvName4.setText( R.string.purchased_tab_character_list );
                    else
                        tvName4.setText(R.string.purchased_tab_icon_list);

                    tvName4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    tvName4.setTextColor(contentsInfo.fontColor);
                    tvName4.setTypeface(tvName4.getTypeface(), Typeface.BOLD);
                    tvName4.setBackgroundColor(contentsInfo.bgColor);
                    LinearLayout.LayoutParams param4_01 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    param4_01.setMargins( 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ), 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ) );
                    param4_01.gravity = Gravity.CENTER_HORIZONTAL;
                    tvName4.setLayoutParams(param4_01);
                    wrapper.addView(tvName4);
                    linearLayout.addView( wrapper );

                    if (iconLinear == null) {
                        iconLinear = new LinearLayout( StoreDetailActivity.this );
                        iconLinear.setOrientation( LinearLayout.VERTICAL );
                    }
                    //アイコンレイアウト開始

                    iconLinear.removeAllViewsInLayout();

                    // Category 4 adds a one-line description above the character grid.
                    if( contentsInfo.categoryId == 4 ) {
                        final AutoWidthFitFontSizeTextView textView = new AutoWidthFitFontSizeTextView( this );
                        textView.setText( R.string.purchased_description_2 );
                        textView.setTextColor( Color.argb( 255, 128, 128, 128 ) ); // 灰色

                        //文字列の幅を測り、画面幅の80%までに収める
                        Paint paint = new Paint();
                        // The text is measured at 14 dp and capped at 80% of screenWidth. The
                        // height is 7% of the width. For example, screenWidth 1080 caps the width
                        // at 864 px and gives 60 px of height.
                        paint.setTextSize( ImageUtil.dpToPx( StoreDetailActivity.this, 14 ) );
                        int wWidth = (int) paint.measureText( textView.getText().toString() );
                        // The 80% cap keeps long text inside the screen.
                        int checkWidth = (int) (screenWidth * 0.8f);
                        // Shorter text keeps its measured width.
                        if( wWidth >= checkWidth ) wWidth = checkWidth;
                        LogUtil.d( "Kise_StoreDetail", "scereenWidth : " + screenWidth);

                        textView.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                        // The height is tied to the width, so it shrinks with short text.
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( wWidth, (int)(wWidth*0.07f) );
                        param.gravity = Gravity.CENTER_HORIZONTAL;
                        param.setMargins( ImageUtil.dpToPx( StoreDetailActivity.this, 10 ), ImageUtil.dpToPx( StoreDetailActivity.this, 12 ), ImageUtil.dpToPx( StoreDetailActivity.this, 10 ), 0 );
                        textView.setLayoutParams( param );
                        iconLinear.addView( textView );
                    }

                    // A new RecyclerView is created on each call, while iconLinear is reused.
                    RecyclerView iconListView = new RecyclerView( this );
                    int iconListHeight = 0;
                    float iconSize;

                    // Icons use a 4-column grid of 66 px cells. Characters use 3 columns of 93.5
                    // px cells.
                    if (contentsInfo.categoryId != 4) {
                        // These are icon rows for a 4-wide grid, rounded up. For example, 4 icons
                        // gives 1.75, so 1 row; 5 gives 2.0, so 2 rows; 9 gives 3.0, so 3 rows.
                        // Any remainder of 1 to 3 adds at least 0.25 + 0.75 and pushes the value
                        // to the next whole row.
                        itemCount = (int)( contentsInfo.iconsImage.size() / 4f + 0.75f );
                        if( itemCount == 0 ) itemCount = 1;
                        // The row height is truncated before multiplying. For example, screenRate
                        // 2.5 gives 190 px per row, so 3 rows make 570 px.
                        iconListHeight = (int)(76 * screenRate) * itemCount;
                        LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconListHeight);
                        param6.setMargins( 0, 0, (int) (10 * screenRate), (int) (8*screenRate));
                        iconListView.setLayoutParams( param6 );
                        spanCount = 4;
                        iconSize = 66.0f;

                    } else {
                        // Music characters always use corner 0. This overwrites contentsInfo, so
                        // later intents that pass corner also send 0.
                        this.contentsInfo.corner = 0;
                        // These are rows for the 3-wide character grid, again rounded up. For
                        // example, 3 gives 1.75, so 1 row; 4 gives 2.08, so 2 rows; 7 gives 3.08,
                        // so 3 rows. A remainder of 1 or 2 adds at least 0.33 + 0.75, which is
                        // enough to reach the next row.
                        itemCount = (int)( contentsInfo.iconsImage.size() / 3f + 0.75f );
                        if( itemCount == 0 ) itemCount = 1;
                        // For example, screenRate 2.5 gives 258 px per row (103.5 * 2.5 = 258.75,
                        // truncated).
                        iconListHeight = (int)(103.5f*screenRate) * itemCount;
                        LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, iconListHeight);
                        param6.setMargins( 0, 0, (int) (4.5f * screenRate), (int) (10 * screenRate) );
                        iconListView.setLayoutParams( param6 );
                        spanCount = 3;
                        iconSize = 93.5f;
                    }

                    iconListView.setLayoutManager( new GridLayoutManager( this, spanCount));

                    RecyclerItemClickListener iconListener = new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                        // アイテムクリック
                        @Override
                        public void onItemClick(int position) {
                            if (!appDelegate.isClickEvent()) return;

                            // In category 4, tapping a character always opens its animated
                            // preview, whether or not the item is owned.
                            if( contentsInfo.categoryId == 4){
                                int listSize = animIconList.size();
                                // Positions at or past the map size reuse the last key (size - 1),
                                // so a grid with more cells than entries in animIconList still
                                // opens a preview. With an empty map the key becomes -1, the
                                // lookup finds no entry, and null is passed to the pop view.
                                int charaIndex = position >= listSize ? listSize - 1 : position;
                                // Each tap creates a new preview view and replaces the stored
                                // reference.
                                musicWidgetCharaPreviewPopView = new MusicWidgetCharaPreviewPopView( StoreDetailActivity.this, contentsInfo.productId, animIconList.get(charaIndex), 200 );
                                musicWidgetCharaPreviewPopView.setViewToWindowManager();
                            }else{
                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            if (!isPurchased && !isSelect) {
                                                if (isMember) {
                                                    showItemSelectPopView();
                                                } else if (contentsInfo.salesFormat == 0) {
                                                    // When billing is stopped, an unowned tap by a
                                                    // non-member does nothing.
                                                    if (!isStopBilling) {
                                                        buyPageItem();
                                                    }
                                                } else if (contentsInfo.salesFormat == 1) { //月額販売のみ
                                                    Intent intent = new Intent(StoreDetailActivity.this, MonthlyIntroduceActivity.class);
                                                    StoreDetailActivity.this.startActivity(intent);
                                                    StoreDetailActivity.this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                                }
                                            } else {
                                                Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                                intent.putExtra("productId", contentsInfo.productId);
                                                intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                                // Only the grid tap passes scrollPos. The button
                                                // paths open icon settings without it.
                                                intent.putExtra("scrollPos", position);
                                                intent.putExtra("corner", contentsInfo.corner);
                                                StoreDetailActivity.this.startActivity(intent);
                                                overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                            }
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();
                            }
                        }
                    });

                    // The type becomes 4 for owned or selected items and for every category 4
                    // list. Otherwise it stays 0.
                    int iconAdapterType = 0;//0だとicon
                    if (isPurchased || isSelect) iconAdapterType = 4;
                    if( contentsInfo.categoryId == 4) iconAdapterType = 4;

                    IconImageAdapter iconAdapter = new IconImageAdapter(this, iconAdapterType, screenRate, contentsInfo.productId, contentsInfo.iconsImage, iconSize, contentsInfo.corner);
                    iconListView.addOnItemTouchListener(iconListener);
                    iconListView.setAdapter(iconAdapter);
                    // The fixed height above is what makes all icon rows visible.
                    iconListView.setNestedScrollingEnabled( false );
                    // The icon list is added to the page after the category 4 description, so it
                    // appears below it.
                    iconLinear.addView( iconListView );
                    linearLayout.addView(iconLinear);
                }
            }

            //おすすめアイコンパック
            if (iconData != null) {

                LinearLayout wrapperOther = new LinearLayout( StoreDetailActivity.this );
                wrapperOther.setOrientation( LinearLayout.VERTICAL );
                wrapperOther.setBackgroundColor( contentsInfo.bgColor );
                LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                param5.gravity = Gravity.CENTER_HORIZONTAL; // 中央
                wrapperOther.setLayoutParams(param5);

                final TextView tvName5 = new TextView( StoreDetailActivity.this );
                tvName5.setText(R.string.purchased_icon_pack_for_you);
                tvName5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                tvName5.setTextColor(contentsInfo.fontColor);
                tvName5.setTypeface(tvName5.getTypeface(), Typeface.BOLD);
                tvName5.setBackgroundColor(contentsInfo.bgColor);
                LinearLayout.LayoutParams param5_01 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                param5_01.setMargins( 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ), 0, ImageUtil.dpToPx( StoreDetailActivity.this, 3 ) );
                param5_01.gravity = Gravity.CENTER_HORIZONTAL;
                // The title has 3 dp above and below, matching the other section titles.
                tvName5.setLayoutParams( param5_01 );
                wrapperOther.addView(tvName5);

                linearLayout.addView( wrapperOther );

                // The whole frame is the tap target for opening the pack. Its buttons handle their
                // own taps.
                final FrameLayout rl2 = new FrameLayout( StoreDetailActivity.this );
                rl2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!appDelegate.isClickEvent()) return;
                        Intent intent = new Intent(getApplication(), StoreDetailActivity.class);
                        intent.putExtra("json", iconData.toString());
                        startActivity(intent);
                        // Every screen change uses the same slide-in transition.
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                    }
                });

                CachedImageView posterImg = new CachedImageView( StoreDetailActivity.this );
                CmdPreviewImg posterPathImg = new CmdPreviewImg();
                posterPathImg.path = contentsInfo.iconUrl;
                posterImg.setUrl( contentsInfo.iconUrl, posterPathImg );
                // The poster is 144 by 218 design units. The text and buttons start at x = 160 to
                // its right.
                FrameLayout.LayoutParams param_log = new FrameLayout.LayoutParams( (int) (144 * screenRate), (int) (218 * screenRate) );
                param_log.setMargins( (int) (8 * screenRate), 0, 0, 0 );
                posterImg.setLayoutParams( param_log );
                rl2.addView( posterImg );

                final TextView textView1 = new TextView( StoreDetailActivity.this );
                textView1.setText( R.string.purchased_absolutely_stunning );
                textView1.setTextSize( TypedValue.COMPLEX_UNIT_PX, screenRate*13 );
                textView1.setTextColor( Color.argb( 255, 128, 128, 128 ) ); // 灰色
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( (int) (160 * screenRate), (int) (32 * screenRate) );
                param.setMargins( (int) (160 * screenRate), (int) (32 * screenRate), 0, 0 );
                textView1.setLayoutParams( param );
                rl2.addView( textView1 );

                final TextView yearSaleName = new TextView( StoreDetailActivity.this );
                yearSaleName.setMaxLines( 3 );
                yearSaleName.setEllipsize( TextUtils.TruncateAt.END );
                yearSaleName.setText( contentsInfo.iconName );
                yearSaleName.setTextSize( TypedValue.COMPLEX_UNIT_PX, 16 * screenRate );
                yearSaleName.setTextColor( Color.BLACK );
                yearSaleName.setTypeface( yearSaleName.getTypeface(), Typeface.BOLD );
                FrameLayout.LayoutParams param5I = new FrameLayout.LayoutParams( (int) (160 * screenRate), (int) (56 * screenRate) );
                param5I.setMargins( (int) (160 * screenRate), (int) (72 * screenRate), 0, 0 );
                yearSaleName.setLayoutParams( param5I );
                rl2.addView( yearSaleName );

                Button useIconButton = null;
                // For the pack: purchased shows the gray label plus use. Members see select, or
                // selected plus use once chosen. Non-members see the price for iconSalesFormat 0
                // or monthly-only for 1. Other formats show no button.
                if (isIconPurchased) {
                    IconTextView purchasedView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams purchasedParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    purchasedParams.setMargins((int) (165 * screenRate), (int) (131 * screenRate), 0, 0);
                    purchasedView.setLayoutParams(purchasedParams);
                    purchasedView.setBackgroundResource(R.drawable.button_gray02);
                    purchasedView.setBackgroundSize((int) (140 * screenRate), (int) (30 * screenRate));
                    purchasedView.setIconImageResource(R.drawable.checkmark);
                    purchasedView.getIcon().setScaleType(ImageView.ScaleType.FIT_CENTER);
                    purchasedView.setIconSize((int) (17 * screenRate), (int) (19 * screenRate));
                    purchasedView.setIconMargin(-999, -999, (int) (5 * screenRate), (int) (1 * screenRate));
                    purchasedView.getText().setText(R.string.purchased_button_purchased);
                    purchasedView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                    // Being clickable lets this label take the tap instead of the frame behind it.
                    purchasedView.setClickable(true);
                    rl2.addView(purchasedView);

                    IconTextView useIconView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams useIconParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    useIconParams.setMargins((int) (165 * screenRate), (int) (174 * screenRate), 0, 0);
                    useIconView.setLayoutParams(useIconParams);
                    useIconView.setBackgroundResource(R.drawable.button_red03);
                    useIconView.setBackgroundSize((int) (140 * screenRate), (int) (30 * screenRate));
                    useIconView.setIconBackgroundResource(R.drawable.gearmark);
                    useIconView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    useIconView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                    useIconView.getText().setText(R.string.purchased_button_use_icons);
                    useIconView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                    useIconView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    useIconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                        // The pack buttons send iconProductId, not the page's
                                        // productId.
                                        intent.putExtra("productId", contentsInfo.iconProductId);
                                        intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                        intent.putExtra("corner", contentsInfo.corner);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    rl2.addView(useIconView);
                } else if (isMember) {
                    if (!isIconSelect) {
                        IconTextView selectView = new IconTextView(StoreDetailActivity.this);
                        FrameLayout.LayoutParams selectParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        selectParams.setMargins((int) (170 * screenRate), (int) (131 * screenRate), 0, 0);
                        selectView.setLayoutParams(selectParams);
                        selectView.setBackgroundResource(R.drawable.button_red);
                        selectView.setBackgroundSize((int) (126 * screenRate), (int) (30 * screenRate));
                        selectView.setIconBackgroundResource(R.drawable.icon_heart_white);
                        selectView.setIconSize((int) (16 * screenRate), (int) (15 * screenRate));
                        selectView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                        selectView.getText().setText(R.string.purchased_button_select);
                        selectView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                        selectView.setOnTouchListener(new LightingFilterOnTouchListener(
                                LightingFilterOnTouchListener.FilterType.DARK));
                        selectView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!appDelegate.isClickEvent()) return;
                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            showIconSelectPopView();
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();
                            }
                        });
                        rl2.addView(selectView);
                    } else {
                        // Once chosen, the select button is replaced by a static selected label.
                        Button selectedButton = new Button(StoreDetailActivity.this);
                        selectedButton.setTextColor(Color.WHITE);
                        selectedButton.setTypeface(selectedButton.getTypeface(), Typeface.BOLD);
                        selectedButton.setBackgroundResource(R.drawable.purchased);
                        selectedButton.setText(getString(R.string.purchased_button_selected));
                        selectedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        selectedButton.setPadding((int) (15 * screenRate), 0, 0,
                                (int) (1 * screenRate) + (int) (3 * screenRate));
                        FrameLayout.LayoutParams selectedParams = new FrameLayout.LayoutParams((int) (140 * screenRate), (int) (30 * screenRate));
                        selectedParams.setMargins((int) (165 * screenRate), (int) (131 * screenRate), 0, 0);
                        selectedButton.setLayoutParams(selectedParams);
                        rl2.addView(selectedButton);

                        useIconButton = new Button(StoreDetailActivity.this);
                        useIconButton.setTextColor(Color.WHITE);
                        useIconButton.setTypeface(useIconButton.getTypeface(), Typeface.BOLD);
                        useIconButton.setBackgroundResource(R.drawable.icon_use);
                        useIconButton.setText(getString(R.string.purchased_button_use_icons));
                        useIconButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * screenRate);
                        useIconButton.setPadding((int) (15 * screenRate), 0, 0,
                                (int) (1 * screenRate) + (int) (1.5 * screenRate));
                        FrameLayout.LayoutParams useIconParams = new FrameLayout.LayoutParams((int) (140 * screenRate), (int) (30 * screenRate));
                        useIconParams.setMargins((int) (165 * screenRate), (int) (174 * screenRate), 0, 0);
                        useIconButton.setLayoutParams(useIconParams);
                        useIconButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!appDelegate.isClickEvent()) return;
                                StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                        StoreDetailActivity.this,
                                        new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                    @Override
                                    public void onResult(boolean agreed) {
                                        if (agreed) {
                                            Intent intent = new Intent(getApplication(), IconSettingsActivity.class);
                                            intent.putExtra("productId", contentsInfo.iconProductId);
                                            intent.putExtra("iconsData", contentsInfo.iconsData.toString());
                                            intent.putExtra("corner", contentsInfo.corner);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                                        }
                                    }
                                });
                                StoreDetailActivity.this.confirmTermsPop.show();
                            }
                        });
                        useIconButton.setOnTouchListener(new LightingFilterOnTouchListener(
                                LightingFilterOnTouchListener.FilterType.DARK));
                    }
                    // useIconButton is only non-null in the selected branch just above.
                    if (useIconButton != null) {
                        rl2.addView(useIconButton);
                    }
                } else if (contentsInfo.iconSalesFormat == 0) {
                    IconTextView priceView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams priceParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    priceParams.setMargins((int) (170 * screenRate), (int) (130 * screenRate), 0, 0);
                    priceView.setLayoutParams(priceParams);
                    priceView.setBackgroundResource(R.drawable.button_red03);
                    priceView.setBackgroundSize((int) (126 * screenRate), (int) (28 * screenRate));
                    priceView.setIconBackgroundResource(R.drawable.icon_white_price);
                    priceView.setIconSize((int) (17 * screenRate), (int) (17 * screenRate));
                    priceView.setIconMargin(-999, -999, (int) (5 * screenRate), -999);
                    priceView.getText().setText(contentsInfo.iconPrice);
                    priceView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                    priceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.confirmTermsPop = new ConfirmTermsOfServicePopView(
                                    StoreDetailActivity.this,
                                    new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
                                @Override
                                public void onResult(boolean agreed) {
                                    if (agreed) {
                                        buyIconPack();
                                    }
                                }
                            });
                            StoreDetailActivity.this.confirmTermsPop.show();
                        }
                    });
                    priceView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    rl2.addView(priceView);
                } else if (contentsInfo.iconSalesFormat == 1) { //月額販売のみの場合
                    IconTextView monthlyView = new IconTextView(StoreDetailActivity.this);
                    FrameLayout.LayoutParams monthlyParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    monthlyParams.setMargins((int) (170 * screenRate), (int) (130 * screenRate), 0, 0);
                    monthlyView.setLayoutParams(monthlyParams);
                    monthlyView.setBackgroundResource(R.drawable.button_red03);
                    monthlyView.setBackgroundSize((int) (126 * screenRate), (int) (28 * screenRate));
                    monthlyView.setIconBackgroundResource(R.drawable.icon_heart_white);
                    monthlyView.setIconSize((int) (16 * screenRate), (int) (15 * screenRate));
                    monthlyView.setIconMargin(-999, -999, (int) (3 * screenRate), (int) (1 * screenRate));
                    monthlyView.getText().setText(getString(R.string.purchased_button_monthly_only));
                    monthlyView.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * screenRate);
                    monthlyView.setTextMargin(-999, -999, -999, (int) (2 * screenRate));
                    monthlyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!appDelegate.isClickEvent()) return;
                            StoreDetailActivity.this.startActivity(new Intent(StoreDetailActivity.this, MonthlyIntroduceActivity.class));
                            StoreDetailActivity.this.overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                        }
                    });
                    monthlyView.setOnTouchListener(new LightingFilterOnTouchListener(
                            LightingFilterOnTouchListener.FilterType.DARK));
                    rl2.addView(monthlyView);
                }

                TextView sameIconsText = new TextView(StoreDetailActivity.this);
                sameIconsText.setText(R.string.purchased_same_icons_as_others);
                sameIconsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
                sameIconsText.setTextColor(Color.argb(255, 192, 192, 192)); // 灰色
                FrameLayout.LayoutParams sameIconsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(StoreDetailActivity.this, 32));
                // Its top at 225 places it below the 218-tall poster.
                sameIconsParams.setMargins((int) (8 * screenRate), (int) (225 * screenRate), 0, (int) (8 * screenRate));
                sameIconsText.setLayoutParams(sameIconsParams);
                rl2.addView(sameIconsText);
                linearLayout.addView(rl2);
            }

            //区切り線
            View borderLine = new View(StoreDetailActivity.this);
            borderLine.setBackgroundColor(Color.argb(255, 170, 170, 170));
            // The divider is 1 dp high and inset 10 * screenRate from the left.
            LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(StoreDetailActivity.this, 1));
            borderParams.setMargins((int) (10 * screenRate), 0, 0, (int) (1 * screenRate));
            borderLine.setLayoutParams(borderParams);
            linearLayout.addView(borderLine);

            //おすすめ一覧 停止フラグON時 設置させない。
            if (!isStopBilling) {
                // The recommend section and its border are added only when billing runs.
                LinearLayout recommendLayout = new LinearLayout(StoreDetailActivity.this);
                recommendLayout.setOrientation(LinearLayout.VERTICAL);
                recommendLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView recommendTitle = new TextView(StoreDetailActivity.this);
                recommendTitle.setText(getString(R.string.purchased_tab_recommened));
                recommendTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                recommendTitle.setTextColor(Color.argb(255, 128, 128, 128)); // 灰色
                recommendTitle.setTypeface(recommendTitle.getTypeface(), Typeface.BOLD);
                LinearLayout.LayoutParams recommendTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                recommendTitleParams.setMargins((int) (10 * screenRate), 0, 0, 0);
                recommendTitle.setLayoutParams(recommendTitleParams);
                recommendLayout.addView(recommendTitle);
                linearLayout.addView(recommendLayout);

                // The recommend view is kept on contentsInfo so its scroll position can be read
                // later.
                contentsInfo.recommendView = new RecyclerView(StoreDetailActivity.this);
                LinearLayoutManager manager = new LinearLayoutManager(StoreDetailActivity.this);
                // The recommend row scrolls horizontally inside the vertical page.
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                // The layout manager keeps this pending position and applies it on its first
                // layout pass. That lets the rebuilt recommend row open at the saved index and
                // pixel offset instead of at item 0.
                manager.scrollToPositionWithOffset(contentsInfo.recommendScrollIndex, positionOffset);
                // The layout manager is attached after the pending scroll is set.
                contentsInfo.recommendView.setLayoutManager(manager);
                contentsInfo.recommendView.setPadding(0, 0, (int) (15 * screenRate), 0);
                // With clipToPadding off, items scroll through the 15 * screenRate right padding
                // instead of being cut off.
                contentsInfo.recommendView.setClipToPadding(false);
                LinearLayout.LayoutParams recommendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (140 * screenRate));
                recommendParams.setMargins(0, 0, 0, (int) (10 * screenRate));
                contentsInfo.recommendView.setLayoutParams(recommendParams);
                RecyclerItemClickListener recommendListener = new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    // アイテムクリック
                    @Override
                    public void onItemClick(int position) {
                        if (!appDelegate.isClickEvent()) return;
                        Intent intent = new Intent(getApplication(), StoreDetailActivity.class);
                        // recommendDate must hold JSONObject entries in the same order as
                        // recommendImage, because the tapped adapter position indexes this list
                        // directly.
                        intent.putExtra("json", ((JSONObject) contentsInfo.recommendDate.get(position)).toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                    }
                });
                // The recommend row is built only when billing is not stopped.
                RecommendImageAdapter recommendAdapter = new RecommendImageAdapter(this, screenRate, contentsInfo.recommendImage);
                contentsInfo.recommendView.addOnItemTouchListener(recommendListener);
                // The adapter is set after the touch listener is attached.
                contentsInfo.recommendView.setAdapter(recommendAdapter);
                contentsInfo.recommendView.setNestedScrollingEnabled(false);
                recommendLayout.addView(contentsInfo.recommendView);

                View recommendBorder = new View(StoreDetailActivity.this);
                recommendBorder.setBackgroundColor(Color.argb(255, 170, 170, 170));
                LinearLayout.LayoutParams recommendBorderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(StoreDetailActivity.this, 1));
                recommendBorderParams.setMargins((int) (10 * screenRate), 0, ImageUtil.dpToPx(StoreDetailActivity.this, 10), (int) (1 * screenRate));
                recommendBorder.setLayoutParams(recommendBorderParams);
                linearLayout.addView(recommendBorder);
            }

            //著作権表示 下部の余白は画面幅の25%（最大128dp）
            int bottomSpace = (int) (getResources().getDisplayMetrics().widthPixels * 0.25f);
            // The footer space is the smaller of 25% of the screen width and 128 dp. For example,
            // 1080 px at density 3 gives 270 vs 384, so 270. 1440 px at density 2 gives 360 vs
            // 256, so 256.
            int footerSpace = bottomSpace > ImageUtil.dpToPx(StoreDetailActivity.this, 128) ? ImageUtil.dpToPx(StoreDetailActivity.this, 128) : bottomSpace;
            TextView authorText = new WrapWidthTextView(StoreDetailActivity.this);
            // Both br forms in the author become line breaks, and the © is always prefixed.
            authorText.setText("©" + contentsInfo.author.replaceAll("<br>", "\n").replaceAll("<br />", "\n"));
            authorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            authorText.setTextColor(Color.argb(255, 192, 192, 192)); // 灰色
            LinearLayout.LayoutParams authorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            authorParams.setMargins((int) (10 * screenRate), 0, (int) (10 * screenRate),
                    footerSpace + ImageUtil.dpToPx(StoreDetailActivity.this, 10));
            // The author text is centred and padded below by the footer space plus 10 dp.
            authorParams.gravity = Gravity.CENTER_HORIZONTAL;
            authorText.setLayoutParams(authorParams);
            linearLayout.addView(authorText);

            //前回のスクロール位置へ戻す
            ObservableScrollView scrollLayout = this.mainScrollLayout;
            if (scrollLayout != null) {
                // The scroll is posted so it runs after the new children have been measured.
                // Before that, the content has no height and scrollTo would be clamped to the top.
                // mainScrollLayout is checked again because the Runnable runs later.
                scrollLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mainScrollLayout != null) {
                            mainScrollLayout.scrollTo(0, curScrollY);
                            isUpdateScrollPosition = true;
                        }
                    }
                });
            }
            // A successful build returns here, so the failure view below is never added.
            return;
        }

        //取得失敗時の表示
        TextView failedText = new TextView(this);
        failedText.setText(R.string.purchased_description_3);
        failedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        failedText.setTextColor(Color.argb(255, 170, 170, 170));
        LinearLayout.LayoutParams failedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, height 1920 at density 3 gives (1920 - 210) / 2 - 192 = 663 px above the
        // failure text.
        failedParams.setMargins(0, (int) (screenHeight - ImageUtil.dpToPx(this, 70)) / 2 - ImageUtil.dpToPx(this, 64), 0, 0);
        failedParams.gravity = Gravity.CENTER_HORIZONTAL;
        failedText.setLayoutParams(failedParams);
        linearLayout.addView(failedText);

        // The corner radius is 5 * screenRate, and the frame is centred under the text.
        RoundedFrameLayout retryFrame = new RoundedFrameLayout(this);
        retryFrame.setCornerRadius((int) (5 * screenRate));
        LinearLayout.LayoutParams retryFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryFrameParams.setMargins(0, (int) (5 * screenRate), 0, 0);
        retryFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
        retryFrame.setLayoutParams(retryFrameParams);
        linearLayout.addView(retryFrame);

        Button retryButton = new Button(this);
        retryButton.setText(R.string.purchased_run_again);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setBackgroundColor(Color.argb(255, 170, 170, 170));
        retryButton.setLayoutParams(new LinearLayout.LayoutParams(ImageUtil.dpToPx(this, 240), ViewGroup.LayoutParams.WRAP_CONTENT));
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appDelegate.isClickEvent()) return;
                // connect() is called before the page is cleared and the progress layout is shown.
                connect();
                linearLayout.removeAllViewsInLayout();
                // The progress layout replaces the failure view until the next layout() call.
                progressBarLayout();
            }
        });
        // The retry button uses the LIGHT filter, unlike the DARK filter on other buttons.
        retryButton.setOnTouchListener(new LightingFilterOnTouchListener(
                LightingFilterOnTouchListener.FilterType.LIGHT));
        retryFrame.addView(retryButton);
    }
}
