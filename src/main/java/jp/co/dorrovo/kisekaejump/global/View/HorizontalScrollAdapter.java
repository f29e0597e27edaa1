/*
 * Feeds a horizontal RecyclerView with store contents of one kind, chosen by contentsType: 0 new
 * arrivals, 1 ranking, 2 icon packs, 3 recommendations. The constructor picks the command in
 * loadPaging, and connectionContentsData sends it. Before sending, it appends a spinner row; the
 * response removes that row and then turns each JSON entry into a ContentsInfo row.
 * onBindViewHolder posts the next page load when the last row is bound, guarded by isloadMore and
 * isConnecting. refreshContents clears everything and bumps requestGeneration so late replies are
 * dropped, and a tap on a content row opens StoreDetailActivity with that row's JSON.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Layout;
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
import java.util.Random;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdIconPackList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdRankingList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdRecommendList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 横スクロールのListView表示のための、新着やライキングのAdapterクラス
 * 複数個分まとめてデータをパラメーターにセットする。
 */
public class HorizontalScrollAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = "HorizontalScrollAdapter";

    /**
     * Display scale factor; every pixel size here (margins, image size, row height, price icon) is
     * a base value multiplied by it.
     */
    private float screenRate;
    private Activity context;
    private LayoutInflater inflater;

    /**
     * Set when a request is sent and cleared only by a successful response; while set,
     * onBindViewHolder schedules no further page.
     */
    private boolean isConnecting;//通信しているか判定
    /**
     * Captured by each request; refreshContents increments it, so a response whose captured value
     * no longer matches is ignored.
     */
    private int requestGeneration;//再読み込みごとに進める通信の世代番号
    /**
     * Range 0 to 9999, sent only with the icon pack command, and replaced on each refreshContents.
     */
    private int randSeed;//おすすめ連載アイコンセットの呼び出しで使う、ランダムな枠組み
    /**
     * Set true when a row is added; set false when a page is empty, a ranking page cannot be read,
     * the new-arrival page limit is passed or parsing fails. onBindViewHolder loads more only
     * while it is true.
     */
    private boolean isloadMore;//追加読み込みを行うかのフラグ
    private Handler handler;

    /**
     * With pages counted from 1, new arrivals fetch pages 1 and 2 only.
     */
    private static final int NEW_ARRIVAL_MAX_PAGE_NUM = 2; //新着の最大ページ（取得）数
    /**
     * Next page number per contentsType, indexed 0 to 3 and starting at 1; it advances only after
     * a page that returned entries.
     */
    private int contentPages[];
    /**
     * Every entry received since the last refresh, across all pages; the response handler converts
     * only the tail starting at nowContentsNum - 1.
     */
    private JSONArray contentsArray;

    /**
     * View types returned by getItemViewType: TYPE_PROG for the loading spinner row, TYPE_ITEM for
     * content rows.
     */
    private final int TYPE_PROG = 0;
    private final int TYPE_ITEM = 1;
    /**
     * 0 new arrivals, 1 ranking, 2 icon packs, 3 recommendations; fixed for the adapter's life and
     * used to pick the command, the image size and the page slot.
     */
    private int contentsType;
    /**
     * imageWidth and imageHeight are unscaled sizes from setPreviewImgSize; rankingLayoutWidth
     * holds the full scaled row width from which a ranking badge's width is subtracted.
     */
    private float imageWidth, rankingLayoutWidth;
    private float imageHeight;
    /**
     * Recomputed on each bind from the row's category and used in pixels by the NEW, title, price
     * and subtitle texts.
     */
    private float textSize;

    /**
     * Equals screenRate * 2 and is added on both sides of the image, so screenRate 2 gives 4
     * pixels per side.
     */
    private float iMargin; //コンテンツ間の縦横の隙間
    /**
     * (1 + screenRate) / 2 moves font and ranking badge sizes only half as far as screenRate;
     * screenRate 3 gives 2.
     */
    private float fontRate;
    private final float kImageMargin = 2;//画像視認用の枠間の隙間
    /**
     * width and height are imageWidth and imageHeight times screenRate; they stay 0 until
     * refreshLayout or the first received entry computes them.
     */
    private float width;//新着画像の横幅
    private float height;//新着画像の縦

    private RecyclerView parentRecyclerView;
    /**
     * Rows backing the adapter positions: content rows in received order, plus a TYPE_PROG row at
     * the end while a request is in flight.
     */
    private ArrayList<ContentsInfo> arrivalItemList;
    /**
     * One-based position in contentsArray where the next page's conversion starts; raised by 5 per
     * non-empty page.
     */
    private int nowContentsNum = 1;//現在表示ロジックを実行したArrayList個数

    /**
     * Ranking badge images indexed by rank - 1, so only ranks 1 to 10 have one.
     */
    private int[] rankingResourceIds = {
            R.drawable.ranking_1,
            R.drawable.ranking_2,
            R.drawable.ranking_3,
            R.drawable.ranking_4,
            R.drawable.ranking_5,
            R.drawable.ranking_6,
            R.drawable.ranking_7,
            R.drawable.ranking_8,
            R.drawable.ranking_9,
            R.drawable.ranking_10
    };

    /**
     * Requires an Activity as context, since it is cast for the inflater, resources and
     * navigation. Sizes, page counters and the seed are set up before loadPaging, which sends the
     * first request straight away.
     */
    public HorizontalScrollAdapter(Context context, float screenRate, int contentsType, RecyclerView parentRecyclerView) {

        this.context = (Activity) context;
        inflater = ((Activity) context).getLayoutInflater();

        if (contentPages == null) {
            contentPages = new int[4];
        }
        for (int i = 0; i < contentPages.length; i++) {
            contentPages[i] = 1;//1ページ目から取得する
        }

        contentsArray = new JSONArray();

        {//アイコンセットページからもこのクラスを使用しているが、そのページのみランダムなセットが返ってくるので、判別用のランダムな値。
            Random rand = new Random();
            randSeed = rand.nextInt(10000);
        }

        this.screenRate = screenRate;
        this.contentsType = contentsType;
        arrivalItemList = new ArrayList<>();
        handler = new Handler();

        iMargin = screenRate * 2;
        fontRate = (1 + screenRate) / 2.0f;//コンテンツフォントサイズの倍率を調整
        // Only the unscaled base size is set here; the scaled width and height are computed later.
        this.setPreviewImgSize(this.contentsType);

        loadPaging(this.contentsType);

        this.parentRecyclerView = parentRecyclerView;

        // Taps are read through an item touch listener on the parent RecyclerView rather than on
        // each row, so the position is checked against arrivalItemList before use.
        this.parentRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(int position) {
                LogUtil.d(TAG, "ItemClick pos:" + position);

                // Returns without action when AppDelegate reports click events as not allowed.
                if(!AppDelegate.getInstance().isClickEvent()){
                    return;
                }

                // Ignores a position beyond the last row.
                if (arrivalItemList.size() - 1 < position) {
                    return;
                }
                // Only content rows open the detail screen; the spinner row is ignored.
                if (arrivalItemList.get(position).viewType == TYPE_ITEM) {

                    Intent intent = new Intent(context, StoreDetailActivity.class);
                    LogUtil.d(TAG, "arrivalItemList.get(position).myJsonObject = " + arrivalItemList.get(position).myJsonObject);
                    // The detail screen receives the whole entry as a JSON string under the key
                    // json.
                    intent.putExtra("json", arrivalItemList.get(position).myJsonObject.toString());
                    context.startActivity(intent);
                    //画面遷移アニメーションを適用
                    ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);

                } else {
                    LogUtil.d(TAG, "コンテンツ部分ではありません。");
                }

            }
        }));
    }


    /**
     * 画像の大きさ（画面表示拡大・縮小）を変更
     *
     * @param screenRate
     */
    public void refreshLayout(float screenRate) {
        // Recomputes every scaled size from the new screenRate and rebinds all rows; screenRate
        // 1.5 with a 144 by 138 base gives a 216 by 207 image plus 3 pixels on each side.
        this.screenRate = screenRate;
        iMargin = screenRate * 2;
        width = imageWidth * screenRate;
        height = imageHeight * screenRate;
        fontRate = (1 + screenRate) / 2.0f;//コンテンツフォントサイズの倍率を調整
        layoutWidth = (int) (width + iMargin * 2);
        // rankingLayoutWidth keeps the full width, since binding a ranked row lowers layoutWidth
        // from it.
        rankingLayoutWidth = layoutWidth;
        notifyDataSetChanged();
    }


    /**
     * コンテンツを再読み込みする
     */
    public void refreshContents() {
        LogUtil.d(TAG, "ArrivalRecyclerViewAdapterのデータ再取得開始。");

        /**
         * 現在表示済みのデータを、すべて削除する。
         */
        for (int i = arrivalItemList.size() - 1; i >= 0; i--) {
            arrivalItemList.remove(i);
            this.notifyItemRemoved(i);
        }
        LogUtil.d(TAG, "Re : arrivalItemList.size() == " + arrivalItemList.size());

        for (int i = 0; i < contentPages.length; i++) {
            contentPages[i] = 1;//1ページ目から取得する
        }
        nowContentsNum = 1;

        {
            Random rand = new Random();
            randSeed = rand.nextInt(10000);
        }

        contentsArray = null;
        contentsArray= new JSONArray();
        // Bumping the generation makes responses to requests sent before this call return without
        // touching the new list.
        requestGeneration++;
        loadPaging(contentsType);
    }

    /**
     * コンテンツの取得を行う関数
     */
    private Runnable addContents = new Runnable() {
        @Override
        public void run() {

            // Loads only when the list already has rows, so the first page is never fetched from
            // here; this Runnable is posted by onBindViewHolder.
            if (arrivalItemList.size() > 0) {
                LogUtil.d(TAG, "最後まで来ました。データを5個読み込む。");
                LogUtil.d(TAG, "コンテンツタイプ : " + contentsType);
                loadPaging(contentsType);
            }

        }
    };

    /**
     * Builds the command for the given type and sends it; a type other than 0 to 3 leaves cmd null
     * and sends nothing. Status is 1 for members and 0 otherwise.
     */
    private void loadPaging(int contentsType) {

        CmdBase cmd = null;

        if (contentsType == 0) {
            cmd = new CmdNewArrivals();
            int status = UserData.getInstance().isMember ? 1 : 0;
            ((CmdNewArrivals) cmd).setStatus(status);
            ((CmdNewArrivals) cmd).setMonthlimit(1);

        } else if (contentsType == 1) {
            LogUtil.d(TAG, "ランキング取得開始");
            cmd = new CmdRankingList();
        } else if (contentsType == 2) {
            LogUtil.d(TAG, "アイコンパック取得開始");
            cmd = new CmdIconPackList();
            ((CmdIconPackList) cmd).setParam(randSeed);
            int status = UserData.getInstance().isMember ? 1 : 0;
            ((CmdIconPackList) cmd).setStatus(status);
        } else if (contentsType == 3) {
            LogUtil.d(TAG, "壁紙&アイコンセット取得開始");
            cmd = new CmdRecommendList();
            // Recommendations ask for genre 1 with 8 items in a single request, since
            // onBindViewHolder never pages type 3.
            int genre = 1;
            int showCount = 8;
            ((CmdRecommendList) cmd).setParam(genre, showCount);
            int status = UserData.getInstance().isMember ? 1 : 0;
            ((CmdRecommendList) cmd).setStatus(status);
        }

        if (cmd != null) {
            connectionContentsData(cmd, contentsType);
        }
    }

    /**
     * 管理サーバーへの通信
     *
     * @param cmd          リクエストするコマンド
     * @param contentsType UIのどの位置のコンテンツかの判定。
     */
    private void connectionContentsData(final CmdBase cmd, final int contentsType) {

        // isConnecting is set before the request, so a bind during the wait does not post a second
        // load.
        isConnecting = true;
        // Captured now and compared in the callback against the current generation.
        final int generation = requestGeneration;
        // This placeholder is drawn as the loading spinner at the end of the list. The response
        // handler removes it again by taking the last element.
        arrivalItemList.add(new ContentsInfo(null, TYPE_PROG, 0, 0, "", "", "", "", "", false));
        // The spinner row is added before the page check below, which therefore removes it again
        // when it stops.
        this.notifyItemInserted(arrivalItemList.size() - 1);

        if (contentsType < 3) {
            if (cmd instanceof CmdNewArrivals) {
                // 新着のみ
                LogUtil.d(TAG, "新着contentPages = " + contentPages[0]);
                // After pages 1 and 2 have returned entries the counter reads 3, which passes the
                // limit of 2 and ends new-arrival paging.
                if (contentPages[0] > NEW_ARRIVAL_MAX_PAGE_NUM) {
                    isloadMore = false;
                    //ProgressBar用の要素を削除
                    this.arrivalItemList.remove(arrivalItemList.size() - 1);
                    // After the removal, size() equals the index of the removed row.
                    this.notifyItemRemoved(arrivalItemList.size());
                    LogUtil.d(TAG, "新着(CmdNewArrivals)のページ数が指定上限を超えたので追加読み込みを無効");
                    return;
                }
            }
            // Types 0 to 2 send the page number as the path, such as 2 for the second page; type 3
            // sends no page.
            cmd.path = String.format(Locale.JAPANESE, "%d", contentPages[contentsType]);
            LogUtil.d(TAG, "cmd.path = " + cmd.path);
        }


        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean isError) {

                // A reply to a request sent before the latest refreshContents is dropped.
                if (generation != requestGeneration) {
                    return;
                }

                // An error returns with isConnecting still set and the spinner row kept, so
                // onBindViewHolder posts no further load.
                if (isError) {
                    isConnecting = true;
                    LogUtil.d(TAG, "connectionContentsData : cmd name is " + cmd.getClass().getName());
                    return;
                }

                try {

                    isConnecting = false;

                    // The spinner row is the last element, added by this request, so it is removed
                    // by taking the last index before any new row is appended.
                    HorizontalScrollAdapter.this.arrivalItemList.remove(HorizontalScrollAdapter.this.arrivalItemList.size() - 1);
                    HorizontalScrollAdapter.this.notifyItemRemoved(arrivalItemList.size());

                    if (data == null) {
                        LogUtil.d(TAG, "通信データはnullです。");
                        return;
                    } else {
                        LogUtil.d(TAG, "data:" + data.toString());

                        // For ranking, reading the first entry of element 0 throws JSONException
                        // when that array is empty or absent, and the catch ends paging.
                        if (cmd instanceof CmdRankingList) {
                            // ランキングの全件取得済み判定
                            try {
                                JSONArray jsonArray = (JSONArray) data;
                                if (jsonArray.getJSONArray(0).getJSONObject(0).length() < 0) {
                                    LogUtil.d("cmd == CmdRankingList", "全件取得したので、以後通信しないようにする");
                                    isloadMore = false;
                                    return;
                                }
                            } catch (JSONException e) {
                                LogUtil.d("cmd == CmdRankingList", "全件取得したので、以後通信しないようにする");
                                isloadMore = false;
                                e.printStackTrace();
                                return;
                            }
                        }

                        // Element 0 of the response array is the entry list; an empty list ends
                        // paging.
                        if (((JSONArray) data).getJSONArray(0).length() > 0) {//リストのデータ数をチェック
                            // 取得結果が1件以上の場合

                            // キー番号分のページをプラスする。
                            addContentPage(contentsType, 1);

                            JSONArray ja1 = ((JSONArray) data).getJSONArray(0);

                            int arrayLength = ja1.length();
                            LogUtil.d(TAG, "connectionContentsData : " + ja1.toString());
                            for (int i = 0; i < arrayLength; i++) {
                                contentsArray.put(ja1.getJSONObject(i));
                            }

                            // Ranking responses carry an object at index 2 whose period is shown,
                            // with backslashes removed, in the activity's ranking summary text.
                            if (cmd instanceof CmdRankingList) {
                                LogUtil.d(TAG, "ランキングData : " + ((JSONArray) data).getJSONObject(2).toString());
                                String period = ((JSONArray) data).getJSONObject(2).getString("period");
                                LogUtil.d("ランキング集計期間 : ", period);
                                final TextView summaryText = (android.widget.TextView) context.findViewById(R.id.top_ranking_summary_text);
                                summaryText.setText(context.getString(R.string.word_ranking) + "  " + period.replace("\\", ""));
                            }


                            String rankingString = null;
                            int length = contentsArray.length();
                            LogUtil.d(TAG, "contentsArray.length() == " + contentsArray.length());
                            // Converts only the entries from index nowContentsNum - 1: with five
                            // entries per page, the first reply converts indices 0 to 4 and the
                            // second starts at 5.
                            for (int i = nowContentsNum - 1; i < length; i++) {
                                if (cmd instanceof CmdRankingList) {
                                    LogUtil.d(TAG, "cmdはCmdRankingListです。");
                                    LogUtil.d(TAG, "ランキングconnectionContentsData : " + contentsArray.toString());

                                    // rankingString is set only for ranking replies with at least
                                    // three elements; for other types it stays null, so
                                    // onBindViewHolder hides the rank badge and text.
                                    if (((JSONArray) data).length() >= 3) {
                                        if (((JSONArray) data).getJSONArray(0).getJSONObject(0).getString("rank") != null) {
                                            rankingString = contentsArray.getJSONObject(i).getString("rank");
                                        }
                                    }
                                }

                                ContentsInfo content = new ContentsInfo();
                                content.viewType = TYPE_ITEM;
                                content.rank = rankingString;
                                JSONObject json = contentsArray.getJSONObject(i);
                                LogUtil.d(TAG, "contentsArray.getJSONObject(i) == " + contentsArray.getJSONObject(i).toString());

                                content.myJsonObject = json;
                                content.salesFormat = json.optInt("salesformat", 0);
                                content.category_id = json.getInt("category_id");
                                // Scaled sizes are recomputed per entry so rows added before any
                                // refreshLayout still get a nonzero image size.
                                height = imageHeight * screenRate;
                                width = imageWidth * screenRate;
                                layoutWidth = (int) (width + iMargin * 2);
                                rankingLayoutWidth = layoutWidth;

                                //（確認用）
                                int test = json.getInt("title_id");
                                LogUtil.d(TAG, "title_id" + test);

                                // The title is looked up by title_id through UserData rather than
                                // read from the entry; the subtitle has its <br> and <br /> tags
                                // stripped.
                                String title = UserData.getInstance().getWorkName(json.getInt("title_id"));
                                content.title = title;
                                content.subTitle = json.getString("name").replaceAll("<br>", "").replaceAll("<br />", "");

                                // Price is filled only for non-members: charged 0 shows the free
                                // word, anything else the price string; for members it stays null.
                                if (!UserData.getInstance().isMember) {
                                    if (json.getInt("charged") == 0) {//0は無料
                                        content.price = context.getString(R.string.word_free);
                                    } else {
                                        content.price = json.getString("price");
                                    }

                                }

                                //「NEW!!」表示判定ロジック start ----------------------------------
                                String nowTime = UserData.getInstance().nowTime;
                                Calendar nowDate   = new GregorianCalendar();
                                Calendar newLimitDate = new GregorianCalendar();

                                //サーバーが保持する現在時間と発売日時が、両方とも存在している場合のみ判定する
                                if(nowTime!= null && json.getString("published_at") != null){
                                    LogUtil.d(TAG, "サーバーの現在時刻 : " + nowTime);

                                    try {
                                        SimpleDateFormat sdfJapan = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);

                                        // 現在日時をCalendarに設定する
                                        nowDate.setTime(sdfJapan.parse(nowTime));
                                        // 配信日時 + 「NEW!!」表示期限604,800秒(7日)をnewLimitDateに設定
                                        newLimitDate.setTime(sdfJapan.parse(json.getString("published_at")));
                                        final int newArrivalPeriodSec = 604800;
                                        // The limit is the publish time plus 604800 seconds; for
                                        // an entry published on day 1 the limit falls on day 8 at
                                        // the same time, and NEW hides only once the server time
                                        // is after that.
                                        newLimitDate.add(Calendar.SECOND, newArrivalPeriodSec);

                                        LogUtil.d(TAG, "nowDate(現在日時) : " +nowDate.getTime());
                                        LogUtil.d(TAG, "newLimitDate(新着「NEW!!」表示期限日時) : " +newLimitDate.getTime());

                                        // (日時1.compareTo(日時2) で判定)
                                        int result = nowDate.compareTo(newLimitDate);
                                        if (result == 0) {
                                            LogUtil.d(TAG, "nowDate(現在日時)とnewLimitDateは同じです。NEW表示");
                                            content.isNewHide = false;
                                        } else if (result > 0) {
                                            LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より未来の日時です。NEW非表示");
                                            content.isNewHide = true;
                                        } else {
                                            LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より過去の日時です。NEW表示");
                                            content.isNewHide = false;
                                        }

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                }

                                //「NEW!!」表示判定ロジック end -----------------------------------

                                // プレビュー画像のキー選定
                                int previewTag = 4;
                                // previewTag starts at 4 and becomes 6 for a ranking entry of
                                // category 4 or for a category 3 entry outside the icon pack list;
                                // the value under the chosen key follows the product_id in the
                                // image path.
                                if ((cmd instanceof CmdRankingList && content.category_id == 4)
                                        || (!(cmd instanceof CmdIconPackList) && content.category_id == 3)) {
                                    previewTag = 6;
                                }

                                content.imageUrl = json.getString("product_id") + "/" + json.getString(KJUtility.getPreviewImageKey(previewTag));

                                LogUtil.d(TAG, "category_id = " + content.category_id + "  title = " + content.title
                                        + "  subTitle = " + content.subTitle
                                        + "  price = " + content.price
                                        + "  imageUrl = " + content.imageUrl
                                        + "  rank = " + rankingString);

                                // Each row is appended and announced by itself, and isloadMore
                                // turns true once any row is added.
                                HorizontalScrollAdapter.this.arrivalItemList.add(content);

                                LogUtil.d(TAG, "arrivalItemList.size = " + arrivalItemList.size() + content.subTitle);
                                HorizontalScrollAdapter.this.notifyItemInserted(arrivalItemList.size() - 1);
                                isloadMore = true;

                            }
                            // Advances by a fixed 5 per page, whatever count the page held.
                            nowContentsNum = nowContentsNum + 5;//現在取得済みのデータ位置

                        } else {
                            // データーが一件もなかった。次を呼ばない。
                            isloadMore = false;
                            LogUtil.d("#$#$", "全件取得したので、以後通信しないようにする");
                        }
                    }


                } catch (JSONException e) {
                    // A parse error ends paging; rows already added in this pass remain.
                    e.printStackTrace();
                    isloadMore = false;
                }


            }
        });
    }

    private void addContentPage(int key, int size) {
        contentPages[key] += size;
    }


    /**
     * Includes the spinner row while a request is pending.
     */
    @Override
    public int getItemCount() {
        if (this.arrivalItemList.size() > 0) {
            return this.arrivalItemList.size();
        } else {
            LogUtil.d(TAG, "getItemCount:0");
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        //何番目にどのビューを表示すべきかを返す
        if (arrivalItemList.get(position).viewType == TYPE_ITEM) {
            return TYPE_ITEM;
        } else {
            return TYPE_PROG;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //新規にViewHolderを作る際に呼ばれる
        RecyclerView.ViewHolder holder = null;

        // The spinner row is a 50dp wide, full-height frame with a 50dp ProgressBar centered in
        // it; content rows use the item_preview layout in ItemPreviewViewHolder.
        if (viewType == TYPE_PROG) {//TYPE_PROGなら
            LogUtil.d(TAG, "読み込み用のビュー生成");
            //スピナー表示用のビューのインスタンスを作成
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 50), ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar bar = (ProgressBar) inflater.inflate(R.layout.progress_bar_layout, parent, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 50), ImageUtil.dpToPx(context, 50));
            lp.gravity = Gravity.CENTER;
            bar.setLayoutParams(lp);

            layout.addView(bar);

            //インスタンスからViewHolderのインスタンスを作成
            holder = new RecyclerView.ViewHolder(layout) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };

        } else {//TYPE_ITEMなら
            LogUtil.d(TAG, "コンテンツのビュー生成");

            //コンテンツ表示用のビューのインスタンスを作成
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_preview, parent, false);
            holder = new ItemPreviewViewHolder(layout, screenRate);
        }
        return holder;
    }

    /**
     * Width available to the title and item text rows, passed to the holder; being a field, each
     * bind reads the value left by the last refreshLayout, received entry or ranked bind.
     */
    private float layoutWidth;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding the last row of a pageable type while more is expected and nothing is pending
        // posts addContents instead of loading here, since the load inserts a row and RecyclerView
        // rejects change notifications made while it computes a layout.
        if (isloadMore && !isConnecting && position == arrivalItemList.size() - 1 && contentsType < 3) {
            handler.post(addContents);
        }
        LogUtil.d(TAG, String.format("bind pos : %d", position));
        // The spinner row needs no binding beyond the load check above.
        if (!(holder instanceof ItemPreviewViewHolder)) {
            return;
        }
        LogUtil.d(TAG, "プログレスバーのインスタンスです。");

        ContentsInfo temp = arrivalItemList.get(position);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are 5.5 and 6 times screenRate and the height is 180 times screenRate, so
        // screenRate 2 gives 11 and 12 pixel margins and a 360 pixel height.
        layoutParams.setMargins((int) (5.5f * screenRate), 0, (int) (6 * screenRate), 0);
        int sumHeight = 180;
        layoutParams.height = (int) (sumHeight * screenRate);

        //商品画像とランキングをまとめた親レイアウトに適用
        ItemPreviewViewHolder targetH = (ItemPreviewViewHolder) (holder);
        targetH.newArrivalLayout.setLayoutParams(layoutParams);

        // Category 3 rows use 16 times fontRate, others 18; fontRate 2 gives 32 or 36 pixels.
        if (((ContentsInfo) arrivalItemList.get(position)).category_id == 3) {
            textSize = 16 * fontRate;
        } else {
            textSize = 18 * fontRate;
        }

        // The image view is the scaled image plus iMargin on each side; contentsType 0 at
        // screenRate 2 gives 288 + 8 by 276 + 8.
        targetH.contentsImage.setLayoutParams(new LinearLayout.LayoutParams((int) (width + iMargin * 2), (int) (height + iMargin * 2)));
        CmdPreviewImg cmdImage = new CmdPreviewImg();
        cmdImage.path = arrivalItemList.get(position).imageUrl;
        // The image path built in the response handler serves as both the command path and the URL
        // passed to the view.
        targetH.contentsImage.setUrl(arrivalItemList.get(position).imageUrl, cmdImage);

        int rank;
        Bitmap rankingImageBitmap;
        // rank is a numeric string; ranks up to 10 show a badge from rankingResourceIds[rank - 1],
        // higher ranks show the number as text at twice textSize.
        if (temp.rank != null) {
            rank = Integer.parseInt(temp.rank);
            LogUtil.d(TAG, "ランキング : " + rank);//テスト用
            if (rank <= 10) {//ランキング画像がある順位
                //ランキング画像を設定する
                rankingImageBitmap = BitmapFactory.decodeResource(targetH.newArrivalLayout.getResources(), rankingResourceIds[rank - 1]);
                if (rankingImageBitmap == null) {
                    LogUtil.d(TAG, "ランキング画像読み込み失敗 ");
                }
                targetH.rankingIcon.setImageBitmap(rankingImageBitmap);

                // Ranks 1 to 3 get a 48 by 38.4 badge and ranks 4 to 10 a 38.4 square one, both
                // times fontRate; layoutWidth drops by the badge width, so fontRate 2 and a 296
                // row leave 200 for ranks 1 to 3.
                if (rank <= 3) {
                    LinearLayout.LayoutParams rankingLayoutParams = new LinearLayout.LayoutParams((int) (48.0 * fontRate),
                            (int) (38.400000000000006 * fontRate));
                    rankingLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                    targetH.rankingIcon.setLayoutParams(rankingLayoutParams);
                    layoutWidth = rankingLayoutWidth - (int) (48.0 * fontRate);
                } else {
                    LinearLayout.LayoutParams rankingLayoutParams = new LinearLayout.LayoutParams((int) (38.400000000000006 * fontRate),
                            (int) (38.400000000000006 * fontRate));
                    rankingLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                    targetH.rankingIcon.setLayoutParams(rankingLayoutParams);
                    layoutWidth = rankingLayoutWidth - (int) (38.400000000000006 * fontRate);
                }
                TextView rankText = targetH.newArrivalLayout.findViewById(R.id.out_of_ranking_text);
                rankText.setText("12");
                rankText.setVisibility(View.GONE);
                targetH.rankingIcon.setVisibility(View.VISIBLE);

            } else {
                targetH.rankingIcon.setVisibility(View.GONE);

                //テキストに表示
                targetH.rankingText.setText(temp.rank);
                targetH.rankingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2);
                targetH.rankingText.setVisibility(View.VISIBLE);
            }
        } else {
            //ランクアイコンが設定されていない場合は消す
            targetH.rankingIcon.setVisibility(View.GONE);
            targetH.rankingText.setVisibility(View.GONE);
        }

        //「NEW」表示
        if (temp.isNewHide == true) {
            targetH.newText.setVisibility(View.GONE);
        } else {
            targetH.newText.setVisibility(View.VISIBLE);
            targetH.newText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        targetH.titleText.setText(temp.title);
        targetH.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Title and NEW widths are measured at the current text size, NEW counting as 0 when
        // hidden, and passed with layoutWidth to setContentTitleText.
        int titleLength = (int) Layout.getDesiredWidth(targetH.titleText.getText(), targetH.titleText.getPaint());
        int newLength = 0;
        if (temp.isNewHide != true) {
            newLength = (int) Layout.getDesiredWidth(targetH.newText.getText(), targetH.newText.getPaint());
        }
        LogUtil.d(TAG, "contentsType:" + contentsType + "  TOP タイトル layoutWidth == " + layoutWidth);
        targetH.setContentTitleText(titleLength, newLength, layoutWidth);

        // The price icon is 12 times screenRate square and its width is added to the measured
        // price text; it counts as 0 for monthly-only rows and for members.
        int priceImageWidth = (int) (12 * screenRate);

        if (!UserData.getInstance().isMember) {
            if (temp.salesFormat == 0) {
                targetH.priceText.setText(temp.price);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) targetH.priceImage.getLayoutParams();
                lp.width = (int) (12 * screenRate);
                lp.height = (int) (12 * screenRate);
                lp.gravity = Gravity.CENTER_VERTICAL;
                targetH.priceImage.setLayoutParams(lp);
                targetH.priceImage.setVisibility(View.VISIBLE);
            } else if (temp.salesFormat == 1) {
                targetH.priceText.setText(LocaleUtil.getString(R.string.word_monthly_only));
                targetH.priceImage.setVisibility(View.GONE);
                priceImageWidth = 0;
            }
            targetH.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            targetH.priceText.setVisibility(View.VISIBLE);
        } else {
            // Members see neither price text nor icon.
            targetH.priceText.setText("");
            targetH.priceText.setVisibility(View.GONE);
            targetH.priceImage.setVisibility(View.GONE);
            priceImageWidth = 0;
        }

        targetH.subTitleText.setText(temp.subTitle);
        targetH.subTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Subtitle and price widths are measured after their text and size are set, then passed
        // with layoutWidth to setContentItemText.
        int subTitleLength = (int) Layout.getDesiredWidth(targetH.subTitleText.getText(), targetH.subTitleText.getPaint());
        int priceLength = (int) Layout.getDesiredWidth(targetH.priceText.getText(), targetH.priceText.getPaint()) + priceImageWidth;
        targetH.setContentItemText(subTitleLength, priceLength, layoutWidth);
    }


    /**
     * Icon packs use an 85 wide base and all other types 144; the height is 138 for all.
     */
    private void setPreviewImgSize(int contentsType) {
        if (contentsType == 2) {

            imageWidth = 85; //アイコンパックのときだけ幅を短くする。
            imageHeight = 138;//高さは共通

        } else {

            imageWidth = 144;
            imageHeight = 138;

        }
    }

    /**
     * One row: an entry's JSON plus the fields derived from it, or a bare TYPE_PROG spinner
     * placeholder.
     */
    private class ContentsInfo {
        private JSONObject myJsonObject;
        private int viewType;
        private int salesFormat;
        private int category_id;
        private String title;
        private String subTitle;
        private String price;
        private String imageUrl;
        private String rank;
        private boolean isNewHide;

        public ContentsInfo() {
            myJsonObject = null;
            // 99 matches neither view type; the response handler sets TYPE_ITEM right after using
            // this constructor.
            viewType = 99;
            category_id = 0;
            title = null;
            subTitle = null;
            price = null;
            imageUrl = null;
            rank = null;
            isNewHide = false;
        }

        /**
         * Used for the spinner placeholder, with null JSON and empty strings.
         */
        public ContentsInfo(JSONObject json, int viewType,
                            int salesFormat, int category_id, String title,
                            String subTitle, String price, String imageUrl, String rank, boolean isNewHide) {

            this.myJsonObject = json;
            this.viewType = viewType;
            this.salesFormat = salesFormat;

            this.category_id = category_id;
            this.title = title;
            this.subTitle = subTitle;
            this.price = price;
            this.imageUrl = imageUrl;
            this.rank = rank;
            this.isNewHide = isNewHide;
        }
    }
}
