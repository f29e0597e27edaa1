/*
 * Feeds a RecyclerView with music widget previews taken from one of several sources: the widget
 * saved in shared preferences, a product chosen elsewhere, a page of new arrivals or of random
 * picks from the server, or the user's purchases. getWidgetData records the source and the preview
 * image index, then either getNowSettingWidgetData builds a single item or connectionWidgetData
 * requests a page of items. Both paths turn the JSON reply into ContentsInfo records, append them
 * to widgetItemList and notify the adapter. loadNextPage, refreshContent and
 * reloadNowPurchaseTheme reuse the stored dataType, prevImageIndex and nowPage, while isloadMore
 * and isConnecting decide whether another page may be requested. onBindViewHolder scales every
 * size by screenRate, and an empty purchase list becomes a single text row plus a popup.
 */
package jp.co.dorrovo.kisekaejump.global.View;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdSetList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdBannerList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewArrivals;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Widget.CmdSoundWidgetList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Widget.Music.PopView.NoMusicPlayersAvailablePopView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicWidgetItemViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = "MusicWidgetItemViewAdapter";

    /**
     * These five constants select the data source in getWidgetData and connectionWidgetData. They
     * are final ints set from constant expressions, so they can serve as switch case labels even
     * though they are instance fields. Callers therefore need an adapter instance to refer to
     * them.
     */
    public final int NOW_SETTING_THEME     = 0;
    public final int NOW_DELIVERY_THEME    = 1;
    public final int NOW_DELIVERY_RANDOM_THEME = 2;
    public final int NOW_PURCHASED_THEME   = 3;
    public final int NOW_CHOOSING_THEME   = 4;

    /**
     * Marks the placeholder row shown when the purchase list comes back empty. Any other viewType,
     * including the default 0 of a new ContentsInfo, makes onCreateViewHolder inflate the normal
     * preview layout.
     */
    private final int VIEW_TYPE_NON_PURCHASED_TEXT = 5;

    private LayoutInflater inflater;
    /**
     * Backing data for the RecyclerView, because getItemCount returns its size. Every add, remove
     * or clear is therefore paired with a notify call so the view's item count stays consistent
     * with this list.
     */
    private ArrayList<ContentsInfo> widgetItemList;

    /**
     * True while another page may be fetched. Each added item sets it true, and an error reply, a
     * JSON failure or an empty page sets it false. It starts false, so loadNextPage does nothing
     * until initDatas or a successful page has set it.
     */
    private boolean isloadMore;
    /**
     * True from the moment a paged request is sent until its callback finishes. loadNextPage and
     * reloadNowPurchaseTheme refuse to act while it is set, which keeps at most one paged request
     * in flight through those entry points.
     */
    private boolean isConnecting;

    /**
     * Optional footer view. It is made visible whenever a paged item is added and hidden when a
     * reply leaves the list empty.
     */
    private View footerView;
    /**
     * One-based page number sent as the command path. The constructor, initDatas and
     * refreshContent reset it to 1, and loadNextPage increments it before each further request.
     */
    private int nowPage;
    /**
     * Source type remembered from the last getWidgetData call, so that paging and refreshing ask
     * the same source again.
     */
    private int dataType;

    /**
     * Scale factor applied to every pixel size in this adapter. width and height below already
     * include it, so the constructor, setImageSize and refreshLayout each multiply the raw size by
     * it.
     */
    private float screenRate;
    private float width;
    private float height;

    /**
     * Margin added on each side of the preview image before scaling. For example, with screenRate
     * 1.5 the bind step adds 2 * 1.5 * 2 = 6 px to both width and height.
     */
    private final float kImageMargin = 2.0f;

    /**
     * isVisibleInfomation shows or hides the whole text block under each preview.
     * isVisibleTextOnly hides the NEW mark and the price. isForcedDisplayDefault makes the
     * saved-theme source always show the bundled default image.
     */
    public  boolean isVisibleInfomation = true;
    public  boolean isVisibleTextOnly   = false;
    public  boolean isForcedDisplayDefault = false;

    /**
     * Overwritten in showNotPurchasePopView from the server time before the popup is built, so its
     * initial value only matters if that request never succeeds.
     */
    private boolean isStopBilling = true;

    /**
     * Holds the most recently created placeholder TextView. onBindViewHolder resizes this view
     * rather than the bound holder's own view.
     */
    private TextView notPurchaseText;
    private NoMusicPlayersAvailablePopView noMusicPlayersAvailablePopView;

    private Context context;
    /**
     * Index handed to KJUtility.getPreviewImageKey, which picks the JSON field that supplies each
     * item's preview image file name.
     */
    private int prevImageIndex;
    /**
     * When greater than zero, each page loop reads exactly this many entries, whatever the page
     * length. If a page holds fewer, getJSONObject throws JSONException, and the catch then stops
     * further paging while keeping the items already added. Because length is never zero in that
     * case, paging otherwise stops only through an error.
     */
    private int maxDisplayCount = 0;

    /**
     * The context must be an Activity, because its layout inflater is taken through a cast. The
     * sizes are stored pre-scaled: for example, width 100 at scale 1.5 is kept as 150.
     */
    public MusicWidgetItemViewAdapter(Context context, float width, float height, float scale){
        this.context = context;

        this.inflater = ((Activity) context).getLayoutInflater();
        this.screenRate = scale;

        this.width  = width  * scale;
        this.height = height * scale;

        this.widgetItemList = new ArrayList<>();

        nowPage = 1;
    }

    /**
     * Resets the adapter for a new load. notifyItemRangeRemoved runs before clear() so it receives
     * the old item count. isloadMore becomes true so that the first loadNextPage can fetch, and
     * isConnecting is cleared.
     */
    public void initDatas() {
        // 全てのアイテムを削除
        notifyItemRangeRemoved(0, widgetItemList.size());
        widgetItemList.clear();

        isloadMore = true;
        isConnecting = false;

        nowPage = 1;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    /**
     * Caps the number of entries read from each page. Zero or less means the page's own length is
     * used.
     */
    public void setMaxDisplayCount(int maxCount) {
        this.maxDisplayCount = maxCount;
    }

    /**
     * Uses the current screenRate but sends no notify call, so rows already on screen keep their
     * old size until they are bound again.
     */
    public void setImageSize(float width, float height) {
        this.width = width * screenRate;
        this.height = height * screenRate;
    }

    /**
     * notifyDataSetChanged makes every visible row bind again, which reapplies the new scale to
     * fonts, margins and image sizes.
     */
    public void refreshLayout(float scale, float width, float height) {

        this.screenRate = scale;

        this.width = width * scale;
        this.height = height * scale;

        notifyDataSetChanged();
    }

    // 表示しているリストを画面更新
    public void refreshContent() {
        widgetItemList.clear();
        notifyDataSetChanged();

        nowPage = 1;
        getWidgetData(dataType, prevImageIndex);
    }

    /**
     * Product id used by the NOW_CHOOSING_THEME source. It must be set to a non-null value before
     * getWidgetData is called with that type, because getNowSettingWidgetData calls equals on it.
     */
    public  String choosingProductId;

    /**
     * Returns the adapter's own list rather than a copy. Changes a caller makes through it reach
     * the view only if that caller also notifies the adapter.
     */
    public ArrayList<ContentsInfo> getItemList(){
        return widgetItemList;
    }

    //ウィジットを表示させるために種々の表示状況からデータを取得する
    public void getWidgetData(int dataType, int index) {
        // Both values are stored before dispatching, because the network callbacks, loadNextPage
        // and refreshContent read them later.
        this.dataType = dataType;
        this.prevImageIndex = index;

        switch (dataType){
            //設定中のテーマを取得
            case NOW_SETTING_THEME:
                    // The saved id comes from the "DataSave" preferences under
                    // "MusicPlayerProductId". It defaults to the empty string, which later selects
                    // the default image.
                    SharedPreferences pref = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    String productId = pref.getString("MusicPlayerProductId", "");
                    LogUtil.d(TAG, "getWidgetData : NOW_SETTING_THEME      prevImageIndex == " + prevImageIndex + "(編集前)"+"productId == " + productId);

                    // Normalises the saved id. "ForcedDefaultDisplay" becomes empty. For members
                    // the "notPurchased-" marker is removed, so "notPurchased-abc" becomes "abc".
                    // For non-members any id containing that marker becomes empty, so the same
                    // value selects the default image instead.
                    if(!productId.equals("ForcedDefaultDisplay")){
                        if(UserData.getInstance().isMember) {
                            productId = productId.replace("notPurchased-","");
                        }else{
                            if(productId.contains("notPurchased-") || productId.equals("")) {
                                productId = "";
                            }
                        }
                    }else {
                        productId = "";
                    }

                    // This flag overrides everything above and always leads to the default image.
                    if( isForcedDisplayDefault){
                        productId = "";
                    }
                    getNowSettingWidgetData(productId);

                    LogUtil.d(TAG, "getWidgetData : NOW_SETTING_THEME   productId == " + productId);
                break;

            case NOW_DELIVERY_THEME:
                    connectionWidgetData(NOW_DELIVERY_THEME);
                    LogUtil.d(TAG, "getWidgetData : NOW_DELIVERY_THEME   prevImageIndex == " + prevImageIndex);
                break;
            // ランダムで取得する場合
            case NOW_DELIVERY_RANDOM_THEME:
                    connectionWidgetData(NOW_DELIVERY_RANDOM_THEME);
                    LogUtil.d(TAG, "getWidgetData : NOW_DELIVERY_RANDOM_THEME   prevImageIndex == " + prevImageIndex);
                break;

            case NOW_PURCHASED_THEME:
                    connectionWidgetData(NOW_PURCHASED_THEME);
                    LogUtil.d(TAG, "getWidgetData : NOW_PURCHASED_THEME   prevImageIndex == " + prevImageIndex);
                break;

            //一覧から選択中のコンテンツ
            case NOW_CHOOSING_THEME:
                    // Uses choosingProductId, so an empty value here also shows the default image.
                    getNowSettingWidgetData(choosingProductId);
                    LogUtil.d(TAG, "getWidgetData : NOW_CHOOSING_THEME   prevImageIndex == " + prevImageIndex);
                    break;
            default:
                break;
        }
    }

    /* 現在、アプリホーム画面に設定しているMusicWidgetを取得 */
    private void getNowSettingWidgetData(String productId) {
        final String pId = productId;
        if(!pId.equals("")){
            CmdSetList cmd = new CmdSetList();
            cmd.setParam(productId);
            NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
                @Override
                public void response(Object data, boolean isError) {
                    if(isError){
                        LogUtil.d(TAG, "CmdSetList error");
                    }else {
                        LogUtil.d(TAG, pId + " セットリスト : " + "\n" + data.toString());

                        // The product is read from the first element of the first inner array.
                        // length checks only the outer array, so an empty inner array raises
                        // JSONException, which the catch below absorbs without changing the list.
                        JSONArray jsonArray = (JSONArray) data;
                        int length = jsonArray.length();
                        if (length > 0) {
                            try {
                                JSONObject mainData = ((JSONArray) data).getJSONArray(0).getJSONObject(0);
                                LogUtil.d(TAG, pId + " mainData : " + "\n" + mainData.toString());

                                ContentsInfo item = new ContentsInfo();

                                item.myJsonObject = mainData;

                                // title_id is read as an int and parsed back from its string form
                                // before getWorkName turns it into the work title.
                                String work_title_id = mainData.getInt("title_id") + "";
                                String work_name = UserData.getInstance().getWorkName(Integer.parseInt(work_title_id));

                                String item_name = mainData.getString("name");

                                // Removes line-break tags so the product name fits on a single
                                // text line.
                                item_name = item_name.replaceAll("<br>","");
                                item_name = item_name.replaceAll("<br />","");

                                // Stays null for members, whose price row is hidden during binding
                                // anyway. For non-members, a "charged" value of 0 shows the
                                // localised free word, and anything else shows the server's price
                                // string.
                                String price = null;
                                if(!UserData.getInstance().isMember) {
                                    if (mainData.getInt("charged") == 0) {
                                        price = context.getString(R.string.word_free);
                                    } else {
                                        price = mainData.getString("price");
                                    }
                                }

                                String productId = mainData.getString("product_id");
                                // The image path is the product id, a slash, and the file name
                                // held in the field chosen by prevImageIndex. For example, product
                                // "p1" with file "a.png" gives "p1/a.png".
                                String image_path = productId + "/" + mainData.getString(KJUtility.getPreviewImageKey(prevImageIndex));

                                item.title = work_name;
                                item.subTitle  = item_name;
                                item.price  = price;
                                item.imageUrl = image_path;

                                // NEW stays visible until the server's current time passes
                                // published_at plus 604800 seconds (7 days). At exactly that
                                // moment compare is 0 and NEW still shows; one second later it is
                                // hidden. If either time fails to parse, isNewHide keeps its
                                // default false, so NEW shows.
                                if (UserData.getInstance().nowTime != null && mainData.getString("published_at") != null) {
                                    Calendar nowDate = new GregorianCalendar();
                                    Calendar newLimitDate = new GregorianCalendar();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                                    try {
                                        // サーバーから取得した現在日時を取得
                                        nowDate.setTime(sdf.parse(UserData.getInstance().nowTime));
                                        // 商品の配信（公開）日時を取得＋1週間 ＝ 新着「NEW!!」表示が消える日時
                                        newLimitDate.setTime(sdf.parse(mainData.getString("published_at")));
                                        newLimitDate.add(Calendar.SECOND, 60 * 60 * 24 * 7);

                                        LogUtil.d(TAG, "nowDate(現在日時) : " + nowDate.getTime());
                                        LogUtil.d(TAG, "newLimitDate(新着「NEW!!」表示期限日時) : " + newLimitDate.getTime());

                                        int compare = nowDate.compareTo(newLimitDate);
                                        if (compare == 0) {
                                            //同じ日付
                                            LogUtil.d(TAG, "nowDate(現在日時)とnewLimitDateは同じです。NEW表示");
                                            item.isNewHide = false;
                                        }else if (compare > 0) {
                                            //商品の公開時刻から1週間過ぎている
                                            LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より未来の日時です。NEW非表示");
                                            item.isNewHide = true;
                                        }else {
                                            //商品の公開時刻から1週間過ぎていない
                                            LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より過去の日時です。NEW表示");
                                            item.isNewHide = false;
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Both branches leave exactly one item. notifyItemChanged is used
                                // when a row already existed and notifyItemInserted when the list
                                // was empty, so the notification matches the change in count.
                                if (widgetItemList.size() > 0) {
                                    widgetItemList.clear();
                                    widgetItemList.add(item);
                                    notifyItemChanged(0);
                                } else {
                                    widgetItemList.clear();
                                    widgetItemList.add(item);
                                    notifyItemInserted(0);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }else {
            // The bundled preview bitmap is decoded once and cached in defaultImage.
            // onBindViewHolder shows it for any item whose imageUrl is "default_design".
            if(defaultImage == null) {
                defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.music_widget_prev);
            }

            ContentsInfo item = new ContentsInfo();
            item.imageUrl = "default_design";

            if (widgetItemList.size() > 0) {
                widgetItemList.clear();
                widgetItemList.add(item);
                notifyItemChanged(0);
            } else {
                widgetItemList.clear();
                widgetItemList.add(item);
                notifyItemInserted(0);
            }
        }
    }
    // 設定中のテーマ以外のリストを取得
    private void connectionWidgetData(int dataType) {
        switch (dataType) {
            case NOW_DELIVERY_THEME:
            case NOW_DELIVERY_RANDOM_THEME:
                    // Set before the request so that loadNextPage cannot start a second request
                    // for the same source while this one is pending.
                    isConnecting = true;
                    CmdBase cmd;
                    // The status sent to the server is 1 for members and 0 otherwise.
                    int status = 0;
                    if (UserData.getInstance().isMember){
                        status = 1;
                    }

                    if(dataType == NOW_DELIVERY_RANDOM_THEME){
                        cmd = new CmdSoundWidgetList();

                        Random rnd = new Random();
                        // A fresh random value from 0 to 9999 is drawn on every call, so each
                        // later page of the random source is requested with a different value.
                        int randomTitle = rnd.nextInt(10000);

                        ((CmdSoundWidgetList)cmd).setParam(randomTitle);
                        ((CmdSoundWidgetList)cmd).setStatus(status);

                    }else{
                        // The new-arrivals command is given category 4, the same category the
                        // purchase list below uses.
                        cmd = new CmdNewArrivals();

                        ((CmdNewArrivals) cmd).setCategory(4);
                        ((CmdNewArrivals) cmd).setStatus(status);
                    }

                    // The page number travels as the command's path.
                    cmd.path = String.valueOf(nowPage);
                    LogUtil.d(TAG, "dataType : " + dataType + "　　path : " + cmd.path);

                    NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
                        @Override
                        public void response(Object data, boolean isError) {
                            if(isError){
                                LogUtil.d(TAG, "CmdSoundWidgetList error");
                                isloadMore = false;
                                isConnecting = false;
                                return;
                            }else{
                                // Each reply's items are taken from its first inner array.
                                LogUtil.d(TAG, "セットリスト CmdSoundWidgetList data : " + "\n" + data);
                                try {
                                    JSONArray jsonArray = ((JSONArray)data).getJSONArray(0);
                                    JSONObject mainData;
                                    int length  = jsonArray.length();

                                    if(maxDisplayCount > 0) {
                                        length = maxDisplayCount;
                                    }

                                    for(int i = 0; i < length ;i++) {
                                        mainData = jsonArray.getJSONObject(i);
                                        LogUtil.d(TAG, mainData.getString("product_id") + "のmainData : " + "\n" + mainData.toString());

                                        ContentsInfo item = new ContentsInfo();
                                        item.salesFormat = mainData.optInt("salesformat", 0);
                                        item.myJsonObject = mainData;

                                        String work_title_id = mainData.getInt("title_id")+"";
                                        String work_name = UserData.getInstance().getWorkName(Integer.parseInt(work_title_id));

                                        String item_name = mainData.getString("name");

                                        item_name = item_name.replaceAll("<br>","");
                                        item_name = item_name.replaceAll("<br />","");

                                        String price = null;
                                        if(!UserData.getInstance().isMember) {
                                            if (mainData.getInt("charged") == 0) {
                                                price = context.getString(R.string.word_free);
                                            } else {
                                                price = mainData.getString("price");
                                            }
                                        }

                                        item.title = work_name;
                                        item.subTitle  = item_name;
                                        item.price  = price;

                                        if (UserData.getInstance().nowTime != null && mainData.getString("published_at") != null) {
                                            Calendar nowDate = new GregorianCalendar();
                                            Calendar newLimitDate = new GregorianCalendar();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                                            try {
                                                // サーバーから取得した現在日時を取得
                                                nowDate.setTime(sdf.parse(UserData.getInstance().nowTime));
                                                // 商品の配信（公開）日時を取得＋1週間 ＝ 新着「NEW!!」表示が消える日時
                                                newLimitDate.setTime(sdf.parse(mainData.getString("published_at")));
                                                newLimitDate.add(Calendar.SECOND, 60 * 60 * 24 * 7);

                                                LogUtil.d(TAG, "nowDate(現在日時) : " + nowDate.getTime());
                                                LogUtil.d(TAG, "newLimitDate(新着「NEW!!」表示期限日時) : " + newLimitDate.getTime());

                                                int comp = nowDate.compareTo(newLimitDate);
                                                if (comp == 0) {
                                                    //同じ日付
                                                    LogUtil.d(TAG, "nowDate(現在日時)とnewLimitDateは同じです。NEW表示");
                                                    item.isNewHide = false;
                                                }else if (comp > 0) {
                                                    //商品の公開時刻から1週間過ぎている
                                                    LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より未来の日時です。NEW非表示");
                                                    item.isNewHide = true;
                                                }else {
                                                    //商品の公開時刻から1週間過ぎていない
                                                    LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より過去の日時です。NEW表示");
                                                    item.isNewHide = false;
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        String productId = mainData.getString("product_id");
                                        String image_path = productId + "/" + mainData.getString(KJUtility.getPreviewImageKey(prevImageIndex));

                                        item.imageUrl = image_path;

                                        // isloadMore is set true per item, so any page that yields
                                        // at least one item keeps paging open. The footer is shown
                                        // for the same reason.
                                        isloadMore = true;
                                        widgetItemList.add(item);
                                        notifyItemInserted(widgetItemList.size() - 1);

                                        if(footerView != null){
                                            footerView.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    // Only a page with zero entries stops paging here. Because
                                    // length is forced to maxDisplayCount when that is positive,
                                    // this branch is then unreachable.
                                    if(length <= 0){
                                        isloadMore = false;
                                        LogUtil.d(TAG, "全件取得したので、以後通信しないようにする");
                                    }

                                    isConnecting = false;
                                } catch (JSONException e) {
                                    isloadMore = false;
                                    isConnecting = false;
                                    e.printStackTrace();
                                    LogUtil.d(TAG, "エラーが発生したので以後通信しないようにする");
                                }
                            }

                            // Runs after a successful reply or a JSON failure. The error branch
                            // above returns early, so after a network error the footer keeps its
                            // previous visibility.
                            if(widgetItemList.size() == 0 && footerView != null){
                                footerView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                break;
            // Purchases are requested with category 4 and the current page, without the member
            // status used by the other sources.
            case NOW_PURCHASED_THEME:
                    isConnecting = true;
                    CmdPurchaseList cmdp = new CmdPurchaseList();
                    cmdp.setCategory(4);
                    cmdp.path = String.valueOf(nowPage);
                    LogUtil.d(TAG, "NOW_PURCHASED_THEME  path : " + cmdp.path);
                    NetworkManager.getInstance().connect(cmdp, new ResponseCallback() {
                        @Override
                        public void response(Object data, boolean isError) {
                            // Unlike the delivery branch, the error case does not return. It falls
                            // through to the empty-list check below, so a failed first request
                            // also produces the placeholder row and the popup.
                            if(isError){
                                isloadMore = false;
                                isConnecting = false;
                            }else{
                                LogUtil.d(TAG, "セットリスト CmdPurchaseList data : " + "\n" + data);
                                try {
                                    JSONArray jsonArray = ((JSONArray)data).getJSONArray(0);
                                    JSONObject mainData;
                               int length  = jsonArray.length();

                                    if(maxDisplayCount > 0) {
                                        length = maxDisplayCount;
                                    }

                                    for(int i = 0; i < length ;i++) {
                                        mainData = jsonArray.getJSONObject(i);
                                        LogUtil.d(TAG,(mainData.getString("product_id") + "のmainData : " + "\n" + mainData.toString()));

                                        ContentsInfo item = new ContentsInfo();
                                        item.myJsonObject = mainData;

                                        String work_title_id = mainData.getInt("title_id")+"";
                                        String work_name = UserData.getInstance().getWorkName(Integer.parseInt(work_title_id));

                                        String item_name = mainData.getString("name");

                                        item_name = item_name.replaceAll("<br>","");
                                        item_name = item_name.replaceAll("<br />","");

                                        String price = null;
                                        if(!UserData.getInstance().isMember) {
                                            if (mainData.getInt("charged") == 0) {
                                                price = context.getString(R.string.word_free);
                                            } else {
                                                price = mainData.getString("price");
                                            }
                                        }

                                        item.title = work_name;
                                        item.subTitle  = item_name;
                                        item.price  = price;

                                        if (UserData.getInstance().nowTime != null && mainData.getString("published_at") != null) {
                                            Calendar nowDate = new GregorianCalendar();
                                            Calendar newLimitDate = new GregorianCalendar();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                                            try {
                                                // サーバーから取得した現在日時を取得
                                                nowDate.setTime(sdf.parse(UserData.getInstance().nowTime));
                                                // 商品の配信（公開）日時を取得＋1週間 ＝ 新着「NEW!!」表示が消える日時
                                                newLimitDate.setTime(sdf.parse(mainData.getString("published_at")));
                                                newLimitDate.add(Calendar.SECOND, 60 * 60 * 24 * 7);

                                                LogUtil.d(TAG, "nowDate(現在日時) : " + nowDate.getTime());
                                                LogUtil.d(TAG, "newLimitDate(新着「NEW!!」表示期限日時) : " + newLimitDate.getTime());

                                                int comp = nowDate.compareTo(newLimitDate);
                                                if (comp == 0) {
                                                    //同じ日付
                                                    LogUtil.d(TAG, "nowDate(現在日時)とnewLimitDateは同じです。NEW表示");
                                                    item.isNewHide = false;
                                                }else if (comp > 0) {
                                                    //商品の公開時刻から1週間過ぎている
                                                    LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より未来の日時です。NEW非表示");
                                                    item.isNewHide = true;
                                                }else {
                                                    //商品の公開時刻から1週間過ぎていない
                                                    LogUtil.d(TAG, "nowDate(現在日時)はnewLimitDate(新着「NEW!!」表示期限日時)より過去の日時です。NEW表示");
                                                    item.isNewHide = false;
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }



                                        String productId = mainData.getString("product_id");
                                        String image_path = productId + "/" + mainData.getString(KJUtility.getPreviewImageKey(prevImageIndex));

                                        item.imageUrl = image_path;

                                        isloadMore = true;
                                        widgetItemList.add(item);
                                        notifyItemInserted(widgetItemList.size() - 1);

                                        if(footerView != null){
                                            footerView.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    if(length <= 0){
                                        isloadMore = false;
                                        LogUtil.d(TAG, "全件取得したので、以後通信しないようにする");
                                    }

                                    isConnecting = false;
                                } catch (JSONException e) {
                                    isloadMore = false;
                                    isConnecting = false;
                                    e.printStackTrace();
                                    LogUtil.d(TAG, "エラーが発生したので以後通信しないようにする");
                                }
                            }

                            // An empty list after any purchase reply gets a single placeholder row
                            // of VIEW_TYPE_NON_PURCHASED_TEXT, and a popup is requested.
                            // reloadNowPurchaseTheme later looks for exactly this single row
                            // before fetching again.
                            if(widgetItemList.size() == 0){
                                if(footerView != null){
                                    footerView.setVisibility(View.INVISIBLE);
                                }
                                ContentsInfo item = new ContentsInfo();
                                item.viewType = VIEW_TYPE_NON_PURCHASED_TEXT;

                                widgetItemList.add(item);
                                notifyItemInserted(0);

                                showNotPurchasePopView();
                            }
                        }
                });
        }
    }

    /**
     * Requests the banner list with the new flag set, then reads "server_time" from the reply's
     * second element. checkStopBilling turns it into the flag passed to the popup. An existing
     * popup is replaced only when it is not visible, but setViewToWindowManager is called on every
     * successful reply.
     */
    private void showNotPurchasePopView() {
        CmdBannerList cmd = new CmdBannerList();
        cmd.setNewFlag();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean isError) {
                if(!isError) {
                    LogUtil.d(TAG, "connectCenterBannerList\ndata = " + data);
                    try {
                        JSONArray dataArray = (JSONArray) data;
                        JSONObject userData = dataArray.getJSONObject(1);
                        String stopBillingDate = userData.getString("server_time");

                        isStopBilling = UserData.getInstance().checkStopBilling(stopBillingDate);

                        if(noMusicPlayersAvailablePopView != null){
                            if(!noMusicPlayersAvailablePopView.isVisible()){
                                LogUtil.d(TAG, "NotPurchaceMusicPlayerPopViewインスタンス再生成");
                                LogUtil.d(TAG, "12/22用デバッグ、2" + isStopBilling);
                                noMusicPlayersAvailablePopView = new NoMusicPlayersAvailablePopView(context, isStopBilling);
                            }
                        }else {
                            LogUtil.d(TAG, "NotPurchaceMusicPlayerPopViewインスタンス生成");
                            LogUtil.d(TAG, "12/22用デバッグ、2" + isStopBilling);
                            noMusicPlayersAvailablePopView = new NoMusicPlayersAvailablePopView(context, isStopBilling);
                        }
                        noMusicPlayersAvailablePopView.setViewToWindowManager();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * nowPage is incremented before the request and is not rolled back on failure; instead
     * isloadMore then blocks further calls. For the saved-theme and chosen-theme sources,
     * connectionWidgetData matches no case, so only the counter moves.
     */
    public void loadNextPage() {
        if(isloadMore && !isConnecting){
            LogUtil.d(TAG, "最下端までスクロール次のコンテンツを読み込みます");
            nowPage ++;
            connectionWidgetData(dataType);
        }
    }

    public void reloadNowPurchaseTheme() {
        LogUtil.d(TAG, "reloadNowPurchaseTheme()" +
                         "\n"   + "isConnecting : " + isConnecting +
                         "\n"   + "widgetItemList.size() : " + widgetItemList.size());
        // Acts only when no request is pending and the sole row is the placeholder. The
        // placeholder is removed and notified first, then purchases are requested again with
        // preview index 6, while nowPage keeps its current value.
        if(!isConnecting && widgetItemList.size() == 1 && widgetItemList.get(0).viewType == VIEW_TYPE_NON_PURCHASED_TEXT) {
            // アイテムを削除
            notifyItemRemoved(0);
            widgetItemList.remove(0);

            getWidgetData(NOW_PURCHASED_THEME, 6);
        }
    }

    /**
     * A position outside the list is logged and reported as view type 0, so it would be treated as
     * a preview row.
     */
    @Override public int getItemViewType(int position) {
        int viewType = 0;
        try{
            viewType = widgetItemList.get(position).viewType;
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return viewType;
    }

    /**
     * Placeholder rows get a centred grey TextView, created in code, that spans the screen width
     * with wrap-content height, 30 * screenRate margins and 14 * screenRate px text; its text is
     * set empty. RecyclerView.ViewHolder is abstract, which is why an anonymous subclass wraps the
     * view.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        if(viewType == VIEW_TYPE_NON_PURCHASED_TEXT){
            notPurchaseText = new TextView(context);
            notPurchaseText.setText("");
            notPurchaseText.setTextColor(Color.argb(255, 156, 156, 156));
            notPurchaseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (14 * screenRate));
            notPurchaseText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels, -2);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.setMargins(0, (int)(30*screenRate), 0, (int)(30*screenRate));

            notPurchaseText.setLayoutParams(lp);
            viewHolder = new RecyclerView.ViewHolder(notPurchaseText) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };

        }else {
            // Every other type inflates item_preview against the parent without attaching it, as
            // RecyclerView requires.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_preview, parent, false);
            viewHolder = new ItemPreviewViewHolder(layout, screenRate);
        }

        return viewHolder;
    }

    private Bitmap defaultImage;

    /**
     * Binds the size, image, NEW mark, title, subtitle and price of a preview row, or resizes the
     * placeholder text. Everything is recomputed from screenRate and the stored sizes on each
     * bind, so a recycled holder keeps no stale sizes.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(widgetItemList.size() <= 0){
            return;
        }

        if(holder instanceof ItemPreviewViewHolder){
            ItemPreviewViewHolder contentsHolder = (ItemPreviewViewHolder)holder;
            ContentsInfo contentsInfo = widgetItemList.get(position);

            //ベース大きさ12
            float baseFontSize = 12;
            // Interpolates between the 18 px base (12 * 1.5) and the full scale. For example,
            // screenRate 1 gives 18 px and screenRate 2 gives (3 / 2) * 18 = 27 px.
            float fontSize = (1 + screenRate) / 2 * (baseFontSize * 1.5f);

            float addW = kImageMargin * screenRate * 2;
            float addH = kImageMargin * screenRate * 2;
            // The text layout width equals the image width plus both margins, truncated. For
            // example, width 150 at screenRate 1.5 gives 150 + 6 = 156.
            float layoutWidth = (int)(width + addW);

            LinearLayout.LayoutParams paramLayoutNewArrivals = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramLayoutNewArrivals.setMargins((int)( 5.5f * screenRate), 0, (int)( 6.0f * screenRate), 0);
            contentsHolder.newArrivalLayout.setLayoutParams(paramLayoutNewArrivals);

            contentsHolder.contentsImage.setLayoutParams(new LinearLayout.LayoutParams((int)(width + addW), (int)(height + addH)));

            String url = widgetItemList.get(position).imageUrl;
            // "default_design" is the marker for the cached bundled bitmap. Any other value is a
            // server path that CmdPreviewImg loads through setUrl.
            if(!url.equals("default_design")) {
                CmdPreviewImg cmd = new CmdPreviewImg();
                cmd.path = url;
                contentsHolder.contentsImage.setUrl(url, cmd);
                contentsHolder.contentsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else {
                LogUtil.d(TAG, "使用中のアイテム scaleType : " + contentsHolder.contentsImage.getScaleType());
                contentsHolder.contentsImage.setImageBitmap(defaultImage);
                contentsHolder.contentsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            LogUtil.d(TAG, "isVisibleInfomation : " + isVisibleInfomation);
            if(isVisibleInfomation) {

                contentsHolder.rankingIcon.setVisibility(View.GONE);
                contentsHolder.rankingText.setVisibility(View.GONE);

                //テキストのみ表示する時はNEW表記を隠す
                if(isVisibleTextOnly){
                    // This writes to the stored item, so its NEW mark stays hidden on later binds
                    // even after isVisibleTextOnly is turned off.
                    contentsInfo.isNewHide = true;
                }

                //new!!表記
                if(contentsInfo.isNewHide) {
                    contentsHolder.newText.setVisibility(View.GONE);
                }else{
                    contentsHolder.newText.setVisibility(View.VISIBLE);
                    contentsHolder.newText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }

                //作品名
                contentsHolder.titleText.setText(contentsInfo.title);
                contentsHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                //着せ替え名
                contentsHolder.subTitleText.setText(contentsInfo.subTitle);
                contentsHolder.subTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                //価格

                float priceAreaMergin = (int)(12 * screenRate);
                if(!UserData.getInstance().isMember) {
                    // salesFormat is read only for the delivery sources. Saved-theme and purchased
                    // items keep the default 0, so they always take the priced branch.
                    if(contentsInfo.salesFormat == 0) {//定額以外
                        contentsHolder.priceText.setText(contentsInfo.price);
                        LinearLayout.LayoutParams paramTmp = (LinearLayout.LayoutParams)contentsHolder.priceImage.getLayoutParams();
                        paramTmp.width = (int)(12 * screenRate);
                        paramTmp.height = (int)(12 * screenRate);
                        paramTmp.gravity = Gravity.CENTER_VERTICAL;
                        contentsHolder.priceImage.setLayoutParams(paramTmp);
                        contentsHolder.priceImage.setVisibility(View.VISIBLE);
                    }else if(contentsInfo.salesFormat == 1){//定額
                        //定額のみ文字列をLocaleUtil.で取得
                        contentsHolder.priceText.setText(LocaleUtil.getString(R.string.word_monthly_only));
                        contentsHolder.priceImage.setVisibility(View.GONE);
                        priceAreaMergin = 0 * screenRate;
                    }

                    contentsHolder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    contentsHolder.priceText.setVisibility(View.VISIBLE);
                }else{
                    contentsHolder.priceText.setText("");
                    contentsHolder.priceText.setVisibility(View.GONE);
                    contentsHolder.priceImage.setVisibility(View.GONE);
                    priceAreaMergin = 0 * screenRate;
                }

                //テキストのみ表示する時は価格を隠す
                if(isVisibleTextOnly){
                    contentsHolder.priceText.setText("");
                    contentsHolder.priceText.setVisibility(View.GONE);
                    contentsHolder.priceImage.setVisibility(View.GONE);
                    priceAreaMergin = 0 * screenRate;
                }

                // The measured widths of the title and the NEW mark, which is counted as 0 when
                // hidden, let the holder fit the title within layoutWidth.
                float titleTextWidth = (int) Layout.getDesiredWidth(contentsHolder.titleText.getText(), contentsHolder.titleText.getPaint());
                float newTextWidth = (contentsInfo.isNewHide)? 0 : (int) Layout.getDesiredWidth(contentsHolder.newText.getText(), contentsHolder.newText.getPaint());
                LogUtil.d(TAG, "タイトル layoutWidth == " + layoutWidth);
                contentsHolder.setContentTitleText(titleTextWidth , newTextWidth, layoutWidth);

                // Despite its name, elementHeight holds the measured width of the subtitle. The
                // price width plus the icon margin is passed alongside it so the holder can share
                // layoutWidth between them.
                float elementWidth = (int) Layout.getDesiredWidth(contentsHolder.priceText.getText(), contentsHolder.priceText.getPaint());
                float elementHeight = (int) Layout.getDesiredWidth(contentsHolder.subTitleText.getText(), contentsHolder.subTitleText.getPaint());
                LogUtil.d(TAG, "アイテム名 layoutWidth == " + layoutWidth);
                contentsHolder.setContentItemText(elementHeight , (elementWidth+priceAreaMergin), layoutWidth);

            }else{
                // Hides the whole text block, leaving only the image.
                contentsHolder.setInfomationVisible(View.GONE);
            }

        }else {
            // This resizes the field notPurchaseText, the placeholder view created most recently,
            // rather than holder.itemView. With a single placeholder row these are the same view.
            if(widgetItemList.get(position).viewType == VIEW_TYPE_NON_PURCHASED_TEXT){
                if(notPurchaseText != null) {
                    notPurchaseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (14 * screenRate));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels, -2);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    lp.setMargins(0, (int)(30*screenRate), 0, (int)(30*screenRate));
                    notPurchaseText.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return widgetItemList.size();
    }

    /**
     * One row's data. Its private fields are read and written directly by the enclosing adapter.
     * myJsonObject keeps the raw product JSON for callers that go through getItemList, and
     * viewType defaults to 0, which means a preview row.
     */
    public class ContentsInfo {
        private String  title;
        private String  subTitle;
        private String  price;
        private String  imageUrl;
        private boolean isNewHide;
        private int viewType;
        private int salesFormat;
        public JSONObject myJsonObject;
    }

}
