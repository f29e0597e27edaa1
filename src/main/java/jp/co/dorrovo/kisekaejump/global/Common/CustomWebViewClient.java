/*
 * Turns the web view's navigations into calls on the four abstract hooks a subclass supplies, or
 * into asynchronous server round trips whose callbacks lead back to those hooks. The exam path
 * chains two requests before the score pop-up appears: the answer check, then a refetch of the
 * exam list into UserData. The subscribe path first asks the banner list for the server time, then
 * waits on the shared terms pop-up's listener before the purchase starts. The error flag and the
 * clear-history request live for one page load: onPageStarted clears the first and onPageFinished
 * uses up the second. The saver of the last image is kept so the host can forward permission and
 * activity results to it.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.dorrovo.kisekaejump.global.ConfirmTermsOfServicePopView;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam.CmdExamArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam.CmdExamCheck;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Payment.PaymentPlugin;
import jp.co.dorrovo.kisekaejump.global.Payment.PurchaseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ExternalSchemeUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.SaveToPhotosAlbum;

/**
 * WebViewClient of the app's own pages. Their links with the app's scheme are not loaded but
 * handled here, by the first query key, as the banners' links are (BannerCallBack):
 * <ul>
 * <li>g-kisekaejump://?close, ?top, ?stampcard, ?return: the caller's close, closeToTop,
 * showStampCard and returnToTop</li>
 * <li>g-kisekaejump://?exam=EXAMID&amp;answer=ANSWER: the answer is checked by the server
 * (CmdExamCheck, which answers [{"score": points, "stamp": stamps given}]) and the score shown;
 * its OK shows the stamp card after full marks, else returns to the exam list</li>
 * <li>g-kisekaejump://?subscribe=PRODUCT_ID: unless billing has stopped (UserData.checkStopBilling),
 * the monthly course is bought once the terms are agreed to (setConfirmTermsOfServicePopView)</li>
 * <li>g-kisekaejump://?product=..., ?search=..., ?title=..., ?course: that screen of the app</li>
 * <li>data:image/...;base64,...: the image (a decoration stamp) is saved to the photos</li>
 * </ul>
 * Other links load in the web view. A failed page load is kept for isErorr() until the next page
 * starts.
 */
public abstract class CustomWebViewClient extends WebViewClient {
    private static final String TAG = "Kise_CustomWebView";

    /**
     * Used for intents, strings, the pop-ups and the purchase; the purchase casts it to Activity,
     * so the client must be built with an Activity for subscribe links to work.
     */
    private Context context;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so it reflects only the current load.
     */
    private boolean isError;
    /**
     * One-shot: the first onPageFinished after setClearHistory uses it up and resets it.
     */
    private boolean isClearHistory;
    /**
     * Null until set; while null, subscribe links are swallowed and nothing happens.
     */
    private ConfirmTermsOfServicePopView confirmTermsPop;
    /**
     * Holds only the latest saver; each saved image replaces it, so forwarded results reach the
     * most recent save.
     */
    private SaveToPhotosAlbum saveToPhotosAlbum;
    /**
     * A field rather than a local, because the pop-up's own click listener, created in the same
     * constructor call, has to reach it to remove it.
     */
    private ExamResultPopupView examResultPopupView;

    public CustomWebViewClient(Context context) {
        this.context = context;
    }

    public abstract void close();

    public abstract void closeToTop();

    public abstract void showStampCard();

    public abstract void returnToTop(CustomWebViewClient webViewClient);

    /**
     * The history is cleared once the page being loaded has finished, so back does not return to
     * the pages before it.
     */
    public void setClearHistory() {
        isClearHistory = true;
    }

    public boolean isErorr() {
        return isError;
    }

