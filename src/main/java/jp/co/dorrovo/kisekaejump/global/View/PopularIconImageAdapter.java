/*
 * Feeds a RecyclerView with popular icon tiles. The constructor starts a popular-list request
 * whose callback fills popularIconItemList from the "cat2" array and inserts the rows one by one;
 * a failed request adds 12 empty placeholders, and a parse failure pads the list up to 12. Each
 * entry then gets a purchase lookup and, if it is still unpurchased, a my-page lookup, and
 * together these decide whether its sample overlay shows; the row is refreshed by position.
 * onBindViewHolder sizes each tile from screenRate, and the touch listener opens the store detail
 * screen for tapped entries that have a product id.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage.CmdMypageData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdPopularList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerViewのアダプター
 */
public class PopularIconImageAdapter extends RecyclerView.Adapter<CVIconImageView> {

    private String TAG = "PopularIconImageAdapter";
    /**
     * Scale factor from the caller; every pixel size and margin in this adapter is a base value
     * multiplied by it and truncated.
     */
    private float screenRate;

    /**
     * Must be an Activity: the constructor casts it to get the inflater and to override the screen
     * transition.
     */
    private Context context;

    /** 親レイアウト */
    private LayoutInflater inflater;
    /** 人気アイコンのオススメのリストアイテムオブジェクトの集合 */
    private ArrayList<ContentsInfo> popularIconItemList;
    /**
     * Raw response of the last popular-list request: element 0 holds the category arrays and
     * element 1 holds server_time. refreshContents sets it to null.
     */
    private JSONArray popularIconSetListAry;

    /** アイコンのサイズ ImageView(W・H)の大きさ*/
    private int iconSize;

    /**
     * コンストラクタ
     * @param context
     * @param rate
     */
    public PopularIconImageAdapter(final Context context, float rate, RecyclerView recyclerView)
    {
        // 親レイアウトオブジェクトを取得
        this.inflater = ((Activity)context).getLayoutInflater();
        this.popularIconItemList = new ArrayList<>();

        this.screenRate = rate;
        this.context = context;

        // Tile edge in pixels, a base of 66 scaled and truncated; for example, rate 1.5 gives 99.
        this.iconSize = (int) (66 * this.screenRate);

        // Rows are only added from this request's callback, so getItemCount returns 0 until the
        // callback fills the list.
        connectionPopularData();

        /**
         * タップイベント登録
         */
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // Ignores the tap whenever AppDelegate reports that click events are not currently
                // accepted.
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }

                if(popularIconItemList.get(position).productId == null){
                    // データ不足でクライアントで生成したViewをクリックされた場合は次の画面へ移行しない。
                    return;
                }

