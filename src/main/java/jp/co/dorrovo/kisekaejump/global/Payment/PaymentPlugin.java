/*
 * Runs in-app and subscription purchases and restores through the Play Billing library, then sends
 * the store receipts through NetworkManager for server verification and reports the outcome to a
 * PurchaseCallback. One shared instance holds the BillingClient and the state of the flow in
 * progress (type, product id, lowercased id, callback, screen context, restore thread), so only
 * one purchase or restore is tracked at a time. A purchase goes from purchase() to a SKU query,
 * then the billing flow, then onPurchasesUpdated, which may acknowledge before calling
 * verifyReceipt or verifySubscriptionReceipt. Restores run on a worker thread that queries owned
 * purchases and sends them to the server. Each path ends in finishPurchase, either directly or
 * through an error dialog whose OK button calls it.
 */
package jp.co.dorrovo.kisekaejump.global.Payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdMonthlyVerify;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdSendReceipt;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdRestore;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as both the purchase listener and the connection listener of the client it
 * builds in initialize, so purchase results and connection events all arrive in this class.
 */
public class PaymentPlugin implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Created lazily on the first getInstance call; nothing in this class sets it back to null, so
     * terminate keeps the same instance for the next initialize.
     */
    private static PaymentPlugin instance = null;
    /**
     * Null means not yet initialized, torn down by terminate, or dropped after a failed setup or a
     * disconnect; purchase checks it and reports an error when it is null.
     */
    private BillingClient billingClient;
    /**
     * The context given to initialize, kept so that a failed setup or a disconnect can rebuild the
     * client without the caller's help.
     */
    private Context context;
    /**
     * Screen of the flow in progress, used to build dialogs and resolve strings; finishPurchase
     * and terminate clear it, and showErrorDialog finishes without a dialog when it is null.
     */
    private Context currentContext;
    /**
     * Notified once by finishPurchase with the error flag, then cleared there; purchase and the
     * resume methods overwrite it when a new flow starts.
     */
    private PurchaseCallback purchaseCallback;

    /**
     * -1 means no purchase in progress; purchase sets PURCHASE_INAPP or PURCHASE_SUBS, and
     * finishPurchase sets -1 again.
     */
    private int purchaseType = -1;
    public static final int PURCHASE_INAPP = 0;
    public static final int PURCHASE_SUBS = 1;
    /**
     * Product id exactly as the caller passed it; verifyReceipt sends this form to the server.
     */
    private String productId;
    /**
     * Lowercased copy of productId, used as the SKU for the details query and for matching owned
     * purchases by SKU.
     */
    private String lowProductId;
    /**
     * Whole currency units taken from the store price in micros, set once the SKU details arrive.
     */
    private int price;
    /**
     * Non-null while a restore worker is running or until its flow finishes; the resume methods
     * return at once while it is set.
     */
    private Thread purchaseThread;

    private static final String TAG = "Kise_PaymentPlugin";

    private PaymentPlugin(){

    }

    /**
     * Lazy getter for the shared instance.
     */
    public static PaymentPlugin getInstance(){
        if (instance == null){
            instance = new PaymentPlugin();
        }

        return instance;
    }

    /**
     * On any setup failure the client is dropped and initialize builds a new one with the saved
     * context, so the connection is retried at once; on success only a log line is written.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogUtil.d(TAG, "課金ライブラリの初期化失敗 code:" + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            billingClient = null;
            initialize(context);
        } else {
            LogUtil.d(TAG, "課金ライブラリ初期化完了");
        }
    }

    /**
     * A lost service connection is handled the same way as a failed setup: the client is dropped
     * and rebuilt from the saved context.
     */
    @Override
    public void onBillingServiceDisconnected() {
        LogUtil.d(TAG, "課金ライブラリのサービス切断");
        billingClient = null;
        initialize(context);
    }

    /**
     * Receives the result of the billing flow started in purchase and decides the path for each
     * case: already owned, error, or a list of purchases to acknowledge and verify.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        LogUtil.d(TAG, "onPurchasesUpdated");
        // For an in-app item that is already owned the user is asked to confirm, then the owned
        // item is sent for restore verification; for a subscription the flow just ends as an
        // error.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            LogUtil.d(TAG, "onPurchasesUpdated すでに購入済み");
            if(purchaseType == PURCHASE_INAPP){

                rebuyItem();
            }else{
                finishPurchase(true);

            }
        }
        else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogUtil.d(TAG, "onPurchasesUpdated 購入エラー code:" + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            finishPurchase(true);
        }
        else if(purchases != null && purchases.size() != 0){
            // Each purchase in the list is handled on its own, so each entry starts its own
            // verification or finish call.
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                LogUtil.d(TAG, "onPurchasesUpdated purchases[" + i + "]:" + purchase.toString());
                // A pending purchase is not verified here; the flow ends as an error until the
                // store marks it purchased.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    LogUtil.d(TAG, "onPurchaseUpdate PENDING productId:" + purchase.getSku());
                    finishPurchase(true);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // 未承認の場合
                    if(purchase.isAcknowledged() == false) {
                        // 承認を行う
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // 承認のリクエスト
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                                // Only after a successful acknowledge is the purchase looked up
                                // again by lowProductId and verified; a failed acknowledge ends
                                // the flow as an error.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    LogUtil.d(TAG, "onPurchaseUpdate 承認失敗 productId:" + lowProductId);
                                    finishPurchase(true);
                                } else{
                                    // The query type follows the type chosen in purchase: SUBS for
                                    // PURCHASE_SUBS, INAPP for anything else.
                                    String skuType = purchaseType == PURCHASE_SUBS ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
                                    // Looks up the owned purchase whose SKU equals lowProductId,
                                    // rather than using the purchase object from the update list.
                                    Purchase purchaseData = getPurchaseFromList(lowProductId, skuType);
                                    if(purchaseData == null){
                                        LogUtil.d(TAG, "onPurchaseUpdate 承認した購入データが見つからない productId:" + lowProductId);
                                        finishPurchase(true);
                                    } else if(purchaseType == PURCHASE_SUBS){
                                        sendSubscriptionEvent();
                                        verifySubscriptionReceipt(purchaseData.getOriginalJson(), purchaseData.getSignature());
                                    }else{
                                        sendPurchaseEvent();
                                        verifyReceipt(purchaseData.getOriginalJson(), purchaseData.getSignature());
                                    }
                                }
                            }
                        });
                    }else{
                        // Already-acknowledged purchases skip the acknowledge step and go straight
                        // to the server check that matches purchaseType.
                        if(purchaseType == PURCHASE_SUBS){
                            sendSubscriptionEvent();
                            verifySubscriptionReceipt(purchase.getOriginalJson(), purchase.getSignature());
                        }else{
                            sendPurchaseEvent();
                            verifyReceipt(purchase.getOriginalJson(), purchase.getSignature());
                        }
                    }
                } else {
                    LogUtil.d(TAG, "onPurchasesUpdated Unknown");
                    finishPurchase(true);
                }
            }
        }else{
            // 購入データがない
            LogUtil.d(TAG, "onPurchasesUpdated 購入データがない");
            finishPurchase(true);
        }
    }

    /**
     * Must run before purchase; the connection is started asynchronously, and the result arrives
     * in onBillingSetupFinished. Pending purchases are enabled, so a PENDING state can reach
     * onPurchasesUpdated.
     */
    public void initialize(Context context) {
        this.context = context;
        // BillingClientを作成する
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // BillingClientと接続する
        billingClient.startConnection(this);
    }

    /**
     * Ends the connection if there is one and clears both contexts; the callback and the other
     * per-purchase fields are left as they are.
     */
    public void terminate() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }

        currentContext = null;
        context = null;
    }

    /**
     * 購入処理開始
     * @param activity 購入画面出す場所(Fragmentの場合は親アクティビティ)
     * @param productId 購入する商品ID
     * @param callback 購入結果通知コールバック
     */
    public void purchase(final Activity activity, final String productId, final int purchaseType, PurchaseCallback callback) {
        LogUtil.d(TAG, "purchase Start");

        purchaseCallback = callback;
        // 初期化されていないなら購入エラー
        if (billingClient == null) {
            finishPurchase(true);
            return;
        }

        this.purchaseType = purchaseType;
        this.productId = productId;
        this.currentContext = activity;
        // The store SKU is matched in lowercase, e.g. "Coin_Pack" becomes "coin_pack" for the
        // query and later lookups, while productId keeps "Coin_Pack".
        this.lowProductId = productId.toLowerCase();
        this.price = 0;
        // 購入する商品IDをセット
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(this.lowProductId);

        String skuType = purchaseType == PURCHASE_SUBS ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;


        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        // プロダクト情報取得
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed query or an empty result shows the error dialog, whose OK button
                // finishes the flow as an error.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LogUtil.d(TAG, "プロダクト情報取得エラー code:" + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    showErrorDialog(getString(R.string.word_error), getString(R.string.pop_purchased_error_description_1));
                } else if (skuDetailsList == null || skuDetailsList.size() == 0) {
                    // プロダクト情報がない
                    showErrorDialog(getString(R.string.word_error), getString(R.string.pop_purchased_error_description_1));
                } else {
                    // Micros divided by 1,000,000 with long division, so fractions are dropped:
                    // 1,234,560,000 micros gives 1234.
                    price = (int) (skuDetailsList.get(0).getPriceAmountMicros()/1000000);
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0));
                    // For a subscription, when the user already owns one, the first owned
                    // subscription's SKU and token are passed as the old SKU so the flow replaces
                    // that subscription instead of adding a second one.
                    if(purchaseType == PURCHASE_SUBS){
                        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if(result.getPurchasesList().size() >= 1){
                            builder.setOldSku(result.getPurchasesList().get(0).getSku(), result.getPurchasesList().get(0).getPurchaseToken());
                        }
                    }
                    // After the flow is launched, its result comes back through
                    // onPurchasesUpdated.
                    BillingFlowParams flowParams = builder.build();
                    // 購入フローの開始
                    billingClient.launchBillingFlow(activity, flowParams);
                }
            }
        });
    }

    /**
     * Returns the first owned purchase of the given type whose SKU equals productId exactly
     * (case-sensitive), or null when none matches.
     */
    private Purchase getPurchaseFromList(String productId, String skuType){
        Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);

        List<Purchase> purchases = result.getPurchasesList();
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getSku().equals(productId)){
                return purchase;
            }
        }
        return null;
    }

    /**
     * Dialogs and callbacks are posted to the main looper because restores call into this class
     * from a worker thread and dialogs must be built on the main thread.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * Shows a non-cancelable dialog saying the item is already owned; its OK button checks that
     * lowProductId is really among the owned in-app purchases before sending the whole owned list
     * for restore verification.
     */
    private void rebuyItem(){
        mainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(currentContext);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.pop_purchased_already_been_purchased_description_1));
                dialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 購入した情報が正しいか調べる
                        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        // If the query fails or the item is not among the owned purchases, the
                        // loop falls through to an error finish with no further dialog.
                        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            // 情報取得できたなら
                            List<Purchase> purchases = result.getPurchasesList();
                            for (int i = 0; i < purchases.size(); i++) {
                                Purchase purchase = purchases.get(i);
                                if(purchase.getSku().equals(lowProductId) == true) {
                                    // 商品が見つかったら
                                    verifyRestore(purchases, getString(R.string.pop_purchased_failed_description_1));
                                    return;
                                }
                            }
                        }
                        finishPurchase(true);
                    }
                });
                AlertDialog dia = dialog.create();
                dia.show();
            }
        });
    }

    /**
     * 商品購入後のレシート検証
     */
    private void verifyReceipt(String receipt, String signature) {
        LogUtil.d(TAG, "verifyReceipt");
        String receiptEnc = Base64.encodeToString(receipt.getBytes(), Base64.DEFAULT);
        String signatureEnc = Base64.encodeToString(signature.getBytes(), Base64.DEFAULT);

        LogUtil.d(TAG, "プロダクトID:" + productId);
        LogUtil.d(TAG, "レシート:" + receipt);
        LogUtil.d(TAG, "レシートEnc:" + receiptEnc);
        LogUtil.d(TAG, "シグネチャ:" + signature);
        LogUtil.d(TAG, "シグネチャEnc:" + signatureEnc);

        CmdSendReceipt cmd = new CmdSendReceipt();
        cmd.setParam(receiptEnc, productId, signatureEnc);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean isSchemeError) {
                if (isSchemeError) {
                    LogUtil.d(TAG, "CmdSendReceipt エラー");
                    verifyError();
                } else {
                    try {
                        LogUtil.d(TAG, "verifyReceipt json : " + data.toString());
                        // Reads "status" from the first object of the response array.
                        int status = ((JSONArray)data).getJSONObject(0).getInt("status");
                        if (status != 0) {
                            LogUtil.d(TAG, "verifyReceipt error status:" + status);
                            verifyError();
                        } else {
                            finishPurchase(false);
                        }
                    } catch (JSONException e) {
                        LogUtil.d(TAG, "verifyReceipt " + e.toString());
                        verifyError();
                    }
                }
            }
        });
    }

    /**
     * 購入：定期購読のレシート検証
     */
    private void verifySubscriptionReceipt(String receipt, String signature) {
        LogUtil.d(TAG, "verifySubscriptionReceipt");
        String receiptEnc = Base64.encodeToString(receipt.getBytes(), Base64.DEFAULT);
        String signatureEnc = Base64.encodeToString(signature.getBytes(), Base64.DEFAULT);

        LogUtil.d(TAG, "レシート:" + receipt);
        LogUtil.d(TAG, "レシートEnc:" + receiptEnc);
        LogUtil.d(TAG, "シグネチャ:" + signature);
        LogUtil.d(TAG, "シグネチャEnc:" + signatureEnc);

        CmdMonthlyVerify cmd = new CmdMonthlyVerify();
        cmd.setParam(receiptEnc, signatureEnc);
        cmd.setOperation(1);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback(){
            @Override
            public void response(Object data, boolean isSchemeError){
                if(isSchemeError){
                    LogUtil.d(TAG, "CmdSendReceipt エラー");
                    verifyError();
                } else{
                    try{
                        LogUtil.d(TAG, "verifyReceipt json : " + data.toString());

                        // True only when result is 0 and product_id is non-empty; for example,
                        // result 0 with product_id "" stores false, yet the flow still finishes
                        // with success.
                        boolean monthlyFlag = (((JSONArray)data).getJSONObject(0).getInt("result") == 0 && !((JSONArray)data).getJSONObject(0).getString("product_id").equals(""));

                        UserData.getInstance().setMonthlyCourseFlag(monthlyFlag);
                        finishPurchase(false);

                        LogUtil.d(TAG, "verifyReceipt success");
                        return;
                    } catch (JSONException e){
                        LogUtil.d(TAG, "verifyReceipt " + e.toString());
                    }
                    // Reached only when the JSON could not be read; this ends as an error without
                    // a dialog, unlike verifyReceipt.
                    finishPurchase(true);
                }
            }
        });
    }

    /**
     * 購入：レシート検証失敗
     */
    private void verifyError() {
        String title = getString(R.string.word_error);
        String message = getString(R.string.pop_purchased_failed_description_1);
        showErrorDialog(title, message);
    }


    /**
     * 未処理があるか確認
     *
     */
    public void resumeProduct(Context currentContext, PurchaseCallback callback) {
        if (purchaseThread != null) {
            return;
        }
        LogUtil.d(TAG, "purchase Start");

        purchaseCallback = callback;
        this.currentContext = currentContext;

        purchaseThread = new Thread(restoreRunnable);
        purchaseThread.start();
    }

    /**
     * Worker body for resumeProduct: sends every owned in-app purchase for verification, or shows
     * the restore-failed dialog when there is no client or the query fails.
     */
    private Runnable restoreRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // 初期化されていないなら復元エラー
            if (billingClient == null) {
                LogUtil.d(TAG, "restoreRunnable null エラー");
                verifyRestoreError();
                return;
            }

            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                LogUtil.d(TAG, "restoreRunnable 購入情報取得エラー code:" + result.getResponseCode());
                verifyRestoreError();
            } else {
                List<Purchase> purchases = result.getPurchasesList();
                //InAppのみ
                verifyRestore(purchases, getString(R.string.word_unable_to_restore_purchase_items_please_try_again));
            }
        }
    };

    /**
     * Flattens the purchases into three parallel lists in the same order, so index i of each list
     * describes the same purchase.
     */
    private void verifyRestore(List<Purchase> purchases, String message) {
        ArrayList<String> productIdList = new ArrayList<>();
        ArrayList<String> receiptList = new ArrayList<>();
        ArrayList<String> signatureList = new ArrayList<>();

        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            productIdList.add(purchase.getSku());
            receiptList.add(purchase.getOriginalJson());
            signatureList.add(purchase.getSignature());
        }

        verifyRestore(productIdList, receiptList, signatureList, message);
    }


    /**
     * リストア：レシート検証
     */
    private void verifyRestore(ArrayList<String> productIdList, ArrayList<String> receiptList, ArrayList<String> signatureList, String message) {
        // Null lists end as an error, while empty lists (nothing owned) end as a success without
        // contacting the server.
        if (productIdList == null || receiptList == null || signatureList == null) {
            finishPurchase(true);
            return;
        } else if (productIdList.size() == 0 || receiptList.size() == 0 || signatureList.size() == 0) {
            finishPurchase(false);
            return;
        }

        CmdRestore cmd = new CmdRestore();

        // Each list is encoded through its toString form: two receipts r1 and r2 become the text
        // "[r1, r2]", which is then Base64-encoded.
        String receiptEnc = Base64.encodeToString(receiptList.toString().getBytes(), Base64.DEFAULT);
        String signatureEnc = Base64.encodeToString(signatureList.toString().getBytes(), Base64.DEFAULT);
        LogUtil.d(TAG,"receiptEnc:" + receiptEnc);
        LogUtil.d(TAG,"signatureEnc:" + signatureEnc);

        cmd.setParam(receiptEnc, signatureEnc);

        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean isSchemeError) {
                // Transport errors and a non-zero status show the dialog with the caller's
                // message; unreadable JSON shows the generic restore-failed dialog instead.
                if (isSchemeError) {
                    showErrorDialog(getString(R.string.word_error), message);
                } else {
                    try {
                        int status = ((JSONArray)data).getJSONObject(0).getInt("status");
                        if (status != 0) {
                            showErrorDialog(getString(R.string.word_error), message);
                            LogUtil.d(TAG,"data:" + ((JSONArray)data).getJSONObject(0).toString());
                        } else {
                            LogUtil.d(TAG, "verifyRestore success");
                            finishPurchase(false);
                        }
                    } catch (JSONException e) {
                        LogUtil.d(TAG, "CmdRestore " + e.toString());
                        e.printStackTrace();
                        verifyRestoreError();
                    }
                }
            }
        });
    }

    /**
     * Subscription counterpart of resumeProduct, guarded by the same purchaseThread field, so an
     * in-app restore and a subscription restore cannot run at once.
     */
    public void resumeSubsProduct(Context currentContext, PurchaseCallback callback) {
        if (purchaseThread != null) {
            return;
        }
        LogUtil.d(TAG, "purchase Start");

        purchaseCallback = callback;
        this.currentContext = currentContext;

        purchaseThread = new Thread(restoreSubsRunnable);
        purchaseThread.start();
    }

    /**
     * Worker body for resumeSubsProduct: no owned subscription finishes with success, otherwise
     * only the first owned subscription is sent; a failed query finishes as an error without a
     * dialog.
     */
    private Runnable restoreSubsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK){
                List<Purchase> purchases = result.getPurchasesList();
                if(purchases == null || purchases.size() == 0) {
                    LogUtil.d(TAG, "restoreSubsRunnable 購入済みのレシートがない");
                    finishPurchase(false);
                } else{
                    String orijinalJson = purchases.get(0).getOriginalJson();
                    String signature = purchases.get(0).getSignature();
                    restoreSubscriptionReceipt(orijinalJson, signature);
                }
            }else{
                LogUtil.d(TAG, "restoreSubsRunnable 継続課金のリストア失敗 code:" + result.getResponseCode());
                finishPurchase(true);
            }
        }
    };

    /**
     * リストア：定期購読のレシート検証
     */
    private void restoreSubscriptionReceipt(String receipt, String signature) {
        LogUtil.d(TAG, "verifySubscriptionReceiptTest");
        String receiptEnc = Base64.encodeToString(receipt.getBytes(), Base64.DEFAULT);
        String signatureEnc = Base64.encodeToString(signature.getBytes(), Base64.DEFAULT);

        LogUtil.d(TAG, "レシート:" + receipt);
        LogUtil.d(TAG, "レシートEnc:" + receiptEnc);
        LogUtil.d(TAG, "シグネチャ:" + signature);
        LogUtil.d(TAG, "シグネチャEnc:" + signatureEnc);

        CmdMonthlyVerify cmd = new CmdMonthlyVerify();
        cmd.setParam(receiptEnc, signatureEnc);
        cmd.setOperation(1);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean isSchemeError){
                if(isSchemeError){
                    LogUtil.d(TAG, "CmdSendReceipt エラー");
                    finishPurchase(true);
                } else{
                    try{
                        LogUtil.d(TAG, "verifyReceipt json : " + data.toString());

                        boolean monthlyFlag = (((JSONArray)data).getJSONObject(0).getInt("result") == 0 && !((JSONArray)data).getJSONObject(0).getString("product_id").equals(""));

                        UserData.getInstance().setMonthlyCourseFlag(monthlyFlag);
                        finishPurchase(false);

                        LogUtil.d(TAG, "verifyReceipt success");
                        return;
                    } catch (JSONException e){
                        LogUtil.d(TAG, "verifyReceipt " + e.toString());
                    }
                    finishPurchase(true);
                }
            }
        });
    }

    /**
     * リストア：リストア失敗
     */
    private void verifyRestoreError() {
        String title = getString(R.string.word_error);
        String message = getString(R.string.word_unable_to_restore_purchase_items_please_try_again);
        showErrorDialog(title, message);
    }

    private void sendPurchaseEvent() {
    }

    private void sendSubscriptionEvent() {
    }

    /**
     * When a callback is set, it is called on the main thread and the purchase state is reset
     * afterwards, which also releases the restore guard. currentContext is cleared at once on the
     * calling thread, so a dialog posted later finds no context and finishes without showing.
     */
    private void finishPurchase(final boolean isError) {
        if (purchaseCallback != null) {
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchaseCallback.onFinish(isError);
                    purchaseCallback = null;
                    purchaseType = -1;
                    productId = null;
                    lowProductId = null;
                    purchaseThread = null;
                    LogUtil.d(TAG, "purchase Finish!!!");
                }
            });
        }
        currentContext = null;
    }



    /**
     * 購入時に送るペイロードを作成します。
     */
    private String createDeveloperPayload() {
        return UserData.getInstance().uuid;
    }

    /**
     * エラー表示
     */
    private void showErrorDialog(final String title, final String message) {
        LogUtil.d(TAG, "showErrorDialog title:" + title + " message:" + message);
        mainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without a screen there is nothing to show the dialog on, so the flow ends as an
                // error right away.
                if(currentContext == null){
                    LogUtil.d(TAG, "showErrorDialog currentContext:null");
                    finishPurchase(true);
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(currentContext);
                dialog.setCancelable(false);
                // Null title or message is simply left off the dialog.
                if (title != null) {
                    dialog.setTitle(title);
                }
                if (message != null) {
                    dialog.setMessage(message);
                }
                dialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishPurchase(true);
                    }
                });
                AlertDialog dia = dialog.create();
                dia.show();
            }
        });
    }

    /**
     * Resolves text through the current screen and returns an empty string when there is none, so
     * text looked up after finishPurchase comes back empty.
     */
    private String getString(int resID) {
        if (currentContext != null) {
            return currentContext.getString(resID);
        } else {
            return "";
        }
    }
}
