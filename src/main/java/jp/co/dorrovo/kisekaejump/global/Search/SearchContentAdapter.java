/*
 * Backs a RecyclerView that shows paged content grids for four categories (wall-icon sets, icon
 * packs, music widgets and a work list), in a browse mode and, for the first three, in a keyword
 * search mode. Each category keeps a raw JSONArray of server rows and an ArrayList of ContentsInfo
 * rows, and every adapter method picks the list from the public currentCategory and isSearchMode
 * fields. connectNewArrivals and connectSearchContents append a spinner row, request one page
 * through NetworkManager, and in the callback drop the spinner and append parsed rows, or on an
 * empty page stop paging and add a no-result row if the list is empty. searchKeyWord resets the
 * search state before its first request, and tapTabButton and loadMoreContents start later loads
 * through addContents. A touch listener on the RecyclerView opens StoreDetailActivity with the
 * tapped row's JSON.
 */
package jp.co.dorrovo.kisekaejump.global.Search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdSearch;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.View.CopyrightView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //カテゴリ数は"0:壁紙アイコンセット", "1:アイコンパック", "2:音楽プレイヤー", "3:作品一覧" の4つ
    private static final int CATEGORY_NUM = 4;
    /**
     * These values double as the viewType stored in ContentsInfo. Placeholders are made with
     * TYPE_PROG (spinner) and TYPE_NOTHING_SEARCH_RESULT (no result), and parsed rows get
     * TYPE_ITEM.
     */
    private final int TYPE_PROG, TYPE_ITEM, TYPE_NOTHING_SEARCH_RESULT;

    /**
     * One array per non-work category. Each new-arrivals page is appended and never trimmed, so
     * the parse loop turns rows into ContentsInfo starting from a saved index rather than from the
     * page alone.
     */
    private JSONArray []contentsArray;//各カテゴリの全コンテンツ保持用
    private JSONArray []searchArray;//各カテゴリの検索したコンテンツ保持用
    private JSONArray workListArray;//作品一覧のjson
    /**
     * One-based start index used by the parse loop (it begins at value minus one). The index
     * advances by five after each non-empty page, so with five-row pages the second page is
     * converted from index 5 and the third from index 10.
     */
    private int [] nowContentsNum;//通常時の現在のコンテンツ番号
    private int [] nowSearchContentsNum;//検索時の現在のコンテンツ番号
    /**
     * Maps the three non-work ordinals to server category numbers 1, 3 and 4. The work list is
     * requested by title instead, so it has no entry here.
     */
    private int [] categoryArray;//カテゴリ種別 サーバー側のカテゴリ番号
    /**
     * The page number sent as the request path. It starts at 1, and only a non-empty response
     * moves it forward. An empty or failed response leaves it alone, so the same page is asked for
     * again next time.
     */
    private int [] contentPages;//各コンテンツの現在のページ
    private int [] searchPages;//検索時の各コンテンツのページ
    /**
     * Set before a new-arrivals request is sent and cleared first thing in its callback. While
     * set, further calls for that category return at once, so one category never has two requests
     * in flight.
     */
    private boolean [] isConnecting;//カテゴリごとの通信中フラグ
    /**
     * Three slots, one per searchable category. connectSearchContents guards with it only when the
     * category ordinal is below WORK_LIST's.
     */
    private boolean [] isSearchLoading;
    /**
     * False before the first page arrives and again once an empty page marks the end. True as soon
     * as any row is parsed. When false, the connect methods add a spinner and their callbacks
     * remove the last row. loadMoreContents only fetches when it is true.
     */
    private boolean [] isloadMore;

    private float screenRate;
    private float textSize;
    /**
     * Public and changed from outside. The network callbacks compare the category captured at
     * request time with this field and skip notifyItemInserted/Removed when the user has moved to
     * another tab, because those positions would refer to a list that is not shown.
     */
    public SearchActivity.PageType currentCategory;
    public int currentTitle;
    public boolean isSearchMode;

    /**
     * Set by setContentSize. width and height are these values scaled by screenRate and are used
     * to size each preview image in onBindViewHolder.
     */
    private float imageWidth, imageHeight;
    private float width, height;
    private float layoutWidth;
    private float iMargin;
    private String searchText;
    /**
     * Holds the spinner inflated most recently by onCreateViewHolder. onBindViewHolder positions
     * this view rather than the one inside the holder it is given.
     */
    private ProgressBar viewContents;
    private LayoutInflater inflater;
    /**
     * A single TextView created in the constructor and reused for the no-result row.
     * onCreateViewHolder adds this same instance to each new no-result layout.
     */
    private TextView resulutText;
    private CopyrightView copyrightView;
    /**
     * Image margin before scaling. iMargin is this times screenRate, so a rate of 1.5 gives 3 on
     * each side of an image.
     */
    private final float kImageMargin = 2;
    private Context context;
    private TextView searchResultTesxt;

    private static final String TAG = "SearchContentAdpter";

    /**
     * The search lists (this one and the other search* lists) stay null until searchKeyWord first
     * runs, and only the click listener, getItemViewType, getItemCount and onBindViewHolder read
     * them in search mode.
     */
    private ArrayList<ContentsInfo> musicWidgetInfoList;//音楽プレイヤーコンテンツ格納用
    private ArrayList<ContentsInfo> searchMusicWidgetInfoList;//音楽プレイヤーコンテンツ(検索時)格納用

    private ArrayList<ContentsInfo> iconInfoList;//アイコンパックコンテンツ格納用
    private ArrayList<ContentsInfo> searchIconInfoList;//アイコンパックコンテンツ(検索時)格納用

    private ArrayList<ContentsInfo> wallIconInfoList;//壁紙アイコンセットコンテンツ格納用
    private ArrayList<ContentsInfo> searchWallIconInfoList;//壁紙アイコンセットコンテンツ(検索時)格納用

    private ArrayList<ContentsInfo> workInfoList;//作品一覧コンテンツ格納用

    /**
     * The context is cast to Activity to get the inflater and to override the transition, so it
     * must be an Activity. The click listener added here is bound to the given RecyclerView for
     * the adapter's lifetime.
     */
    public SearchContentAdapter(Context context, float screenRate,  RecyclerView recyclerView,TextView _searchResultText,CopyrightView view)
    {
        TYPE_PROG = 0;
        TYPE_ITEM = 1;
        TYPE_NOTHING_SEARCH_RESULT = 2;

        this.inflater = ((Activity)context).getLayoutInflater();
        this.context = context;
        this.searchResultTesxt = _searchResultText;
        this.copyrightView = view;

        this.nowContentsNum = new int[CATEGORY_NUM];
        for (int i = 0; i < CATEGORY_NUM;i++)
        {
            this.nowContentsNum[i] = 1;
        }
        // Only three slots, one per searchable category, like searchPages and isSearchLoading
        // below.
        this.nowSearchContentsNum = new int[]{1, 1, 1};
        this.isloadMore = new boolean[CATEGORY_NUM];
        for (int i = 0; i < CATEGORY_NUM; i++) {
            this.isloadMore[i] = false;
        }
        this.isConnecting = new boolean[CATEGORY_NUM];
        for (int i = 0; i < CATEGORY_NUM; i++) {
            this.isConnecting[i] = false;
        }
        this.isSearchLoading = new boolean[3];
        this.currentCategory = SearchActivity.PageType.WALL_ICON;
        this.currentTitle = 0;
        this.contentPages = new int[CATEGORY_NUM];
        for (int i = 0; i < CATEGORY_NUM; i++) {
            this.contentPages[i] = 1;
        }
        this.searchPages = new int[]{1, 1, 1};
        /**サーバー側のカテゴリ番号 ・・・・ "0:壁紙アイコンセット", "1:アイコンパック", "2:音楽プレイヤー" */
        this.categoryArray = new int[]{1, 3, 4};

        // Work-list rows are kept in workListArray instead, which is why this array has three
        // entries while CATEGORY_NUM is four.
        this.contentsArray = new JSONArray[]{new JSONArray(), new JSONArray(), new JSONArray()};

        this.workListArray = new JSONArray();

        this.searchArray = new JSONArray[]{new JSONArray(), new JSONArray(), new JSONArray()};

        this.screenRate = screenRate;

        wallIconInfoList = new ArrayList<ContentsInfo>();
        iconInfoList = new ArrayList<ContentsInfo>();
        musicWidgetInfoList = new ArrayList<ContentsInfo>();
        workInfoList = new ArrayList<ContentsInfo>();

        // iMargin is derived here after screenRate is set. setContentSize must run before binding,
        // because width, height and layoutWidth stay zero until it does.
        this.screenRate = screenRate;
        this.iMargin = this.screenRate * kImageMargin;

        resulutText = new TextView(context);

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                    // The adapter position indexes straight into the list for the current category
                    // and mode, the same choice getItemCount and onBindViewHolder make, so a tap
                    // maps to the row that was drawn.
                    @Override public void onItemClick(int position) {

                        LogUtil.d(TAG, "ItemClick pos:" + position);
                        ContentsInfo contentsInfo;
                        // AppDelegate decides whether clicks are accepted right now. When it
                        // refuses, the tap does nothing at all, not even the transition.
                        if(!AppDelegate.getInstance().isClickEvent()){
                            return;
                        }

                        if(currentCategory == SearchActivity.PageType.WALL_ICON){
                                if (!isSearchMode) {
                                    contentsInfo = wallIconInfoList.get(position);
                                } else {
                                    contentsInfo = searchWallIconInfoList.get(position);
                                }

                        }else if(currentCategory == SearchActivity.PageType.ICON_PACK){
                            if (!isSearchMode) {
                                contentsInfo = iconInfoList.get(position);
                            } else {
                                contentsInfo = searchIconInfoList.get(position);
                            }
                        }else if(currentCategory == SearchActivity.PageType.WIDGET){

                                if (!isSearchMode)
                                {
                                    contentsInfo = musicWidgetInfoList.get(position);
                                }else {
                                    contentsInfo = searchMusicWidgetInfoList.get(position);
                                }

                        }else {
                                // WORK_LIST and any other category fall here and read workInfoList
                                // whatever isSearchMode is.
                                contentsInfo = workInfoList.get(position);
                        }

                        Intent i = new Intent(context,StoreDetailActivity.class);
                        LogUtil.d(TAG,"contentsInfo.myJsonObject = " + contentsInfo.myJsonObject);

                        // Spinner and no-result rows carry null JSON, so only TYPE_ITEM rows start
                        // the detail screen. The JSON travels as a string under the "json" extra.
                        if(contentsInfo.viewType == TYPE_ITEM) {
                            i.putExtra("json", contentsInfo.myJsonObject.toString());
                            context.startActivity(i);
                        }else{
                            LogUtil.d(TAG, "コンテンツではありません。  Viewタイプ:" + contentsInfo.viewType);
                        }
                        ((Activity)context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                    }
                })
        );
    }

    /**
     * Scales the base size by screenRate and adds iMargin on both sides for layoutWidth, truncated
     * to an int. Example: 144 by 128 at rate 1.5 gives width 216, height 192, and with iMargin 3 a
     * layoutWidth of 222.
     */
    public void setContentSize( float width,  float height)
    {
        this.imageWidth = width;
        this.imageHeight = height;
        this.width = this.imageWidth * this.screenRate;
        this.height = this.imageHeight * this.screenRate;
        this.layoutWidth = (int)(this.width + this.iMargin * 2);
    }

    /**
     * iMargin must be recomputed before setContentSize, because setContentSize reads it to build
     * layoutWidth. A full notifyDataSetChanged then rebinds every row at the new size.
     */
    public void refreshLayout(float screenRate, float imageWidth, float imageHeight) {
        this.screenRate = screenRate;
        this.iMargin = this.screenRate * kImageMargin;
        setContentSize(imageWidth, imageHeight);
        this.notifyDataSetChanged();
    }
    /**
     * Empties the work list and its raw JSON, then resets the page and start index of whatever
     * currentCategory is at call time. It must be called while currentCategory is WORK_LIST for
     * the work list to restart at page 1. Search mode is left as well.
     */
    public void initWorkList(){
        for (int i = workInfoList.size()-1 ; i >=0 ;i--){
            workInfoList.remove(i);
        }
        workListArray = null;
        workListArray = new JSONArray();
        contentPages[currentCategory.ordinal()] = 1;
        nowContentsNum[currentCategory.ordinal()] = 1;
        isSearchMode = false;

        notifyDataSetChanged();
    }


    /**
     * 検索モードの解除
     */
    public void releaseSearchMode() {
        isSearchMode = false;

        // Sets isloadMore for every ordinal below PageType.MAX's. searchKeyWord cleared all of
        // them, so this lets loadMoreContents fetch browse pages again. Because isloadMore is
        // true, the next browse request adds no spinner row. The search lists are kept.
        for (int i = 0 ; i < SearchActivity.PageType.MAX.ordinal();i++){
            this.isloadMore[i] = true;

        }
    }

    /**
     * サーバーから新着のコンテンツ取得
     */
    public void connectNewArrivals(final SearchActivity.PageType currentCategory)
    {
        // 通信中
        if (isConnecting[currentCategory.ordinal()])
        {
            LogUtil.d(TAG, String.format("読み込み中 カテゴリ:%d ページ:%d", currentCategory.ordinal(), contentPages[currentCategory.ordinal()]));
            return;
        }
        else
        {
            // Claimed before any list is touched. The callback clears it on success, on failure
            // and before parsing.
            isConnecting[currentCategory.ordinal()] = true;
        }
        // 読み込み中のバーを追加
        if (!isloadMore[currentCategory.ordinal()])
        {
            if (currentCategory == SearchActivity.PageType.WALL_ICON){//壁紙アイコンセットの場合
                int wallIconInfoListSize = wallIconInfoList.size();
                // Removes the first row that is not a real item, which is an earlier spinner or
                // no-result row, and stops there. At most one row is removed, so the list ends
                // with one spinner when this is done.
                for (int i = 0; i < wallIconInfoListSize; i++){
                    if (wallIconInfoList.get(i).viewType != TYPE_ITEM) {
                        LogUtil.d(TAG, "壁紙アイコンセット、既に読み込み中のバーはあります");
                        wallIconInfoList.remove(i);
                        break;
                    }
                }
                // Appended without an item notification. tapTabButton follows addContents with
                // notifyDataSetChanged, which is what makes the spinner appear.
                wallIconInfoList.add(new ContentsInfo(null,TYPE_PROG, 0,0,"","","","",false));
                LogUtil.d(TAG, "壁紙アイコンセット、読み込み中のバーを追加");
                copyrightView.setVisibility(View.GONE);
            }
            else if (currentCategory == SearchActivity.PageType.ICON_PACK){//アイコンパックの場合
                int iconInfoListSize = iconInfoList.size();
                for (int i = 0; i < iconInfoListSize; i++){
                    if (iconInfoList.get(i).viewType != TYPE_ITEM){
                        LogUtil.d(TAG, "アイコンパック、既に読み込み中のバーはあります");
                        iconInfoList.remove(i);
                        break;
                    }
                }
                iconInfoList.add(new ContentsInfo(null,TYPE_PROG, 0,0,"","","","",false));
                LogUtil.d(TAG, "アイコンパック、読み込み中のバーを追加");
                copyrightView.setVisibility(View.GONE);
            }
            else if (currentCategory == SearchActivity.PageType.WIDGET){//音楽プレイヤーの場合
                int musicWidgetInfoListSize = musicWidgetInfoList.size();
                for (int i = 0; i < musicWidgetInfoListSize; i++){
                    if (musicWidgetInfoList.get(i).viewType != TYPE_ITEM){
                        LogUtil.d(TAG, "音楽プレイヤー、既に読み込み中のバーはあります");
                        musicWidgetInfoList.remove(i);
                        break;
                    }
                }
                musicWidgetInfoList.add(new ContentsInfo(null,TYPE_PROG, 0,0,"","","","",false));
                LogUtil.d(TAG,"音楽プレイヤー、読み込み中のバーを追加   musicWidgetInfoList.size() : " + musicWidgetInfoList.size());
                copyrightView.setVisibility(View.GONE);
            }
            else if (currentCategory == SearchActivity.PageType.WORK_LIST){//作品一覧の場合
                int workInfoListSize = workInfoList.size();
                for (int i = 0; i < workInfoListSize; i++){
                    if (workInfoList.get(i).viewType != TYPE_ITEM){
                        LogUtil.d(TAG, "作品一覧、既に読み込み中のバーはあります");
                        workInfoList.remove(i);
                        break;
                    }
                }
                workInfoList.add(new ContentsInfo(null,TYPE_PROG, 0,0,"","","","",false));
                LogUtil.d(TAG, "作品一覧、読み込み中のバーを追加");
                LogUtil.d(TAG,"workInfoList.size() = " + workInfoList.size());
                copyrightView.setVisibility(View.GONE);
            }

        }
        CmdNewArrivals cmd = new CmdNewArrivals();
        // The request path is just the page number for this category, for example "1" on the first
        // load and "2" after one non-empty page.
        cmd.path = String.valueOf(contentPages[currentCategory.ordinal()]);
        // The status sent is 1 for members and 0 otherwise. The same flag later decides whether
        // prices are parsed and shown.
        cmd.setStatus((UserData.getInstance().isMember) ? 1 : 0);
        // The work list is requested by currentTitle. Every other category sends its server
        // category number from categoryArray.
        if (currentCategory != SearchActivity.PageType.WORK_LIST) {
            LogUtil.d(TAG, "--- category : " + categoryArray[currentCategory.ordinal()] + "  path : " + cmd.path);
            cmd.setCategory(categoryArray[currentCategory.ordinal()]);
        }else{
            LogUtil.d(TAG,"currentTitle == " + currentTitle);
            cmd.setTitle(currentTitle);
        }
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean result_ok) {
                isConnecting[currentCategory.ordinal()] = false;
                // A true result_ok ends the callback with only the busy flag cleared. Parsing runs
                // only when it is false.
                if (result_ok)
                {
                    LogUtil.d(TAG, "新着読み込み通信エラー");
                    return;
                }

                // Uses the same isloadMore test that decided to add the spinner, so the row
                // removed is the last one, which is the spinner appended at request time.
                if (!isloadMore[currentCategory.ordinal()])
                {
                    if (currentCategory == SearchActivity.PageType.WALL_ICON) {//壁紙アイコンセットの場合
                        if(wallIconInfoList.get(wallIconInfoList.size()-1) != null) {
                            wallIconInfoList.remove(wallIconInfoList.size() - 1);
                        }
                    }else if (currentCategory == SearchActivity.PageType.ICON_PACK){//アイコンパックの場合
                        if(iconInfoList.get(iconInfoList.size()-1) != null) {
                            iconInfoList.remove(iconInfoList.size() - 1);
                        }
                    }
                    else if (currentCategory == SearchActivity.PageType.WIDGET){
                        if(musicWidgetInfoList.get(musicWidgetInfoList.size()-1) != null) {
                            musicWidgetInfoList.remove(musicWidgetInfoList.size() - 1);
                            LogUtil.d(TAG, "読み込み中のバーを削除  musicWidgetInfoList.size() : " + musicWidgetInfoList.size());
                        }
                    }
                    else if (currentCategory == SearchActivity.PageType.WORK_LIST ){
                        if(workInfoList.get(workInfoList.size()-1) != null) {
                            workInfoList.remove(workInfoList.size() - 1);
                        }
                    }
                    // After the removal, getItemCount equals the removed row's index. With five
                    // items and a spinner, the list shrinks from 6 to 5 and position 5 is reported
                    // as removed. This is done only when that category is still on screen.
                    if (currentCategory == SearchContentAdapter.this.currentCategory) notifyItemRemoved(getItemCount());
                }

                // 取得したデータの解析
                try{
                    LogUtil.d(TAG,result.toString());
                    // The response must be a JSONArray whose first element is the page's array of
                    // content objects. An empty first array takes the end-of-data branch below.
                    JSONArray data = (JSONArray) result;
                    if (data.getJSONArray(0).length() > 0) {
                        final JSONArray connectionContentsData = ((JSONArray) result).getJSONArray(0);
                        int contents_num = connectionContentsData.length();

                        LogUtil.d(TAG,"contents.length : "+contents_num);
                        LogUtil.d(TAG,"connectionContentsData : " + connectionContentsData.toString());

                        for (int i = 0; i < contents_num; i++) {
                            // Raw rows are kept per category. Work-list rows go to workListArray
                            // because contentsArray has no slot for WORK_LIST.
                            if (currentCategory.ordinal() < SearchActivity.PageType.WORK_LIST.ordinal()) {
                                contentsArray[currentCategory.ordinal()].put(connectionContentsData.getJSONObject(i));
                            }
                            else if (currentCategory == SearchActivity.PageType.WORK_LIST){
                                workListArray.put(connectionContentsData.getJSONObject(i));
                            }
                        }

                        JSONArray jsonArray;
                        if (currentCategory != SearchActivity.PageType.WORK_LIST) {
                            jsonArray = contentsArray[currentCategory.ordinal()];
                        }else
                        {
                            jsonArray = workListArray;
                        }
                        // Moves to the next page only after a non-empty response, before
                        // conversion. If a JSONException stops the loop, the page still counts as
                        // fetched.
                        contentPages[currentCategory.ordinal()]++;
                        LogUtil.d(TAG,String.format("currentCategory : %d  contentPages == %d",currentCategory.ordinal(),contentPages[currentCategory.ordinal()]));
                        int jsonArray_len = jsonArray.length();
                        LogUtil.d(TAG,"jsonArray.length() == " + jsonArray.length());
                        // Converts from the saved start index to the end of the accumulated array,
                        // so rows from earlier pages are not converted again when the start index
                        // is in step with the page size.
                        for (int i = nowContentsNum[currentCategory.ordinal()] - 1; i < jsonArray_len; i++) {
                            ContentsInfo contentsInfo = new ContentsInfo();
                            LogUtil.d(TAG,"nowContentsNum[currentCategory] = " + nowContentsNum[currentCategory.ordinal()] + "  currentCategory] = " + currentCategory);
                            JSONObject object = jsonArray.getJSONObject(i);
                            LogUtil.d(TAG,"jsonArray.getJSONObject(i) == " + jsonArray.getJSONObject(i).toString());
                            contentsInfo.myJsonObject = object;
                            // Only salesformat is optional, defaulting to 0. A missing
                            // category_id, title_id, name, charged, price, published_at or
                            // product_id throws JSONException, which ends this page's conversion
                            // and leaves the rows already added in place.
                            contentsInfo.salesFormat = object.optInt("salesformat",0);
                            contentsInfo.category_id = object.getInt("category_id");
                            LogUtil.d(TAG,"title_id" + object.getInt("title_id"));
                            contentsInfo.title = UserData.getInstance().getWorkName(object.getInt("title_id"));
                            contentsInfo.subTitle = object.getString("name");
                            // Strips literal line-break tags from the name so the subtitle fits on
                            // one line. Other markup is left as it is.
                            contentsInfo.subTitle = contentsInfo.subTitle.replaceAll("<br>", "");
                            contentsInfo.subTitle = contentsInfo.subTitle.replaceAll("<br />", "");

                            // Members get no price string, so price stays null. onBindViewHolder
                            // hides the price views for members and never reads it in that case.
                            if (!UserData.getInstance().isMember) {
                                if (object.getInt("charged") == 0) {
                                    contentsInfo.price = context.getString(R.string.word_free);
                                } else {
                                    contentsInfo.price = object.getString("price");
                                }
                            }
                            // サーバーの現在時刻を取得
                            String newServerTimeStr = UserData.getInstance().nowTime;
                            // サーバーから現在時刻が取得できている場合
                            if (newServerTimeStr != null && object.getString("published_at") != null) {
                                LogUtil.d(TAG, "サーバーの現在時刻 : " + newServerTimeStr);

                                // 現在時刻を取得
                                Calendar nowDate = new GregorianCalendar();
                                Calendar newLimitDate = new GregorianCalendar();

                                // 現在時刻を定義
                                String dateformat = "yyyy-MM-dd HH:mm:ss";
                                // Both the server time and published_at are parsed with this
                                // pattern. A value in any other shape throws ParseException, which
                                // is handled below.
                                SimpleDateFormat sdf = new SimpleDateFormat(dateformat, Locale.JAPANESE);

                                try {
                                    // 現在時刻を格納
                                    nowDate.setTime(sdf.parse(newServerTimeStr));
                                    // コンテンツが公開された日付を取得
                                    newLimitDate.setTime(sdf.parse(object.getString("published_at")));
                                    // コンテンツが公開された日に604800秒足して「NEW!!」表示日時としている。
                                    newLimitDate.add(Calendar.SECOND, 7 * 24 * 60 * 60 );

                                    LogUtil.d(TAG, "nowDate(現在日時) : " + nowDate.getTime());
                                    LogUtil.d(TAG, "newLimitDate(新着「NEW!!」表示期限日時) : " + newLimitDate.getTime());

                                    // 現在時刻が「NEW!!」表示期限日時を過ぎているかの判定
                                    if (nowDate.compareTo(newLimitDate) == 0) {
                                        contentsInfo.isNewHide = false;
                                    } else if(nowDate.compareTo(newLimitDate) > 0) {
                                        contentsInfo.isNewHide = true;
                                    }else{
                                        contentsInfo.isNewHide = false;
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The preview path is product_id, a slash, then the value stored under
                            // the key KJUtility.getPreviewImageKey(6) returns. CmdPreviewImg later
                            // uses it as its request path.
                            contentsInfo.imageUrl = object.getString("product_id")+"/"+object.getString(KJUtility.getPreviewImageKey(6));

                            LogUtil.d(TAG, "category_id = " + contentsInfo.category_id + "  title = " + contentsInfo.title +
                                    "  subTitle = " + contentsInfo.subTitle + "  price = " + contentsInfo.price + "  imageUrl = " + contentsInfo.imageUrl);
                            contentsInfo.viewType = TYPE_ITEM;
                            // The list size taken before the add is the index the new row gets, so
                            // the insert notification points at the appended row.
                            int dataPosition = (currentCategory == SearchActivity.PageType.WALL_ICON) ? wallIconInfoList.size() : (currentCategory == SearchActivity.PageType.ICON_PACK) ? iconInfoList.size() : (currentCategory == SearchActivity.PageType.WIDGET) ? musicWidgetInfoList.size() : workInfoList.size();

                            if (currentCategory == SearchActivity.PageType.WALL_ICON)
                            {
                                wallIconInfoList.add(contentsInfo);
                                LogUtil.d(TAG, String.format("  %d番目にnotifyItemInsertedしました。",wallIconInfoList.size() + 1));
                                LogUtil.d(TAG, "contentsInfoList.size = " + wallIconInfoList.size() + contentsInfo.subTitle);
                            }
                            else if (currentCategory == SearchActivity.PageType.ICON_PACK){
                                iconInfoList.add(contentsInfo);
                                LogUtil.d(TAG, String.format("  %d番目にnotifyItemInsertedしました。",iconInfoList.size() + 1));
                                LogUtil.d(TAG, "contentsInfoList.size = " + iconInfoList.size() + contentsInfo.subTitle);

                            }
                            else if (currentCategory == SearchActivity.PageType.WIDGET){
                                musicWidgetInfoList.add(contentsInfo);
                                LogUtil.d(TAG, String.format("  %d番目にnotifyItemInsertedしました。",musicWidgetInfoList.size() + 1));
                                LogUtil.d(TAG, "contentsInfoList.size = " + musicWidgetInfoList.size() + contentsInfo.subTitle);

                            }
                            else if (currentCategory == SearchActivity.PageType.WORK_LIST ){
                                workInfoList.add(contentsInfo);
                                // The result header is shown once any work-list row arrives. The
                                // no-result branch hides it again.
                                searchResultTesxt.setVisibility(View.VISIBLE);
                                LogUtil.d(TAG, String.format("  %d番目にnotifyItemInsertedしました。",workInfoList.size() + 1));
                                LogUtil.d(TAG, "workInfoList.size = " + workInfoList.size() + contentsInfo.subTitle);
                            }
                            copyrightView.setVisibility(View.VISIBLE);

                            // Inserts are reported only while this category is the one shown.
                            // Otherwise the rows just sit in their list until tapTabButton's full
                            // refresh.
                            if (currentCategory == SearchContentAdapter.this.currentCategory) notifyItemInserted(dataPosition);
                            // Any parsed row enables further paging, which stops loadMoreContents
                            // from adding spinners and lets the callback skip spinner removal on
                            // later pages.
                            isloadMore[currentCategory.ordinal()] = true;

                        }
                        // Moves the start index forward by five whatever the page length was, so
                        // the next page's conversion begins five rows further into the accumulated
                        // array.
                        nowContentsNum[currentCategory.ordinal()] += 5;
                    } else {
                        // 最大数に達した場合
                        isloadMore[currentCategory.ordinal()] = false;
                        LogUtil.d(TAG, "全件取得したので、以後通信しないようにする");

                        if (currentCategory == SearchActivity.PageType.WALL_ICON){
                            if (wallIconInfoList.size() == 0){
                                LogUtil.d(TAG,"wallIconInfoListのサイズは０。 コンテンツ総数は'０'です。");
                                wallIconInfoList.add(new ContentsInfo(null,TYPE_NOTHING_SEARCH_RESULT, 0,0,"","","","",false));
                                searchResultTesxt.setVisibility(View.GONE);
                                copyrightView.setVisibility(View.GONE);
                                notifyItemChanged(wallIconInfoList.size() - 1);
                            }
                        }else if (currentCategory == SearchActivity.PageType.ICON_PACK){
                            if(iconInfoList.size() == 0){
                                LogUtil.d(TAG,"iconInfoListのサイズは０。 コンテンツ総数は'０'です。");
                                iconInfoList.add(new ContentsInfo(null,TYPE_NOTHING_SEARCH_RESULT, 0,0,"","","","",false));
                                searchResultTesxt.setVisibility(View.GONE);
                                copyrightView.setVisibility(View.GONE);
                                notifyItemChanged(iconInfoList.size() - 1);
                            }
                        }else if(currentCategory == SearchActivity.PageType.WIDGET){
                            if(musicWidgetInfoList.size() == 0){
                                LogUtil.d(TAG,"musicWidgetInfoListのサイズは０。 コンテンツ総数は'０'です。");
                                musicWidgetInfoList.add(new ContentsInfo(null,TYPE_NOTHING_SEARCH_RESULT, 0,0,"","","","",false));
                                searchResultTesxt.setVisibility(View.GONE);
                                copyrightView.setVisibility(View.GONE);
                                notifyItemChanged(musicWidgetInfoList.size() - 1);
                            }
                        }else if((currentCategory == SearchActivity.PageType.WORK_LIST)&&(workInfoList.size() == 0)){
                            LogUtil.d(TAG,"workInfoListのサイズは０。 コンテンツ総数は'０'です。");
                            workInfoList.add(new ContentsInfo(null,TYPE_NOTHING_SEARCH_RESULT, 0,0,"","","","",false));
                                searchResultTesxt.setVisibility(View.GONE);
                            copyrightView.setVisibility(View.GONE);
                                notifyItemChanged(workInfoList.size() - 1);

                        }

                    }
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * サーバーから検索した結果のコンテンツを取得
     */
    public void connectSearchContents()
    {
        // Only the three searchable categories are guarded. Any other category has no
        // isSearchLoading slot and goes straight on.
        if (currentCategory.ordinal() < SearchActivity.PageType.WORK_LIST.ordinal()) {
            // 通信中
            if (isSearchLoading[currentCategory.ordinal()])
            {
                LogUtil.d(TAG, String.format("読み込み中 カテゴリ:%d ページ:%d", currentCategory.ordinal(), contentPages[currentCategory.ordinal()]));
                return;
            }
            else
            {
                isSearchLoading[currentCategory.ordinal()] = true;
            }
        }
        // 読み込み中のバーを追加
        if (!isloadMore[currentCategory.ordinal()]) {

            if (currentCategory == SearchActivity.PageType.WALL_ICON) {//壁紙アイコンセットの場合
                int searchWallIconInfoListSize = searchWallIconInfoList.size();
                // Same spinner handling as connectNewArrivals, on the search lists. This scan does
                // not stop after the first removal.
                for (int i = 0; i < searchWallIconInfoListSize; i++) {
                    if (searchWallIconInfoList.get(i).viewType != TYPE_ITEM) {
                        LogUtil.d(TAG, "アイコンパック、既に読み込み中のバーはあります");
                        searchWallIconInfoList.remove(i);
                    }
                }
                searchWallIconInfoList.add(new ContentsInfo(null, TYPE_PROG, 0, 0, "", "", "", "", false));
                LogUtil.d(TAG, "壁紙アイコンセット、読み込み中のバーを追加");
                copyrightView.setVisibility(View.GONE);
            } else if (currentCategory == SearchActivity.PageType.ICON_PACK) {//アイコンパックの場合
                int searchIconInfoListSize = searchIconInfoList.size();
                for (int i = 0; i < searchIconInfoListSize; i++) {
                    if (searchIconInfoList.get(i).viewType != TYPE_ITEM) {
                        LogUtil.d(TAG, "アイコンパック、既に読み込み中のバーはあります");
                        searchIconInfoList.remove(i);
                    }
                }
                searchIconInfoList.add(new ContentsInfo(null, TYPE_PROG, 0, 0, "", "", "", "", false));
                LogUtil.d(TAG, "アイコンパック、読み込み中のバーを追加");
                copyrightView.setVisibility(View.GONE);
            }
            else if (currentCategory == SearchActivity.PageType.WIDGET) {//音楽プレイヤーの場合
                int searchMusicWidgetInfoListSize = searchMusicWidgetInfoList.size();
                for (int i = 0; i < searchMusicWidgetInfoListSize; i++) {
                    if (searchMusicWidgetInfoList.get(i).viewType != TYPE_ITEM) {
                        LogUtil.d(TAG, "音楽プレイヤー、既に読み込み中のバーはあります");
                        searchMusicWidgetInfoList.remove(i);
                    }
                }
                searchMusicWidgetInfoList.add(new ContentsInfo(null, TYPE_PROG, 0, 0, "", "", "", "", false));
                LogUtil.d(TAG, "音楽プレイヤー、読み込み中のバーを追加");
                copyrightView.setVisibility(View.GONE);
            }
        }

        CmdSearch cmd = new CmdSearch();
        cmd.setStatus((UserData.getInstance().isMember) ? 1 : 0);
        // Sends the search text and the server category for the current tab. The two "d" arguments
        // are passed as given to CmdSearch.
        cmd.setParam(searchText, categoryArray[currentCategory.ordinal()], "d", "d");
        // The path is this category's search page number, starting at 1 after searchKeyWord.
        cmd.path = String.valueOf(searchPages[currentCategory.ordinal()]);
        // Captured so the callback files results under the category the request was made for. The
        // callback compares it with the field again before it notifies.
        final SearchActivity.PageType currentCategory = this.currentCategory;

        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object result, boolean result_ok) {
                // Like connectNewArrivals, this callback uses the category captured when the
                // request was made. It is cleared before any early return, so a failed
                // request does not block later searches for that category.
                isSearchLoading[currentCategory.ordinal()] = false;
                if (result_ok) {
                    LogUtil.d(TAG, "検索結果通信エラー");
                    return;
                }
                LogUtil.d(TAG, "isloadMore カテゴリ:" + (currentCategory)  + String.valueOf(isloadMore[currentCategory.ordinal()]));
                if (!isloadMore[currentCategory.ordinal()]) {
                    if (currentCategory == SearchActivity.PageType.WALL_ICON) {//壁紙アイコンセットの場合
                        if (searchWallIconInfoList.get(searchWallIconInfoList.size() - 1) != null) {
                            searchWallIconInfoList.remove(searchWallIconInfoList.size() - 1);
                            LogUtil.d(TAG, "検索中：壁紙アイコンセット、読み込み中のバーを削除");
                        }
                    } else if (currentCategory == SearchActivity.PageType.ICON_PACK) {//アイコンパックの場合
                        if (searchIconInfoList.get(searchIconInfoList.size() - 1) != null) {
                            searchIconInfoList.remove(searchIconInfoList.size() - 1);
                            LogUtil.d(TAG, "検索中：アイコンパック、読み込み中のバーを削除");
                        }
                    }
                    else if (currentCategory == SearchActivity.PageType.WIDGET) {
                        if (searchMusicWidgetInfoList.get(searchMusicWidgetInfoList.size() - 1) != null) {
                            searchMusicWidgetInfoList.remove(searchMusicWidgetInfoList.size() - 1);
                            LogUtil.d(TAG, "検索中：音楽プレイヤー、読み込み中のバーを削除");
                        }
                    }
                    // Same position rule as in connectNewArrivals: after the removal the item
                    // count equals the spinner's old index, and the notification is sent only if
                    // this category is still visible.
                    if (currentCategory == SearchContentAdapter.this.currentCategory) notifyItemRemoved(getItemCount());
                }

                // 取得したデータの解析
                try {
                    LogUtil.d(TAG, "検索結果 = " + result.toString());
                    JSONArray data = (JSONArray) result;
                    if (data.getJSONArray(0).length() > 0) {
                        final JSONArray connectionSearchContentsData = ((JSONArray) result).getJSONArray(0);
                        int contents_num = connectionSearchContentsData.length();

                        LogUtil.d(TAG, "contents.length : " + contents_num);
                        LogUtil.d(TAG, "connectionContentsData : " + connectionSearchContentsData.toString());

                        for (int i = 0; i < contents_num; i++) {
                            // Each non-empty page is appended to this category's search array.
                            // searchKeyWord replaces these arrays, so a new search never mixes
                            // with old results.
                            searchArray[currentCategory.ordinal()].put(connectionSearchContentsData.getJSONObject(i));
                        }
                        searchPages[currentCategory.ordinal()]++;
                        LogUtil.d(TAG, String.format("currentCategory : %d  contentPages == %d", currentCategory.ordinal(), searchPages[currentCategory.ordinal()]));
                        final JSONArray jsonArray = searchArray[currentCategory.ordinal()];
                        int jsonArray_len = jsonArray.length();

                        LogUtil.d(TAG, "searchArray.length() == " + searchArray[currentCategory.ordinal()].length());
                        LogUtil.d(TAG, "nowSearchContentsNum == " + nowSearchContentsNum[currentCategory.ordinal()]);

                        // Starts at the search start index, which searchKeyWord resets to 1 and
                        // which advances by five after each non-empty page, as in the browse path.
                        for (int i = nowSearchContentsNum[currentCategory.ordinal()] - 1; i < jsonArray_len; i++) {
                            ContentsInfo contentsInfo = new ContentsInfo();
                            LogUtil.d(TAG,"nowSearchContentsNum[currentCategory] = " + nowSearchContentsNum[currentCategory.ordinal()] + "  i = nowSearchContentsNum[currentCategory] - 1");
                            JSONObject object = searchArray[currentCategory.ordinal()].getJSONObject(i);
                            LogUtil.d(TAG,"searchArray.getJSONObject(i) == " + searchArray[currentCategory.ordinal()].getJSONObject(i).toString());
                            contentsInfo.myJsonObject = object;
                            contentsInfo.salesFormat = object.optInt("salesformat",0);
                            contentsInfo.category_id = object.getInt("category_id");

                            LogUtil.d(TAG,"title_id" + object.getInt("title_id"));
                            contentsInfo.title = UserData.getInstance().getWorkName(object.getInt("title_id"));

                            contentsInfo.subTitle = object.getString("name");
                            contentsInfo.subTitle = contentsInfo.subTitle.replaceAll("<br>", "");
                            contentsInfo.subTitle = contentsInfo.subTitle.replaceAll("<br />", "");

                            if (!UserData.getInstance().isMember) {
                                if (object.getInt("charged") == 0) {
                                    contentsInfo.price = context.getString(R.string.word_free);
                                } else {
                                    contentsInfo.price = object.getString("price");
                                }
                            }
                            // サーバーの現在時刻を取得
                            String newServerTimeStr = UserData.getInstance().nowTime;
                            // サーバーから現在時刻が取得できている場合
                            if (newServerTimeStr != null && object.getString("published_at") != null) {
                                LogUtil.d(TAG, "サーバーの現在時刻 : " + newServerTimeStr);

                                // 現在時刻を取得
                                Calendar nowDate = new GregorianCalendar();
                                Calendar newLimitDate = new GregorianCalendar();

                                // 現在時刻を定義
                                String dateformat = "yyyy-MM-dd HH:mm:ss";
                                SimpleDateFormat sdf = new SimpleDateFormat(dateformat, Locale.JAPANESE);

                                try {
                                    // 現在時刻を格納
                                    nowDate.setTime(sdf.parse(newServerTimeStr));
                                    // コンテンツが公開された日付を取得
                                    newLimitDate.setTime(sdf.parse(object.getString("published_at")));
                                    // コンテンツが公開された日に604800秒足して「NEW!!」表示日時としている。
                                    newLimitDate.add(Calendar.SECOND, 7 * 24 * 60 * 60 );

                                    LogUtil.d(TAG, "nowDate(現在日時) : " + nowDate.getTime());
                                    LogUtil.d(TAG, "newLimitDate(新着「NEW!!」表示期限日時) : " + newLimitDate.getTime());

                                    // 現在時刻が「NEW!!」表示期限日時を過ぎているかの判定
                                    if (nowDate.compareTo(newLimitDate) == 0) {
                                        contentsInfo.isNewHide = false;
                                    } else if(nowDate.compareTo(newLimitDate) > 0) {
                                        contentsInfo.isNewHide = true;
                                    }else{
                                        contentsInfo.isNewHide = false;
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            contentsInfo.imageUrl = object.getString("product_id")+"/"+object.getString(KJUtility.getPreviewImageKey(6));

                            LogUtil.d(TAG, "category_id = " + contentsInfo.category_id + "  title = " + contentsInfo.title +
                                    "  subTitle = " + contentsInfo.subTitle + "  price = " + contentsInfo.price + "  imageUrl = " + contentsInfo.imageUrl);
                            contentsInfo.viewType = TYPE_ITEM;
                            int dataPosition = 0;

                            if (currentCategory == SearchActivity.PageType.WALL_ICON) {
                                searchWallIconInfoList.add(contentsInfo);
                                // Taken after the add, so size minus one is the new row's index.
                                // This equals the pre-add size used in connectNewArrivals.
                                dataPosition = searchWallIconInfoList.size() - 1;
                                LogUtil.d(TAG, "currentCategory == 0");
                                LogUtil.d(TAG, String.format("  %d番目にnotifyItemInsertedしました。", searchWallIconInfoList.size() + 1));
                                LogUtil.d(TAG, "contentsInfoList.size = " + searchWallIconInfoList.size() + contentsInfo.subTitle);
                            } else if (currentCategory == SearchActivity.PageType.ICON_PACK) {
                                searchIconInfoList.add(contentsInfo);
                                dataPosition = searchIconInfoList.size() - 1;

                                LogUtil.d(TAG,"currentCategory == 1");
                                LogUtil.d(TAG, String.format("  %d番目にnotifyItemInsertedしました。", searchIconInfoList.size() + 1));
                                LogUtil.d(TAG, "contentsInfoList.size = " + searchIconInfoList.size() + contentsInfo.subTitle);

                            } else if (currentCategory == SearchActivity.PageType.WIDGET) {
                                searchMusicWidgetInfoList.add(contentsInfo);
                                dataPosition = searchMusicWidgetInfoList.size() - 1;

                                LogUtil.d(TAG,"currentCategory == 1");
                                LogUtil.d(TAG, String.format("  %d番目にnotifyItemInsertedしました。", searchMusicWidgetInfoList.size() + 1));
                                LogUtil.d(TAG, "contentsInfoList.size = " + searchMusicWidgetInfoList.size() + contentsInfo.subTitle);

                            } else {
                                LogUtil.d(TAG, "currentCategory == " + currentCategory);
                            }
                            searchResultTesxt.setVisibility(View.VISIBLE);
                            copyrightView.setVisibility(View.VISIBLE);

                            if (currentCategory == SearchContentAdapter.this.currentCategory) notifyItemInserted(dataPosition);

                            isloadMore[currentCategory.ordinal()] = true;
                        }
                        nowSearchContentsNum[currentCategory.ordinal()] += 5;
                    } else {
                        // Ends search paging for this category. A no-result row is added only when
                        // its search list is still empty.
                        isloadMore[currentCategory.ordinal()] = false;
                        LogUtil.d(TAG, "全件取得したので、以後通信しないようにする");

                        if (currentCategory == SearchActivity.PageType.WALL_ICON) {
                            if (searchWallIconInfoList.size() == 0) {
                                LogUtil.d(TAG, "searchWallIconInfoListのサイズは０。 検索結果は'０'です。");
                                searchWallIconInfoList.add(new ContentsInfo(null, TYPE_NOTHING_SEARCH_RESULT, 0, 0, "", "", "", "", false));
                                searchResultTesxt.setVisibility(View.GONE);
                                copyrightView.setVisibility(View.GONE);

                                notifyItemChanged(searchWallIconInfoList.size() - 1);
                            }
                        } else if (currentCategory == SearchActivity.PageType.ICON_PACK) {
                            if (searchIconInfoList.size() == 0) {
                                LogUtil.d(TAG, "searchIconInfoListのサイズは０。 検索結果は'０'です。");
                                searchIconInfoList.add(new ContentsInfo(null, TYPE_NOTHING_SEARCH_RESULT, 0, 0, "", "", "", "", false));
                                searchResultTesxt.setVisibility(View.GONE);
                                copyrightView.setVisibility(View.GONE);

                                notifyItemChanged(searchIconInfoList.size() - 1);
                            }
                        } else if (currentCategory == SearchActivity.PageType.WIDGET) {
                            if (searchMusicWidgetInfoList.size() == 0) {
                                LogUtil.d(TAG, "searchMusicWidgetInfoListのサイズは０。 検索結果は'０'です。");
                                searchMusicWidgetInfoList.add(new ContentsInfo(null, TYPE_NOTHING_SEARCH_RESULT, 0, 0, "", "", "", "", false));
                                searchResultTesxt.setVisibility(View.GONE);
                                copyrightView.setVisibility(View.GONE);

                                notifyItemChanged(searchMusicWidgetInfoList.size() - 1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Creates the search lists on first use, turns search mode on, clears every search flag, start
     * index, list, page and raw array, then requests page 1 for the current category. Other
     * categories are fetched when their tab is tapped, because their lists are then empty.
     */
    public void searchKeyWord(String _searchText)
    {
        LogUtil.d(TAG,"検索ワード:「" + _searchText + "」の検索を開始します。");
        if (searchWallIconInfoList == null) {
            searchWallIconInfoList = new ArrayList<ContentsInfo>();
        }
        if (searchIconInfoList == null) {
            searchIconInfoList = new ArrayList<ContentsInfo>();
        }
        if (searchMusicWidgetInfoList == null) {
            searchMusicWidgetInfoList = new ArrayList<ContentsInfo>();
        }

        isSearchMode = true;
        LogUtil.d(TAG,"サーチモードをon");

        int isSearchLoadingLen = isSearchLoading.length;
        for (int i = 0; i < isSearchLoadingLen; i++) {
            isSearchLoading[i] = false;
        }

        // All four isloadMore slots are cleared, including the work list's. releaseSearchMode sets
        // them back to true when browsing resumes.
        int isloadMoreLen = isloadMore.length;
        for (int i = 0; i < isloadMoreLen; i++) {
            isloadMore[i] = false;
        }
        int nowSearchContentsNumLen = nowSearchContentsNum.length;
        for (int i = 0; i < nowSearchContentsNumLen;i++)
        {
            nowSearchContentsNum[i] = 1;
        }

        this.searchText = _searchText;

        for(int i = searchWallIconInfoList.size()-1;i >=0 ;i--){
            searchWallIconInfoList.remove(i);
        }

        for(int i = searchIconInfoList.size()-1;i >=0 ;i--){
            searchIconInfoList.remove(i);
        }

        for(int i = searchMusicWidgetInfoList.size()-1;i >=0 ;i--){
            searchMusicWidgetInfoList.remove(i);
        }
        // The lists are cleared before this full refresh, so the view drops old results before
        // connectSearchContents appends its spinner.
        notifyDataSetChanged();
        int searchPages_len = searchPages.length;
        for(int i = 0;i < searchPages_len;i++){
            searchPages[i] = 1;
        }

        for (int i = searchArray.length - 1 ; i >= 0 ; i--) {
            searchArray[i] = null;
            searchArray[i] = new JSONArray();
        }
        connectSearchContents();
    }

    /**
     * Routes to the new-arrivals or search request for currentCategory depending on the mode. Both
     * requests are asynchronous, so rows appear later from their callbacks.
     */
    private void addContents()
    {
        LogUtil.d(TAG, "コンテンツタイプ : " + currentCategory);
        if (!isSearchMode) {
            // 新着コンテンツを取得
            connectNewArrivals(currentCategory);
        } else {
            connectSearchContents();
        }
    }
    /**
     * Called after the tab changes. Every branch sets the 144 by 128 base size, then reloads only
     * when the list has at most one row, and refreshes the rest.
     */
    public void tapTabButton(){
        if (!isSearchMode) {
            if (currentCategory== SearchActivity.PageType.WALL_ICON) {

                setContentSize(144,128);

                // A list with zero or one row has nothing yet, a spinner, a no-result row or a
                // single item. A lone real item counts as loaded and is only refreshed. The other
                // cases request content again.
                if (wallIconInfoList.size()<=1) {
                    // A stale search-loading flag for this slot is cleared and one row is reported
                    // as removed before the reload, even in browse mode.
                    if (isSearchLoading[currentCategory.ordinal()]) {
                        isSearchLoading[currentCategory.ordinal()] = false;
                        notifyItemRangeRemoved(0,1);
                    }
                    if((wallIconInfoList.size() == 1)&&(wallIconInfoList.get(0).viewType == TYPE_ITEM)){
                        notifyDataSetChanged();
                        return;
                    }
                    // The request appends a spinner without notifying, and the
                    // notifyDataSetChanged that follows draws it.
                    addContents();
                    notifyDataSetChanged();
                    return;
                }
            }
            else if(currentCategory== SearchActivity.PageType.ICON_PACK){
                setContentSize(144,128);
                if (iconInfoList.size()<=1) {
                    if (isSearchLoading[currentCategory.ordinal()]) {
                        isSearchLoading[currentCategory.ordinal()] = false;
                        notifyItemRangeRemoved(0,1);

                    }
                    if((iconInfoList.size() == 1)&&(iconInfoList.get(0).viewType == TYPE_ITEM)){
                        notifyDataSetChanged();
                        return;
                    }
                    addContents();
                    notifyDataSetChanged();
                    return;
                }
            }
            else if(currentCategory== SearchActivity.PageType.WIDGET) {
                setContentSize(144,128);
                if (musicWidgetInfoList.size() <= 1) {
                    if (isSearchLoading[currentCategory.ordinal()]) {
                        isSearchLoading[currentCategory.ordinal()] = false;
                        notifyItemRangeRemoved(0,1);
                    }
                    if((musicWidgetInfoList.size() == 1)&&(musicWidgetInfoList.get(0).viewType == TYPE_ITEM)){
                        notifyDataSetChanged();
                        return;
                    }
                    addContents();
                    notifyDataSetChanged();
                    return;
                }
            }else if(currentCategory== SearchActivity.PageType.WORK_LIST) {

                // The work list is always reloaded on tap. Its current rows are reported removed,
                // but workInfoList itself is not emptied here; initWorkList does that.
                notifyItemRangeRemoved(0,workInfoList.size());

                addContents();
                notifyDataSetChanged();

                setContentSize(144,128);
                return;
            }
            copyrightView.setVisibility(View.VISIBLE);


        }else {
            if (currentCategory == SearchActivity.PageType.WALL_ICON) {

                setContentSize(144,128);
                if (searchWallIconInfoList.size()<=1) {
                    if (isSearchLoading[currentCategory.ordinal()]) {
                        isSearchLoading[currentCategory.ordinal()] = false;
                        notifyItemRangeRemoved(0,1);
                    }
                    if((searchWallIconInfoList.size() == 1)&&(searchWallIconInfoList.get(0).viewType == TYPE_ITEM)){
                        notifyDataSetChanged();
                        return;
                    }
                    addContents();
                    notifyDataSetChanged();
                    return;
                }
            }else if(currentCategory== SearchActivity.PageType.ICON_PACK){
                setContentSize(144,128);
                if (searchIconInfoList.size()<=1) {
                    if (isSearchLoading[currentCategory.ordinal()]) {
                        isSearchLoading[currentCategory.ordinal()] = false;
                        notifyItemRangeRemoved(0,1);
                    }
                    if((searchIconInfoList.size() == 1)&&(searchIconInfoList.get(0).viewType == TYPE_ITEM)){
                        notifyDataSetChanged();
                        return;
                    }
                    addContents();
                    notifyDataSetChanged();
                    return;
                }
            }else if(currentCategory== SearchActivity.PageType.WIDGET) {
                setContentSize(144,128);
                if (searchMusicWidgetInfoList.size() <= 1) {
                    if (isSearchLoading[currentCategory.ordinal()]) {
                        isSearchLoading[currentCategory.ordinal()] = false;
                        notifyItemRangeRemoved(0,1);
                    }
                    if((searchMusicWidgetInfoList.size() == 1)&&(searchMusicWidgetInfoList.get(0).viewType == TYPE_ITEM)){
                        notifyDataSetChanged();
                        return;
                    }
                    addContents();
                    notifyDataSetChanged();
                    return;
                }
            }

            // Reached only when the search list already held two or more rows, so the result
            // header and footer are shown with the existing results.
            searchResultTesxt.setVisibility(View.VISIBLE);
            copyrightView.setVisibility(View.VISIBLE);
        }
        notifyDataSetChanged();
    }

    /**
     * リストをめくってbottomにきたとき
     */
    public void loadMoreContents(){
        if (!isSearchMode) {
            if (isloadMore[currentCategory.ordinal()] && !isConnecting[currentCategory.ordinal()])
            {
                if(currentCategory != SearchActivity.PageType.WORK_LIST) {

                    // Refreshes a range as long as all three browse lists together, which covers
                    // every visible row of whichever of them is shown.
                    notifyItemRangeChanged(0, wallIconInfoList.size() + iconInfoList.size() + musicWidgetInfoList.size());
                }else{
                    notifyItemRangeChanged(0,workInfoList.size());
                }
                addContents();
            } else
            {
                LogUtil.d(TAG, "currentCategory : " + 0 + "  isloadMore : " + String.valueOf(isloadMore[currentCategory.ordinal()]) + "  isConnecting : " + String.valueOf(isConnecting[currentCategory.ordinal()]));
            }
        } else{
            if (isloadMore[currentCategory.ordinal()] && !isSearchLoading[currentCategory.ordinal()]) {
                // Refreshes a range as long as the three search lists together before the next
                // search page is requested.
                notifyItemRangeChanged(0, searchWallIconInfoList.size() + searchIconInfoList.size() + searchMusicWidgetInfoList.size());
                addContents();
            }
        }
    }
    @Override public int getItemViewType(int position) {
        ArrayList<ContentsInfo> tempContentsItemList = null;
        if(!isSearchMode) {
            if (currentCategory == SearchActivity.PageType.WALL_ICON)
                tempContentsItemList = wallIconInfoList;
            else if (currentCategory == SearchActivity.PageType.ICON_PACK)
                tempContentsItemList = iconInfoList;
            else if (currentCategory == SearchActivity.PageType.WIDGET)
                tempContentsItemList = musicWidgetInfoList;
            else if (currentCategory == SearchActivity.PageType.WORK_LIST)
                tempContentsItemList = workInfoList;
        } else {
            if (currentCategory == SearchActivity.PageType.WALL_ICON)
                tempContentsItemList = searchWallIconInfoList;
            else if (currentCategory == SearchActivity.PageType.WIDGET)
                tempContentsItemList = searchMusicWidgetInfoList;
            else if (currentCategory == SearchActivity.PageType.ICON_PACK)
                tempContentsItemList = searchIconInfoList;
        }
        //コンテンツタイプ
        int itemIndex = tempContentsItemList.get(position).viewType;
        if(itemIndex == TYPE_ITEM) {
            return TYPE_ITEM;
        }else if(itemIndex == 0) {
            return TYPE_PROG;
        }else {
            return TYPE_NOTHING_SEARCH_RESULT;
        }
    }
    /**
     * Spinners are inflated and wrapped in a FrameLayout as wide as the screen, and viewContents
     * is updated to point at the newest one. Items use item_preview with a SearchContentHolder.
     * No-result rows get a new FrameLayout holding the shared resulutText. Any other viewType
     * yields null.
     */
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder vh = null;
        if(viewType == TYPE_PROG) {
            //読み込み中のスピナー
            viewContents = (ProgressBar) inflater.inflate(R.layout.progress_bar_layout, viewGroup,false);


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels, FrameLayout.LayoutParams.WRAP_CONTENT);

            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(params);

            frameLayout.addView(viewContents);

            vh = new RecyclerView.ViewHolder(frameLayout) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };

        } else if(viewType == TYPE_ITEM) {

            LinearLayout searchContentsLayout = (LinearLayout) inflater.inflate(R.layout.item_preview, viewGroup, false);
            SearchContentHolder holder = new SearchContentHolder(searchContentsLayout,screenRate);
            vh = holder;
        }
        else if (viewType == TYPE_NOTHING_SEARCH_RESULT){
            FrameLayout layout = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels, FrameLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            resulutText.setText(R.string.search_no_results_found);
            resulutText.setTextColor(Color.BLACK);
            // The text size is given in pixels from dpToPx(18), so it does not scale with
            // screenRate the way item text does.
            resulutText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ImageUtil.dpToPx(context,18));
            resulutText.setLayoutParams(params);
            resulutText.setMaxLines(1);
            resulutText.setEllipsize(TextUtils.TruncateAt.END);
            resulutText.setVisibility(View.VISIBLE);
            layout.addView(resulutText);
            vh = new RecyclerView.ViewHolder(layout){
                @Override
                public String toString() {
                    return super.toString();
                }
            };

        }
        return vh;
    }

    //表示させたいコンテンツの数
    @Override
    public int getItemCount() {
        LogUtil.d(TAG,"getItemCount()\n" +
                "isSearchMode = " + isSearchMode + "\n" +
                "PageType = " + currentCategory + "\n" +
                "id = " + currentCategory.ordinal() + "\n" +
                "workInfoList.size() = " + workInfoList.size());

        if(!isSearchMode) {
            if (currentCategory == SearchActivity.PageType.WALL_ICON){
                if (wallIconInfoList.size() > 0) {
                    return wallIconInfoList.size();
                }
            }else if (currentCategory == SearchActivity.PageType.ICON_PACK ){
                if (iconInfoList.size() > 0) {
                    return iconInfoList.size();
                }
            } else if (currentCategory == SearchActivity.PageType.WIDGET){
                if (musicWidgetInfoList.size() > 0) {
                    return musicWidgetInfoList.size();
                }
            }else if (currentCategory == SearchActivity.PageType.WORK_LIST){
                if (workInfoList.size() > 0){
                    return workInfoList.size();
                }
            }


        }
        else
        {
            if (currentCategory == SearchActivity.PageType.WALL_ICON){
                if (searchWallIconInfoList.size() > 0) {
                    LogUtil.d(TAG,"searchWallIconInfoList.size() == "+searchWallIconInfoList.size());
                    return searchWallIconInfoList.size();
                }
            }else if (currentCategory == SearchActivity.PageType.ICON_PACK ){
                if (searchIconInfoList.size() > 0) {
                    LogUtil.d(TAG,"searchIconInfoList.size() == "+searchIconInfoList.size());
                    return searchIconInfoList.size();
                }
            }else if (currentCategory == SearchActivity.PageType.WIDGET){
                if (searchMusicWidgetInfoList.size() > 0) {
                    LogUtil.d(TAG,"searchMusicWidgetInfoList.size() == "+searchMusicWidgetInfoList.size());
                    return searchMusicWidgetInfoList.size();
                }
            }
        }
        LogUtil.d(TAG,"getItemCount() アイテムが0個です。");
        return 0;
    }
    /**
     * Picks the same list as getItemCount, then lays out by row type. No-result text and spinners
     * are centred by margins from the screen size. Item rows get scaled text, image size, price
     * and badge.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        ContentsInfo contentsInfo = null;
        if(!isSearchMode) {
            if (currentCategory == SearchActivity.PageType.WALL_ICON){
                contentsInfo = wallIconInfoList.get(i);
            }
            else if (currentCategory == SearchActivity.PageType.ICON_PACK){
                contentsInfo = iconInfoList.get(i);
            }else if (currentCategory == SearchActivity.PageType.WIDGET){
                contentsInfo = musicWidgetInfoList.get(i);
            }else if (currentCategory == SearchActivity.PageType.WORK_LIST ){
                contentsInfo = workInfoList.get(i);
            }
        }
        else{
            if (currentCategory == SearchActivity.PageType.WALL_ICON){
                contentsInfo = searchWallIconInfoList.get(i);
            }
            else if (currentCategory == SearchActivity.PageType.ICON_PACK){
                contentsInfo = searchIconInfoList.get(i);
            }else if (currentCategory == SearchActivity.PageType.WIDGET){
                contentsInfo = searchMusicWidgetInfoList.get(i);
            }
        }

        if(contentsInfo.viewType == TYPE_NOTHING_SEARCH_RESULT)
        {
            int leftMargin, topMargin;
            int rightMargin = 0;
            int bottomMargin = 0;

            //横　画面の中央の座標 - 文字列幅の1/2
            leftMargin = ((context.getResources().getDisplayMetrics().widthPixels / 2) - ((int) (Layout.getDesiredWidth(resulutText.getText(),resulutText.getPaint())/2)));
            //縦　画面の中央の座標 - (50dp + 79dp) * 0.75
            topMargin = context.getResources().getDisplayMetrics().heightPixels/2;
            // Lifts the row above the screen centre. On a 1920-pixel-high screen, if the dpToPx
            // calls return 150 and 237, the offset is (387 * 0.75) truncated to 290, giving a top
            // margin of 960 - 290 = 670.
            topMargin = topMargin - (int)((ImageUtil.dpToPx(context,50) + ImageUtil.dpToPx(context,79))* 0.75);

            FrameLayout.LayoutParams paramsText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsText.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);
            resulutText.setLayoutParams(paramsText);
            resulutText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ImageUtil.dpToPx(context,18));
            LogUtil.d(TAG, "SearchContentHolder以外のインスタンスです。");
        }
        else if(contentsInfo.viewType == TYPE_PROG)
        {
            LogUtil.d(TAG, "SearchContentHolder以外のインスタンスです。");

            int leftMargin, topMargin;
            int rightMargin = 0;
            int bottomMargin = 0;

            //横　画面の中央の座標 - スピナー幅(50dp)の1/2
            leftMargin = context.getResources().getDisplayMetrics().widthPixels/2 - ImageUtil.dpToPx(context,25 );

            //縦　画面の中央の座標 - (50dp + 79dp) * 0.75
            topMargin = context.getResources().getDisplayMetrics().heightPixels/2;

            topMargin = topMargin - (int)((ImageUtil.dpToPx(context,50) + ImageUtil.dpToPx(context,79))* 0.75);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context,50), ImageUtil.dpToPx(context,50));


            params.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);
            // Applies to the spinner inflated most recently, which is not necessarily the one
            // inside the holder being bound.
            viewContents.setLayoutParams(params);
        }
        else
        {
            // 画面比率から文字サイズを算出
            textSize = 18 * (1 + screenRate) / 2;
            LinearLayout.LayoutParams lpProcket = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lpProcket.setMargins((int)(6 * screenRate), 0, (int)(6 * screenRate), (int)(10 * screenRate));

            SearchContentHolder holder = (SearchContentHolder)vh;
            holder.searchContentLayout.setLayoutParams(lpProcket);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.contentImage.getLayoutParams();
            // The image slot is the scaled size plus a margin on each side. With width 216 and
            // iMargin 3 it is 222 pixels wide, the same as layoutWidth.
            params.width = (int)(width + iMargin * 2);
            params.height = (int)(height + iMargin * 2);
            holder.contentImage.setLayoutParams(params);

            CmdPreviewImg cmd = new CmdPreviewImg();
            cmd.path = contentsInfo.imageUrl;
            holder.contentImage.setUrl(contentsInfo.imageUrl, cmd);
            if (contentsInfo.isNewHide) {
                holder.newText.setVisibility(View.GONE);
            }else{
                holder.newText.setVisibility(View.VISIBLE);
                holder.newText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
                LogUtil.d(TAG,"NEW!!のtextSize = " + holder.newText.getTextSize());
            }
            holder.titleText.setText(contentsInfo.title);
            holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);


            // Passes the title's measured width, the NEW badge width (or 0 when the badge is
            // hidden) and layoutWidth, so the holder can fit the title next to the badge within
            // one cell.
            holder.setContentTitleText((int)Layout.getDesiredWidth(holder.titleText.getText(), holder.titleText.getPaint()),contentsInfo.isNewHide?0:((int)Layout.getDesiredWidth(holder.newText.getText(), holder.newText.getPaint())), layoutWidth,holder.titleText);

            LogUtil.d(TAG,"タイトル  : " + i);

            // Space set aside for the 12-unit price icon. It drops to 0 for monthly-only rows and
            // for members, where no icon is shown, and the measured price text width is added
            // below.
            int temp = (int)(12 * screenRate);
            if (!UserData.getInstance().isMember) {
                if (contentsInfo.salesFormat == 0) {
                    holder.priceText.setText(contentsInfo.price);
                    holder.priceImage.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams imageSettings = new LinearLayout.LayoutParams((int)(12 * screenRate), (int)(12 * screenRate));
                    imageSettings.gravity=Gravity.CENTER_VERTICAL;
                    holder.priceImage.setLayoutParams(imageSettings);
                } else if (contentsInfo.salesFormat == 1) {
                    holder.priceText.setText(LocaleUtil.getString(R.string.word_monthly_only));
                    holder.priceImage.setVisibility(View.GONE);
                    temp = 0;
                }
                holder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
                holder.priceText.setVisibility(View.VISIBLE);
            } else {
                holder.priceText.setText("");
                holder.priceText.setVisibility(View.GONE);
                holder.priceImage.setVisibility(View.GONE);
                temp = 0;
            }
            holder.subTitleText.setText(contentsInfo.subTitle);
            holder.subTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);

            // The subtitle gets whatever the cell width leaves after the price icon and price
            // text. For a non-member at rate 1.5 this is 18 pixels of icon plus the text's
            // measured width.
            temp += (int)(Layout.getDesiredWidth(holder.priceText.getText(), holder.priceText.getPaint()));
            holder.setContentItemText((int)(Layout.getDesiredWidth(holder.subTitleText.getText(), holder.subTitleText.getPaint())),temp, layoutWidth,holder.subTitleText);

        }
    }


    /**
     * コンテンツ情報格納
     */
    private class ContentsInfo {
        private JSONObject myJsonObject;
        private int viewType;
        private int category_id;
        private String title;
        private String subTitle;
        private String price;
        private String imageUrl;
        private boolean isNewHide;
        private int salesFormat;

        public ContentsInfo() {
            this.myJsonObject = null;
            // 99 marks a row that has not been filled in yet. The parse loops set TYPE_ITEM before
            // adding the row, and getItemViewType would draw an unset row as no-result.
            this.viewType = 99;
            this.category_id = 0;
            this.title = null;
            this.subTitle = null;
            this.price = null;
            this.imageUrl = null;
            this.isNewHide = false;
        }

        /**
         * Placeholders pass TYPE_PROG for a spinner row and TYPE_NOTHING_SEARCH_RESULT for a
         * no-result row, with null JSON and empty strings.
         */
        public ContentsInfo(JSONObject myJsonObject, int viewType,int salesFormat, int category_id, String title, String subTitle, String price, String imageUrl,boolean isNewHide) {
            this.myJsonObject = myJsonObject;
            this.viewType = viewType;
            this.salesFormat = salesFormat;
            this.category_id = category_id;
            this.title = title;
            this.subTitle = subTitle;
            this.price = price;
            this.imageUrl = imageUrl;
            this.isNewHide = isNewHide;
        }
    }
}
