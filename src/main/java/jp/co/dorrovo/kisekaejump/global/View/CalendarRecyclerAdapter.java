/*
 * Fills the top-screen calendar list through a chain of network requests. connectCalendar fetches
 * the calendar, shows its month and optional note in views of the hosting Activity, and stores its
 * contents array. connectCalendarSetList then requests each content's set list one after another,
 * adding a row per parsed reply. connectCalendarItem then walks the same contents requesting
 * product data. Both later phases use calendarIndex as a shared cursor, reset to 0 between phases.
 * isCalendarConnect stays true from the first request until the last phase ends or a request
 * fails, and no new fetch starts while it is set.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Calendar.CmdGetCalendar;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdSetList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TOP画面カレンダーの一覧を制御するクラス
 *
 */
public class CalendarRecyclerAdapter extends RecyclerView.Adapter<CalendarViewHolder> {

    /**
     * Base image size in unscaled units; onBindViewHolder multiplies both by screenRate.
     */
    private float width;
    private float height;
    private float screenRate;		// 画面サイズの倍率
    private float fontRate;			// フォントサイズの倍率
    private LayoutInflater inflater;
    /**
     * Rows shown by the adapter, one per content whose set list parsed, in request order; tap
     * positions index straight into it.
     */
    private ArrayList<ContentsInfo> calendarItemList;
    // ============================
    // ▼カレンダー機能用
    // ============================
    private JSONObject calendarDic;					// カレンダー取得してきたJSONObject
    private JSONArray  calendarProductIdAry;		// カレンダーのコンテンツ一覧
    private JSONArray  calendarSetListAry;			// カレンダーの連想配列保管
    /**
     * Rebuilt by addCalendarContent on every product-data reply, holding exactly one array chosen
     * there.
     */
    private List<JSONArray> calendarItemAry;
    private String calendarDateText;				// カレンダーの日付け

    /**
     * Cursor into calendarProductIdAry, used by both the set-list and product-data phases; it
     * moves only when a reply arrives without a transport error.
     */
    private int    calendarIndex = 0;				// カレンダー情報取得のCondition管理用
    /**
     * Set in connectCalendar and cleared by resetCalendarData, by a failed set-list or
     * product-data request, or when the product-data phase ends.
     */
    private boolean isCalendarConnect =false;		// カレンダー通信中チェック

    /**
     * Hosting Activity, used to look up the month and note views and to start the detail screen.
     */
    private Activity context;

    /**
     * One row: the set-list object sent to the detail screen, the title taken from the calendar
     * contents, and the image path.
     */
    private class ContentsInfo {
        private JSONObject myJsonObject = null;
        private String title = null;

        private String imageUrl = null;

        public ContentsInfo() {
        }
    }

