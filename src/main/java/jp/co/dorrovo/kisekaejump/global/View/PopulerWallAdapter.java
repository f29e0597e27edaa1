/*
 * Drives the collapsible popular wallpaper row. The constructor starts a popular-list request that
 * fills popularWallpaperItemList with nine entries from the "cat1" array, or with placeholders
 * that have no product id. It also places the open/close arrow and builds an AccordionAnimation
 * around the RecyclerView. Only the first contentNum rows are announced with notifyItemInserted
 * and reported by getItemCount, though the list holds all nine. refreshLayout reapplies sizes
 * after rotation, and refreshContents clears the list and requests again.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdPopularList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.AccordionAnimation;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * RecyclerViewアダプター
 */

public class PopulerWallAdapter extends RecyclerView.Adapter<AccordionViewHolder> {

    private final String TAG = "PopulerWallAdapter";

    /** 親コンテキスト */
    private Context context;

    /** 親レイアウト */
    private LayoutInflater inflater;
    /** 人気壁紙データリスト */
    private ArrayList<ContentsInfo> popularWallpaperItemList;
    /**
     * Raw response of the last request: element 0 holds the category arrays and element 1 holds
     * server_time.
     */
    private JSONArray popularWallpaperSetListAry;

    /** 人気壁紙RecyclerView */
    private RecyclerView myRecyclerView;

    /** 人気壁紙レイアウトサイズ */
    private float width;
    /**
     * Base tile height before scaling; it also sets the accordion's open height.
     */
    private float height;

    private float screenRate;

    /** アイテム数（設定可能）*/
    public int contentNum;

    /**
     * Expands and collapses myRecyclerView; it is built once in the constructor and resized by
     * refreshLayout.
     */
    private AccordionAnimation accordionAnim;

    /**
     * コンストラクタ
     * @param context 親コンテキスト
     * @param myContentsListView 人気壁紙RecyclerView
     */
    public PopulerWallAdapter(final Context context, float width, float height, float rate, RecyclerView myContentsListView) {
        this.context = context;

        // 親レイアウトオブジェクトを取得
        this.inflater = ((Activity)context).getLayoutInflater();

        this.width = width;
        this.height = height;

        this.screenRate = rate;

        this.popularWallpaperItemList = new ArrayList<>();

        this.myRecyclerView = myContentsListView;

        // Rows are only added from this request's callback, which reads contentNum to decide which
        // inserts to announce.
        connectionPopularData();

        // Three rows by default; the field is public, so callers can change how many rows
        // getItemCount reports.
        contentNum = 3;

        /**
         * タップイベント登録
         */
        this.myRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this.context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                LogUtil.d(TAG, "ItemClick pos:" + position);
                // Ignores the tap whenever AppDelegate reports that click events are not currently
                // accepted.
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }

                if(popularWallpaperItemList.get(position).productId == null){
                    // データ不足でクライアントで生成したViewをクリックされた場合は次の画面へ移行しない。
                    return;
                }