    public void setConfirmTermsOfServicePopView(ConfirmTermsOfServicePopView confirmTermsPop) {
        this.confirmTermsPop = confirmTermsPop;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.d(TAG, "shouldOverrideUrlLoading " + url);
        // Checked before Uri parsing, since a data URL has no query; returning true stops the web
        // view from navigating to the image.
        if (url.startsWith("data:image/")) {
            saveImage(url);
            return true;
        }
        Uri uri = Uri.parse(url);
        // Any other scheme, such as http or https, returns false so the web view loads the page
        // itself.
        if (!"g-kisekaejump".equals(uri.getScheme())) {
            return false;
        }
        // Keys are tried in this fixed order and the first one present wins, so a link like
        // ?close&top only closes.
        if (uri.getQueryParameter("close") != null) {
            close();
        } else if (uri.getQueryParameter("top") != null) {
            closeToTop();
        } else if (uri.getQueryParameter("stampcard") != null) {
            showStampCard();
        } else if (uri.getQueryParameter("return") != null) {
            returnToTop(this);
        } else if (uri.getQueryParameter("exam") != null) {
            // answer is passed on as null when the link has no answer key.
            checkExam(uri.getQueryParameter("exam"), uri.getQueryParameter("answer"));
        } else if (uri.getQueryParameter("subscribe") != null) {
            subscribe(uri.getQueryParameter("subscribe"));
        } else {
            // The remaining app-scheme links go through ExternalSchemeUtil; a null intent is
            // dropped, but true is still returned so the web view never tries to load the scheme.
            Intent intent = ExternalSchemeUtil.createIntentFromScheme(context, url);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reset before the load begins, so an error from the previous page never carries into this
        // one.
        isError = false;
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Called for the page itself only (not for its images or scripts).
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtil.d(TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
        isError = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Done once the new page is current, so clearHistory drops the entries before it; the flag
        // is reset first so later pages keep their history.
        if (isClearHistory) {
            isClearHistory = false;
            view.clearHistory();
        }
        super.onPageFinished(view, url);
    }

    /**
     * The hosting screen forwards these, because the save's permission answer and chosen document
     * arrive only there.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Null until an image has been saved; results that arrive before that are dropped.
        if (saveToPhotosAlbum != null) {
            saveToPhotosAlbum.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (saveToPhotosAlbum != null) {
            saveToPhotosAlbum.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveImage(String url) {
        // Everything after the first comma is taken as the Base64 payload.
        byte[] data = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that are not a decodable image give a null bitmap, and then nothing is saved or
        // shown.
        if (bitmap != null) {
            saveToPhotosAlbum = new SaveToPhotosAlbum(context);
            // Set before save is called, so it applies to this save.
            saveToPhotosAlbum.showAlertView = true;
            saveToPhotosAlbum.save(bitmap, context.getString(R.string.pop_purchased_save_wallpaper_description_2));
        }
    }

    private void checkExam(String examId, String answer) {
        CmdExamCheck cmd = new CmdExamCheck();
        cmd.setExamId(examId);
        cmd.setAnswer(answer);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean isError) {
                // On a network error nothing is shown and the page stays as it was.
                if (isError) {
                    LogUtil.d(TAG, "CmdExamCheck error");
                    return;
                }
                try {
                    // The reply's first object must hold integer score and stamp; a missing key
                    // ends in the catch with no pop-up.
                    JSONObject result = ((JSONArray) data).getJSONObject(0);
                    refreshExamData(result.getInt("score"), result.getInt("stamp"));
                } catch (JSONException e) {
                    LogUtil.d(TAG, "CmdExamCheck " + e.toString());
                }
            }
        });
    }

    /**
     * The exam list is fetched again as TopActivity.refreshExamArrivals does, so that the return to
     * it (UserData.getExamQueryString) carries this result; the score is shown after that.
     */
    private void refreshExamData(final int score, final int stamp) {
        CmdExamArrivals param = new CmdExamArrivals();
        param.setList();
        NetworkManager.getInstance().connect(param, new ResponseCallback() {
            @Override
            public void response(Object data, boolean error) {
                // A failed refetch still shows the score; only UserData.examData keeps its old
                // value.
                if (!error) {
                    try {
                        JSONObject exams = ((JSONArray) data).getJSONObject(0);
                        // When num is 0 an empty array replaces the list, so a successful reply
                        // never leaves the old list in place.
                        UserData.getInstance().examData = exams.getInt("num") > 0 ? exams.getJSONArray("list") : new JSONArray();
                    } catch (JSONException e) {
                        LogUtil.d(TAG, "CmdExamArrivals " + e.toString());
                    }
                }
                examResultPopupView = new ExamResultPopupView(context, score, stamp, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pop-up is removed before navigating, so it does not stay over the
                        // next screen.
                        examResultPopupView.removeViewFromWindowManager();
                        // 100 or more opens the stamp card; for example, a score of 80 returns to
                        // the exam list.
                        if (score >= 100) {
                            showStampCard();
                        } else {
                            returnToTop(CustomWebViewClient.this);
                        }
                    }
                });
                examResultPopupView.setViewToWindowManager();
            }
        });
    }

    private void subscribe(final String productId) {
        // Without the terms pop-up the link is ignored before any request is made.
        if (confirmTermsPop == null) {
            return;
        }
        // As every purchase of the app: nothing is offered once the server's time says billing has stopped.
        CmdBannerList cmd = new CmdBannerList();
        cmd.setNewFlag();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object response, boolean isError) {
                if (isError) {
                    return;
                }
                try {
                    // The server time is read from the second object of the banner list reply; a
                    // shorter reply or one without server_time lands in the catch and no purchase
                    // is offered.
                    String serverTime = ((JSONArray) response).getJSONObject(1).getString("server_time");
                    if (UserData.getInstance().checkStopBilling(serverTime)) {
                        return;
                    }
                } catch (JSONException e) {
                    LogUtil.d(TAG, "CmdBannerList " + e.toString());
                    return;
                }
                confirmSubscription(productId);
            }
        });
    }

    private void confirmSubscription(final String productId) {
        // Installed on every subscribe link, replacing any earlier listener; it removes itself on
        // the first answer so a later showing of the shared pop-up cannot start this purchase
        // again.
        confirmTermsPop.setAgreeResultListener(new ConfirmTermsOfServicePopView.OnAgreeResultListener() {
            @Override
            public void onResult(boolean isAgree) {
                confirmTermsPop.setAgreeResultListener(null);
                if (!isAgree) {
                    return;
                }
                // PURCHASE_SUBS marks a subscription; the screen closes only after the purchase
                // finishes without error, and an error leaves it open.
                PaymentPlugin.getInstance().purchase((Activity) context, productId, PaymentPlugin.PURCHASE_SUBS, new PurchaseCallback() {
                    @Override
                    public void onFinish(boolean isError) {
                        if (!isError) {
                            close();
                        }
                    }
                });
            }
        });
        // Shown only after the listener is in place, so no answer can arrive without it.
        confirmTermsPop.show();
    }
}