    /**
     * The context must be an Activity, since it is cast for inflating and view lookups. The first
     * fetch starts here, and a touch listener on the given RecyclerView maps taps to rows.
     */
    public CalendarRecyclerAdapter(Context context, float width, float height, float screenRate, RecyclerView recyclerView) {

        inflater = ((Activity)context).getLayoutInflater();
        this.width = width;
        this.height = height;
        this.screenRate = screenRate;
        // Fonts scale halfway between 1 and screenRate: screenRate 2.0 gives fontRate 1.5, so text
        // grows less than the layout.
        this.fontRate = (screenRate + 1) / 2;
        this.calendarItemList = new  ArrayList<>();
        this.context = (Activity)context;
        // カレンダーのデータ取得処理
        refreshCalendarData();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps are ignored while AppDelegate reports click events as disabled.
                if(!AppDelegate.getInstance().isClickEvent()) return;
                LogUtil.d("CalendarRecyclerAdapter", "ItemClick pos:"+position);
                Intent intent = new Intent(context, StoreDetailActivity.class);
                LogUtil.d("CalendarRecyclerAdapter", "arrivalItemList.get(position).myJsonObject = " + String.valueOf(calendarItemList.get(position).myJsonObject));
                // The row's set-list object travels to the detail screen as a JSON string under
                // the key "json".
                intent.putExtra("json", calendarItemList.get(position).myJsonObject.toString());
                context.startActivity(intent);

                // Activityの表示アニメーション
                Activity activity = (Activity)context;
                // Called right after startActivity so the detail screen opens with the right-slide
                // animation.
                activity.overridePendingTransition( R.anim.in_right , R.anim.in_right_back );
            }
        }));
    }

    /**
     * Stores the new sizes and rebinds every row; margins and image size are applied at bind time,
     * so existing holders pick them up.
     */
    public void refreshLayout(float screenRate, float width, float height) {
        this.screenRate = screenRate;
        this.width = width;
        this.height = height;
        this.fontRate = (screenRate + 1) / 2;
        notifyDataSetChanged();
    }

    @Override
    public CalendarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtil.d("CalendarRecyclerAdapter", "ビューの生成");
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.item_calendar, parent, false);
        // The holder sets first margins from the rate at creation; onBindViewHolder overwrites
        // them.
        return new CalendarViewHolder(itemView, screenRate);
    }

    @Override
    public void onBindViewHolder(CalendarViewHolder holder, int position) {
        ContentsInfo item = calendarItemList.get(position);
        // カレンダーの詳細情報を配置
        {
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are set again on each bind so a recycled holder follows a later
            // refreshLayout; screenRate 2.0 gives 25px left and 20px top.
            lllp.setMargins((int)(12.5 * this.screenRate), (int)(10 * this.screenRate), 0, 0);
            holder.calendarLayout.setLayoutParams(lllp);
            // The image is width*screenRate by height*screenRate pixels, each truncated to int.
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams((int)(width * screenRate), (int) (height * screenRate));
            holder.image.setLayoutParams(llparams);

            CmdPreviewImg cmd_preview_img = new CmdPreviewImg();
            //　カレンダーにImageUrlをセット
            cmd_preview_img.path = item.imageUrl;
            // imageUrl is a relative path of product_id, "/" and the preview value; the preview
            // command is given the same path.
            holder.image.setUrl(item.imageUrl, cmd_preview_img);

            // タイトルへセット
            holder.title.setText(item.title);
            // Title size is in pixels: 18 scaled by fontRate.
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * fontRate);
        }
    }

    @Override
    public int getItemCount() {
        if (calendarItemList != null) {
            return calendarItemList.size();
        } else {
            LogUtil.d("CalendarRecyclerAdapter", "getItemCount:" + 0);
            return 0;
        }
    }

    /**
     * カレンダー再取得
     */
    public void refreshContents() {
        // Empties the rows, tells the RecyclerView they are gone, then restarts the fetch. If a
        // fetch is still running, refreshCalendarData returns without starting a new one.
        LogUtil.d("CalendarRecyclerAdapter", "CalendarRecyclerViewAdapterのデータ再取得開始。");
        // calendarItemListから不要データ削除
        int length = calendarItemList.size()-1;
        for (int i = calendarItemList.size()-1; i >= 0; i--) {
                calendarItemList.remove(i);
        }
        LogUtil.d("CalendarAdpter", "Re: length = " + length);
        // length is size minus one, so length+1 is the old size: 5 rows give
        // notifyItemRangeRemoved(0, 5), an empty list gives a count of 0.
        notifyItemRangeRemoved(0, length+1);
        // カレンダー初起動処理
        calendarDic = null;
        refreshCalendarData();
    }

    /**
     * カレンダーサーバー接続処理
     */
    private void connectCalendar() {
        // 連続操作は無効
        if (isCalendarConnect) {
            return;
        }
        isCalendarConnect = true;

        CmdGetCalendar cmd = new CmdGetCalendar();
        final CalendarRecyclerAdapter self = this;
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean err) {

                // On a transport error all fetch state is reset, which also clears
                // isCalendarConnect so a later refresh can start.
                if(err) {
                    LogUtil.d("", "カレンダー取得失敗");
                    // エラー処理
                    resetCalendarData();
                    return;
                }
                // 返ってきたデータのResultが0でないものは拾わない
                try {
                    // A reply whose first element has a result other than 0 is dropped the same
                    // way; a JSONException here is only logged and parsing goes on.
                    if (((JSONArray)data).getJSONObject(0).getInt("result") != 0) {
                        LogUtil.d("", "カレンダー取得失敗");
                        resetCalendarData();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 各内容格納処理
                try {
                    LogUtil.d("CalendarRecyclerAdapter", "data:" + data.toString());
                    calendarDic = ((JSONArray)data).getJSONObject(0).getJSONObject("calendar");

                    // The note view is filled only for a non-empty comment; commentcolor holds hex
                    // digits without '#', e.g. "FF0000" becomes "#FF0000".
                    if (!calendarDic.getString("comment").equals("")) {

                        LogUtil.d("", "カレンダー注釈がります。");

                        TextView tv = self.context
                                .findViewById(R.id.top_calendar_annotation_text);

                        tv.setLineSpacing(5.0f, 1.0f);

                        LogUtil.d("", "カレンダー注釈がります。comment : " + calendarDic.getString("comment"));
                        LogUtil.d("", "カレンダー注釈がります。commentcolor : " + calendarDic.getString("commentcolor"));


                        tv.setText(calendarDic.getString("comment"));
                        tv.setTextColor(Color.parseColor("#" + calendarDic.getString("commentcolor")));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);

                    } else {
                        LogUtil.d("", "カレンダー注釈がありません。");
                        TextView tv = self.context
                                .findViewById(R.id.top_calendar_annotation_text);
                        tv.setVisibility(View.GONE);
                    }
                    LogUtil.d("カレンダーの日付け : ", calendarDic.getString("month"));
                    calendarDateText = calendarDic.getString("month");
                    TextView tv = self.context
                            .findViewById(R.id.top_calendar_date_text);
                    tv.setText(calendarDateText);
                    // Each contents element supplies product_id for the later requests and title
                    // for the row.
                    calendarProductIdAry = calendarDic.getJSONArray("contents");
                } catch (JSONException e) {
                    e.getStackTrace();
                    // An empty array lets both later phases end at once, so isCalendarConnect is
                    // still cleared.
                    calendarProductIdAry = new JSONArray();
                }

                connectCalendarSetList();
            }
        });
    }

    // カレンダーセットリスト接続処理
    private void connectCalendarSetList() {
        // Requests run one at a time: each reply calls this method again. Once the cursor passes
        // the last content, all added rows are announced in one notifyDataSetChanged and the
        // product-data phase starts from 0.
        if (calendarIndex >= calendarProductIdAry.length()) {
            notifyDataSetChanged();
            calendarIndex = 0;
            connectCalendarItem();
            return;
        }

        CmdSetList cmd = new CmdSetList();
        try {
            // If product_id is missing, the exception is logged and the request is sent without
            // setParam.
            cmd.setParam( calendarProductIdAry.getJSONObject(calendarIndex).getString("product_id") );
        }catch(JSONException e){
            e.printStackTrace();
        }

        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean err) {
                if(err) {
                    // A failed request ends the chain here: rows added so far stay, the cursor
                    // stays where it stopped, and the product-data phase does not run.
                    isCalendarConnect = false;
                    // エラー処理
                    return;
                }

                // The cursor advances before parsing, so a reply that fails to parse skips that
                // content instead of being retried.
                calendarIndex++;
                LogUtil.d("", String.format("カレンダーセットリスト%d個目取得", calendarIndex));
                {	// calendarSetListAryへ配置
                    try {
                        // The set list is the first element of the reply; only its first object
                        // becomes a row.
                        calendarSetListAry = ((JSONArray)data).getJSONArray(0);
                        LogUtil.d("calendarSetListAry", "calendarSetListAry == " + calendarSetListAry.toString());

                        final ContentsInfo info = new ContentsInfo();
                        {
                            try {
                                JSONObject jsonObject = calendarSetListAry.getJSONObject(0);
                                // The row gets the set-list object, an image path such as
                                // "123/a.jpg" built from product_id and the preview value, and the
                                // title at calendarIndex - 1 because the cursor was already
                                // advanced. It is added only if all three reads succeed.
                                info.myJsonObject = jsonObject;
                                // 【画像のURL設定】 product_id + プレビュー画像
                                info.imageUrl = jsonObject.getString("product_id") + "/" +
                                        jsonObject.getString(KJUtility.getPreviewImageKey(4));
                                // 【タイトル設定】
                                info.title = calendarProductIdAry.getJSONObject(calendarIndex - 1).getString("title");


                                calendarItemList.add(info);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                }
                // 再度カレンダーセットリストサーバに接続
                connectCalendarSetList();
            }
        });
    }

    /**
     *　カレンダーアイテム接続
     */
    private void connectCalendarItem() {
        // カレンダーの全ての取得が完了したら通信状態を通信していない状態にする
        LogUtil.d("CalendarRecyclerAdapter", "length = " + calendarProductIdAry.length() );
        // Ends the chain once the cursor passes the last content, resetting the cursor and
        // clearing isCalendarConnect.
        if (calendarIndex >= calendarProductIdAry.length()) {
            LogUtil.d("", "カレンダーのアイテムメタ取得完了");

            calendarIndex = 0;
            isCalendarConnect = false;
            return;
        }

        CmdProductData cmd = new CmdProductData();
        try {
            // Same sequencing as connectCalendarSetList: one request per content, with the next
            // one started from the reply.
            cmd.setParam( calendarProductIdAry.getJSONObject(calendarIndex).getString("product_id"));
            LogUtil.d("CmdProductData", "setparam == " + calendarProductIdAry.getJSONObject(calendarIndex).getString("product_id"));
        } catch(JSONException e) {
            e.printStackTrace();
        }
        final CalendarRecyclerAdapter self = this;
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean err) {
                if(err) {
                    // On error the chain stops and the flag is cleared; calendarIndex keeps its
                    // value until the next reset.
                    isCalendarConnect = false;
                    LogUtil.d("カレンダーのアイテムメタ取得通信","通信エラー");
                    // エラー処理
                    return;
                }

                calendarIndex++;
                LogUtil.d("connectCalendarItem", String.format("カレンダーアイテムメタ%d個目取得", calendarIndex));
                {	// calendarItemAryへ配置
                    try {
                        LogUtil.d("カレンダーアイテムメタ", "カレンダーアイテムメタ == " + ((JSONArray)data).getJSONArray(0).toString() );
                        // Each reply replaces calendarItemAry, so it holds the result of the
                        // latest reply only.
                        addCalendarContent(((JSONArray)data));

                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                }
                self.connectCalendarItem();
            }
        });
    }

    // Calendarデータリセット
    private void resetCalendarData() {
        // Clears all fetch state and the cursor but leaves calendarItemList and its rows
        // untouched.
        calendarDic = null;
        calendarProductIdAry = null;
        calendarSetListAry = null;
        calendarItemAry = null;
        calendarDateText = null;
        calendarIndex = 0;
        isCalendarConnect = false;
    }

    // Calendarデータ再取得
    private void refreshCalendarData() {
        // While a chain is running, nothing is reset or requested.
        if (isCalendarConnect) {
            LogUtil.d("", "カレンダー通信中です");
            return;
        }
        // カレンダーデータリセット
        resetCalendarData();

        // カレンダー再Connect
        connectCalendar();
    }

    // カレンダーのコンテンツ追加 (同じ画面サイズのカレンダー背景があれば優先して追加する)
    private void addCalendarContent(final JSONArray array) {
        //リスト再構成
        int id = UserData.getInstance().resolutionId;
        // The device's resolution id from UserData is compared against each object's category_id
        // below.
        int length = array.length();
		calendarItemAry = new ArrayList<JSONArray>();
        JSONArray resolutionIdAry = null;
        JSONArray common = null;
        for (int i = 0; i < length; i++) {
            // Each element is parsed in its own try, so a malformed element only skips that
            // element.
            try {
                JSONObject resolution = array.getJSONArray(0).getJSONObject(i);
                if (resolution.getInt("category_id") == 1) {
                    // 端末サイズと一致のものがあれば、優先して追加する
                    if (resolution.getInt("category_id") == id) {
                        resolutionIdAry = array.getJSONArray(0);
                        // Commonサイズのものを格納しておき、端末のものがなければ設定する
                    } else if (resolution.getInt("category_id") == 0) {
                        common = array.getJSONArray(0);

                        // それ以外のサイズは無視する
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Exactly one array is added: the resolution match, else the common one, else an empty
        // array.
        if (resolutionIdAry != null) {
            LogUtil.d("CalendarRecyclerAdapter", "端末と同じサイズのカレンダー壁紙追加");
            calendarItemAry.add(resolutionIdAry);
        } else if (common != null) {
            LogUtil.d("CalendarRecyclerAdapter", "共通サイズのカレンダー壁紙追加");
            calendarItemAry.add(common);
        } else {
            LogUtil.d("CalendarRecyclerAdapter", "追加なし");
            calendarItemAry.add(new JSONArray());
        }
    }
}