                //　ストア詳細画面へ
                Intent intent = new Intent(context , StoreDetailActivity.class);
                LogUtil.d(TAG, "ストア詳細に渡すデータ = " +popularWallpaperItemList.get(position).productId);
                // Only the product id is passed to the detail screen, under the key "productId".
                intent.putExtra("productId",popularWallpaperItemList.get(position).productId);
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
            }
        }));


        // Full display width in pixels, used to centre the arrow.
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // The arrow lives in the Activity's own layout, so the context must be an Activity whose
        // content includes top_open_close_image.
        ImageView openImage = (ImageView) ((Activity)this.context).findViewById(R.id.top_open_close_image);
        openImage.setImageResource(R.drawable.top_open);

        LinearLayout.LayoutParams arrowParamRet = new LinearLayout.LayoutParams((int)(40*screenRate),(int)(40*screenRate));
        // Left margin centres the 40-unit arrow: width 1080 at rate 1.5 gives 540 - 30 = 510.
        int left = (int)(screenWidth/2f - (40*screenRate)/2F);
        arrowParamRet.setMargins(left, 0, 0, (int) (25 * screenRate));
        openImage.setLayoutParams(arrowParamRet);

        // Open height is one scaled tile height plus two scaled 10-unit margins, minus 2 pixels:
        // height 100 at rate 1.5 gives 150 + 30 - 2 = 178.
        accordionAnim = new AccordionAnimation(openImage, myRecyclerView, (height*screenRate + 2*(10*screenRate)) - 2.0f, screenRate);

    }

    /**
     * 画面回転処理の時のレイアウトの設定
     * @param rate 現在のリサイズ対象領域の縮小倍率
     */
    public void refreshLayout(float rate, float width, float height){

        this.screenRate = rate;
        this.width = width;
        this.height = height;

        ImageView openImage = (ImageView) ((Activity)this.context).findViewById(R.id.top_open_close_image);
        // Reuses the arrow's current params, which the constructor set as LinearLayout params.
        LinearLayout.LayoutParams arrowParamRet = (LinearLayout.LayoutParams)openImage.getLayoutParams();
        // 画面幅の半分（整数除算）
        float halfScreenWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
        // For example, width 1081 halves to 540, and subtracting 30 at rate 1.5 gives 510.
        int left = (int)(halfScreenWidth - (40*screenRate)/2);
        arrowParamRet.setMargins(left, 0, 0, (int) (25 * this.screenRate));
        openImage.setLayoutParams(arrowParamRet);

        // Same open-height formula as the constructor, recomputed for the new height and rate.
        accordionAnim.resetAccordionSize((height*screenRate + 2*(10*screenRate)) - 2.0f, screenRate);

        // Rebinds every row so onBindViewHolder applies the new width, height and rate.
        this.notifyDataSetChanged();
    }


    /**
     * おすすめでリロード
     */
    public void refreshContents(){

        LogUtil.d(TAG, "PopulerWallpaperRecyclerViewAdapterのデータ再取得開始。");

        // Removes from the end so the remaining indices stay valid, then tells the view that every
        // row is gone.
        for(int i = popularWallpaperItemList.size() - 1; i >=0; i--){
            popularWallpaperItemList.remove(i);
        }
        this.notifyDataSetChanged();

        LogUtil.d("", "popularWallpaperItemList.size() == "+popularWallpaperItemList.size());

        // 初期化する。
        popularWallpaperSetListAry = null;

        connectionPopularData();
    }


    /**
     * 通信処理（おすすめアイテム用のデータ）
     */
    private void connectionPopularData(){

        CmdPopularList popularList = new CmdPopularList();
        // Asks for 12 items, although only nine cat1 entries are read.
        popularList.setParam(12);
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
                    // Nine placeholders; an insert is announced only while the list size is within
                    // contentNum, in step with getItemCount.
                    for (int i = 0; i < 9; i++) {
                        popularWallpaperItemList.add(new ContentsInfo());
                        if (popularWallpaperItemList.size() <= contentNum) notifyItemInserted(popularWallpaperItemList.size() - 1);
                    }

                } else {
                    LogUtil.d(TAG, object.toString());
                    try {
                        popularWallpaperSetListAry = (JSONArray) object;
                        LogUtil.d(TAG, popularWallpaperSetListAry.toString());

                        LogUtil.d(TAG, popularWallpaperSetListAry.getJSONObject(1).getString("server_time"));
                        UserData.getInstance().setNowTime(popularWallpaperSetListAry.getJSONObject(1).getString("server_time"));

                        LogUtil.d(TAG, "length : " + popularWallpaperSetListAry.getJSONObject(0).getJSONArray("cat1").length());

                        // Reads exactly nine cat1 entries; fewer than nine, or a missing filename
                        // or product_id, throws, and the catch pads the rest.
                        for (int i = 0; i < 9; i++) {

                            ContentsInfo cInfo = new ContentsInfo();
                            cInfo.fileName = popularWallpaperSetListAry.getJSONObject(0).getJSONArray("cat1").getJSONObject(i).getString("filename");
                            LogUtil.d(TAG, "filename : " + cInfo.fileName);

                            cInfo.productId = popularWallpaperSetListAry.getJSONObject(0).getJSONArray("cat1").getJSONObject(i).getString("product_id");
                            LogUtil.d(TAG, "product_id : " + cInfo.productId);

                            // Image path is the product id and file name joined by a slash, as in
                            // the icon adapter.
                            cInfo.imageUrl = cInfo.productId +"/" +cInfo.fileName;

                            popularWallpaperItemList.add(cInfo);
                            if (popularWallpaperItemList.size() <= contentNum) notifyItemInserted(popularWallpaperItemList.size() - 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        int size = popularWallpaperItemList.size();
                        // Pads to nine while keeping parsed entries; after 4 parsed entries, 5 are
                        // added, and only inserts at an index below contentNum are announced.
                        for (int i = 0; i < 9 - size; i++) {
                            LogUtil.d("PopularIconImageAdapter", "Exception 9個中" + size + "個までview作成   i = " + i);
                            popularWallpaperItemList.add(new ContentsInfo());
                            if (popularWallpaperItemList.size() <= contentNum) notifyItemInserted(popularWallpaperItemList.size() - 1);
                        }
                    }
                }
            }
        });

    }




    @Override
    public AccordionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 人気壁紙用リソースViewを生成
        LogUtil.d(TAG, "ビューの生成");
        // The root of item_populer_wallpaper must be a LinearLayout for this cast.
        LinearLayout item = (LinearLayout) inflater.inflate(R.layout.item_populer_wallpaper, parent, false);
        AccordionViewHolder vh = new AccordionViewHolder(item, screenRate);
        return vh;
    }

    @Override
    public void onBindViewHolder(AccordionViewHolder holder, int position)
    {
        // おすすめ用リソース画像を生成
        ContentsInfo cInfo = popularWallpaperItemList.get(position);
        // Tile size is width and height times screenRate, truncated. For example, width 100 at
        // rate 1.5 gives 150, with a left margin of 18 (18.75 truncated) and a top margin of 15.
        LinearLayout.LayoutParams paramRet = new LinearLayout.LayoutParams((int)(width*screenRate), (int)(height*screenRate));
        paramRet.setMargins((int) (12.5*screenRate), (int) (10 * screenRate), 0, 0);
        holder.wallpaplerLayout.setLayoutParams(paramRet);

        LinearLayout.LayoutParams imageParamRet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The image fills the scaled tile in both directions.
        holder.image.setLayoutParams(imageParamRet);

        CmdProductImg productImg = new CmdProductImg();
        productImg.setParam(cInfo.productId,cInfo.fileName);
        // Placeholders bind with a null id, file name and URL.
        holder.image.setUrl(cInfo.imageUrl, productImg);
    }


    @Override
    public int getItemCount()
    {
        // データがあれば表示数を返す。なければ0
        if (popularWallpaperItemList.size() > 0) {
            return contentNum;
        }
        else
        {
            LogUtil.d(TAG, "getItemCount:0");
            return 0;
        }
    }

    /**
     * おすすめ壁紙のコンテンツ種類
     */
    private class ContentsInfo{

        private String imageUrl = null;
        private String productId = null;
        private String fileName = null;

        /**
         * コンストラクタ。 各値を初期化
         */
        public ContentsInfo(){
            this.imageUrl = null;
            this.productId = null;
            this.fileName = null;
        }

    }

}