                //　ストア詳細画面へ
                Intent intent = new Intent(context , StoreDetailActivity.class);
                LogUtil.d(TAG, "ストア詳細に渡すデータ == " + popularIconItemList.get(position).productId);
                // The product id is the only extra the detail screen receives from here, under the
                // key "productId".
                intent.putExtra("productId", popularIconItemList.get(position).productId);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        }));

    }

    /**
     * 画像の大きさを変更する。
     * @param rate
     */
    public void refreshLayout(float rate) {

        this.screenRate = rate;
        // Uses the same 66-based formula as the constructor; notifyDataSetChanged then rebinds
        // every row so onBindViewHolder applies the new edge.
        this.iconSize = (int) (66 * this.screenRate);

        this.notifyDataSetChanged();
    }

    @Override
    public CVIconImageView onCreateViewHolder(ViewGroup parent, int viewType) {
        // 人気アイコン用リソースViewを生成
        LogUtil.d(TAG, "ビューの生成");

        // Inflated without attaching so RecyclerView can attach it; the layout root must be a
        // RoundedFrameLayout or the cast fails.
        RoundedFrameLayout item = (RoundedFrameLayout) inflater.inflate(R.layout.popular_icon_layout, parent, false);
        CVIconImageView vh = new CVIconImageView(item, context, screenRate);
        return vh;
    }

    @Override
    public void onBindViewHolder(CVIconImageView holder, int position) {
        // 人気アイコン用リソース画像を生成
        ContentsInfo cInfo = popularIconItemList.get(position);

        // Layout params are rebuilt on every bind, so a changed iconSize takes effect on rebind.
        // For example, rate 2 gives a 132 pixel tile with left margin 23 and top margin 21.
        FrameLayout.LayoutParams paramRet = new FrameLayout.LayoutParams(iconSize, iconSize);
        paramRet.setMargins((int)(11.5 * screenRate), (int)(10.5 * screenRate), 0, 0);
        holder.roundedFrameLayout.setLayoutParams(paramRet);

        holder.setSampleVisibility(cInfo.sampleVisibility);

        CmdProductImg productImg = new CmdProductImg();
        productImg.setParam(cInfo.productId,cInfo.fileName);

        // Entries resolved as purchased or selected load the plain image, while entries showing
        // the overlay also pass the sample view and 0.3f. A fresh ContentsInfo has
        // sampleVisibility 0, which equals View.VISIBLE, so placeholders take the second branch
        // with a null id and URL.
        if(cInfo.sampleVisibility == View.INVISIBLE){
            holder.image.setUrl(cInfo.imageUrl, productImg);
        }else if(cInfo.sampleVisibility == View.VISIBLE){
            holder.image.setUrl(cInfo.imageUrl, productImg, holder.sampleImage, 0.3f);
        }

        //噂の角丸を付ける
        int r = (iconSize*cInfo.radius)/100;

        // The corner value is a percentage of the tile edge: iconSize 99 with corner 20 gives
        // 99*20/100 = 19 after integer division.
        holder.roundedFrameLayout.setCornerRadius(r);

        // The image gets the same fixed square as its rounded parent.
        holder.image.setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize));

    }

    @Override
    public int getItemCount() {

        if(popularIconItemList != null){
            // Placeholders are counted with real entries, so this equals the number of inserted
            // rows.
            return popularIconItemList.size();
        }else {
            LogUtil.d(TAG, "getItemCount:0");
            return 0;
        }
    }

    /**
     * 人気アイコンのコンテンツ種類
     */
    private class ContentsInfo{
        private String imageUrl;
        private String productId;
        private String fileName;
        /**
         * Corner value from the response, used as a percentage of iconSize.
         */
        private int radius;
        /**
         * Index in the cat2 array at creation time; the visibility callbacks pass it to
         * notifyItemChanged, so it has to match the entry's index in the list.
         */
        private int position;
        /**
         * Holds a View visibility constant, starting at 0 (View.VISIBLE) until the lookups settle
         * it.
         */
        private int sampleVisibility;

        /**
         * コンストラクタ。 各値を初期化
         */
        public ContentsInfo(){
            this.imageUrl = null;
            this.productId = null;
            this.fileName = null;
            this.radius = 0;
            this.position = 0;
            this.sampleVisibility = 0;
        }
    }

    /**
     * 人気アイコンセット初期化する。
     */
    public void refreshContents() {
        LogUtil.d(TAG, "PopularIconImageAdapterのデータ再取得開始。");
        // Removes from the end so the remaining indices stay valid. notifyDataSetChanged then
        // drops every row before the new request inserts fresh ones.
        for (int i = popularIconItemList.size()-1; i >=0; i--) {
            popularIconItemList.remove(i);
        }
        this.notifyDataSetChanged();
        LogUtil.d("", "calendarItemList.size() == " + popularIconItemList.size());
        // 初期化する。
        popularIconSetListAry = null;
        connectionPopularData();
    }

    /**
     * 全アイテムにサンプル表示のオンオフを反映。
     */
    public void ReflectSampleVisibilityStateAll() {
        // Starts one purchase lookup per entry, placeholders included; each lookup refreshes only
        // its own row.
        for(int i = 0; i < popularIconItemList.size(); i++){
            ReflectSampleVisibilityState(popularIconItemList.get(i));
        }
    }

    /**
     * 通信処理（おすすめアイテム用のデータ）
     */
    private void connectionPopularData(){
        CmdPopularList popularList = new CmdPopularList();
        // Asks for 12 items, the same count the error path pads to.
        popularList.setParam(12);
        // Status is 1 for members and 0 otherwise, read from UserData when the request is built.
        if(UserData.getInstance().isMember) {
            popularList.setStatus(1);
        }else {
            popularList.setStatus(0);
        }
        NetworkManager.getInstance().connect(popularList, new ResponseCallback() {
            @Override
            public void response(Object object, boolean error) {
                if (error) {
                    LogUtil.d(TAG, "通信エラー");
                    // No data arrived, so 12 placeholders without a product id are inserted, and
                    // the tap handler ignores them.
                    for (int i = 0; i < 12; i++) {
                        popularIconItemList.add(new ContentsInfo());
                        notifyItemInserted(popularIconItemList.size() - 1);
                    }

                } else {
                    LogUtil.d(TAG, object.toString());
                    try {
                        popularIconSetListAry = (JSONArray) object;
                        LogUtil.d(TAG, popularIconSetListAry.toString());

                        LogUtil.d(TAG, popularIconSetListAry.getJSONObject(1).getString("server_time"));
                        // server_time from element 1 is stored in UserData before any item is
                        // parsed; if the key is missing, control goes straight to the catch block.
                        UserData.getInstance().setNowTime(popularIconSetListAry.getJSONObject(1).getString("server_time"));

                        // Each cat2 entry must carry filename, product_id and corner; a missing
                        // key throws and ends the loop with the entries added so far.
                        int length = popularIconSetListAry.getJSONObject(0).getJSONArray("cat2").length();
                        for (int i = 0; i < length; i++) {
                            final JSONObject jsonObject = popularIconSetListAry.getJSONObject(0).getJSONArray("cat2").getJSONObject(i);

                            final ContentsInfo cInfo = new ContentsInfo();
                            cInfo.fileName = jsonObject.getString("filename");
                            cInfo.productId = jsonObject.getString("product_id");
                            // Image path is the product id and file name joined by a slash; for
                            // example, "p1" and "a.png" give "p1/a.png".
                            cInfo.imageUrl = cInfo.productId +"/" +cInfo.fileName;
                            cInfo.radius = jsonObject.getInt("corner");
                            cInfo.position = i;

                            popularIconItemList.add(cInfo);
                            // Notified per entry, so the new row's index is always the list size
                            // minus one.
                            notifyItemInserted(popularIconItemList.size() - 1);

                            // The overlay starts at 0 (shown) and is refined by the purchase
                            // lookup once it answers.
                            ReflectSampleVisibilityState(cInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Pads with placeholders up to 12 rows while keeping parsed entries; after
                        // 5 parsed entries, 7 are added, and with 12 or more none are.
                        int size = popularIconItemList.size();
                        for (int i = 0; i < 12 - size; i++) {
                            popularIconItemList.add(new ContentsInfo());
                            notifyItemInserted(popularIconItemList.size() - 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * サンプル表示のオンオフ反映。
     * @param cInfo
     */
    private void ReflectSampleVisibilityState(final ContentsInfo cInfo) {
        // 購入状態を取得
        CmdPurchaseList purchaseList = new CmdPurchaseList();
        purchaseList.setProductId(cInfo.productId);
        NetworkManager.getInstance().connect(purchaseList, new ResponseCallback() {
            @Override
            public void response(Object object, boolean error) {
                if (error) {
                    // A failed purchase lookup shows the overlay but still asks for the my-page
                    // data, which may hide it again.
                    cInfo.sampleVisibility = View.VISIBLE;
                    ReflectMyPageDataToSampleVisibility(cInfo);

                    LogUtil.d(TAG, "CmdPurchaseList error");

                } else {
                    try {
                        JSONArray jsonArrayPurchase = (JSONArray) object;
                        // A non-empty first array means a purchase record exists for this product.
                        if (jsonArrayPurchase.getJSONArray(0) != null && jsonArrayPurchase.getJSONArray(0).length() != 0) {
                            // 購入済み
                            cInfo.sampleVisibility = View.INVISIBLE;
                            // Only the purchased branch refreshes the row here; for unpurchased
                            // items the my-page lookup issues the refresh.
                            notifyItemChanged(cInfo.position);

                            LogUtil.d(TAG, cInfo.productId + "購入済み");
                        } else {
                            // まだ購入していない
                            cInfo.sampleVisibility = View.VISIBLE;
                        }

                    } catch (JSONException e) {
                        // まだ購入していない
                        cInfo.sampleVisibility = View.VISIBLE;
                        e.printStackTrace();
                    }


                    // Unpurchased items, including those whose response failed to parse, go on to
                    // the my-page check, which settles the final state.
                    if(cInfo.sampleVisibility == View.VISIBLE) {
                        // 月額会員サービスの選択中アイテム
                        ReflectMyPageDataToSampleVisibility(cInfo);
                    }
                }
            }


        });
    }


    /**
     * サンプル表示のオンオフ反映。
     * @param cInfo
     */
    private void ReflectMyPageDataToSampleVisibility(final ContentsInfo cInfo) {
        // 月額会員サービスの選択中アイテム
        final CmdMypageData mypageData = new CmdMypageData();
        NetworkManager.getInstance().connect(mypageData, new ResponseCallback() {
            @Override
            public void response(Object object, boolean error) {
                if (error) {
                    cInfo.sampleVisibility = View.VISIBLE;
                    notifyItemChanged(cInfo.position);

                    LogUtil.d(TAG, mypageData.getClass().getSimpleName() + " error");

                } else {
                    try {
                        JSONObject jsonObject = ((JSONArray)object).getJSONObject(0);
                        // The overlay is hidden only when result is 0, product_id is non-empty and
                        // this product appears in mypage.contents; any other outcome leaves it
                        // shown.
                        if (jsonObject.getInt("result") == 0 && !jsonObject.getString("product_id").equals("")) {
                            cInfo.sampleVisibility = View.VISIBLE;
                            JSONArray jsonArray = jsonObject.getJSONObject("mypage").getJSONArray("contents");
                            // Linear scan that stops at the first matching product id.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if(jsonArray.getString(i).equals(cInfo.productId)) {
                                    // 商品選択中
                                    cInfo.sampleVisibility = View.INVISIBLE;

                                    LogUtil.d(TAG, cInfo.productId + "月額会員のアイテム選択中");
                                    break;
                                }
                            }
                        }else {
                            cInfo.sampleVisibility = View.VISIBLE;
                            notifyItemChanged(cInfo.position);
                            // Returns early because this branch has already refreshed the row.
                            return;
                        }

                    } catch (JSONException e) {
                        cInfo.sampleVisibility = View.VISIBLE;

                        e.printStackTrace();
                    }
                    // Reached after a finished scan or a parse failure, so the row is rebound with
                    // whatever state was settled.
                    notifyItemChanged(cInfo.position);
                }
            }


        });
    }
}
