/*
 * Shows calendar items, each a preview image with a title, in a RecyclerView, and scales margins,
 * image size and text by a screen factor. The constructor stores the caller's list and sizes and
 * attaches a touch listener to the given RecyclerView. On a tap, that listener checks the billing
 * flag, membership and the link flag, then opens either a subscription dialog or a detail screen.
 * onBindViewHolder reads the shared list and the current scale values. refreshLayout swaps those
 * values and rebinds, and refreshData empties the list and detaches the touch listener.
 */
package jp.co.dorrovo.kisekaejump.global.Mypage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.AutoSubscriptions.AutoSubscriptionsDialog;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Monthly.MonthlyIntroduceActivity;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdPreviewImg;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.View.CalendarViewHolder;

import org.json.JSONObject;

public class MypageCalendarAdapter extends RecyclerView.Adapter<CalendarViewHolder> {

    /**
     * Taken from the Activity passed to the constructor and used for every row in
     * onCreateViewHolder.
     */
    private LayoutInflater inflater;

    // タップで詳細画面へ遷移する場合はtrue
    private boolean isLink;
    // 画面解像度
    private float screenRate;
    // 画像幅
    private float width;
    // 画像高さ
    private float height;
    // フォントレート
    private float fontRate;

    // データ
    private ArrayList<ContentsInfo> calendarItemList;

    /** RecyclerView */
    private RecyclerView myRecyclerView;
    /**
     * Kept in a field so refreshData can remove the same listener instance from myRecyclerView.
     */
    private RecyclerItemClickListener itemClickListener;

    /**
     * Row data: title and imageUrl are read when binding, and myJsonObject is sent to the detail
     * screen when a member taps with linking on.
     */
    public class ContentsInfo {
        protected JSONObject myJsonObject = null;// jsonObject
        protected String title = null;           // タイトル
        protected String imageUrl = null;        // url

        /**
         * Being an inner class, a ContentsInfo can only be created through an adapter instance.
         */
        ContentsInfo() {}
    }

    // コンストラクタ
    public MypageCalendarAdapter(final Context context,
                                 ArrayList<ContentsInfo> calendarItemList,
                                 float width, float height, float screenRate,
                                 RecyclerView recyclerView, boolean isLink, boolean isStopBilling) {
        if (context == null) {
            return;
        }

        // The context must be an Activity, or this cast throws ClassCastException; the tap handler
        // casts it the same way for the transition animation.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        this.inflater = inflater;
        this.width = width;
        this.height = height;
        this.isLink = isLink;
        this.screenRate = screenRate;
        // The list is stored by reference, not copied, so refreshData's clear() also empties the
        // caller's list.
        this.calendarItemList = calendarItemList;
        // The font scale grows at half the rate of the screen scale: screenRate 2.0 gives (2.0 +
        // 1) / 2 = 1.5.
        this.fontRate = (screenRate + 1) / 2;

        itemClickListener = new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps are ignored unless AppDelegate reports that a click event may be handled.
                LogUtil.d("MyPageAdapter", "ItemClick pos:" + position);

                // タップ中でなければ
                if (AppDelegate.getInstance().isClickEvent()) {
                    // 解約タイミングの場合は何もしない
                    if (isStopBilling) {
                        // The stop-billing flag is checked first, so during cancellation neither
                        // the dialog nor the detail screen opens, whatever the membership.
                        return;
                    }

                    // 会員か判定
                    if (!UserData.getInstance().isMember) {
                        // Non-members on a list without linking get no response.
                        if (!isLink)
                            return;

                        final AutoSubscriptionsDialog autoSubscriptionsDialog = new AutoSubscriptionsDialog(context);
                        autoSubscriptionsDialog.subscription.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is taken off the window manager before the
                                // subscription introduction screen starts, so it does not stay
                                // over the new activity.
                                autoSubscriptionsDialog.removeViewFromWindowManager();
                                Intent intent = new Intent(context.getApplicationContext(), MonthlyIntroduceActivity.class);
                                context.startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                            }
                        });
                        // Shows the dialog, and the return keeps non-members from reaching the
                        // detail-screen path below.
                        autoSubscriptionsDialog.setViewToWindowManager();
                        return;
                    }

                    if (isLink) {
                        // 詳細画面へ
                        Intent intent = new Intent(context, StoreDetailActivity.class);
                        LogUtil.d("MyPageAdapter", "arrivalItemList.get(position).myJsonObject = " + calendarItemList.get(position).myJsonObject);
                        // The item's JSON goes to the detail activity as a string under the "json"
                        // key.
                        intent.putExtra("json", calendarItemList.get(position).myJsonObject.toString());

                        context.startActivity(intent);
                        ((Activity)context).overridePendingTransition(R.anim.in_right, R.anim.in_right_back);
                    }
                }
            }
        });
        myRecyclerView = recyclerView;
        // Clicks come from this item touch listener on the RecyclerView rather than from listeners
        // on each row view.
        recyclerView.addOnItemTouchListener(itemClickListener);
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the new margins, image size and font size
     * take effect without rebuilding the adapter.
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
        LogUtil.d("MyPageAdapter", "ビューの生成");
        // attachToRoot is false so that the RecyclerView can add the inflated row itself.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_calendar, parent, false);
        return new CalendarViewHolder(layout, screenRate);
    }

    @Override
    public void onBindViewHolder(CalendarViewHolder holder, int position) {
        ContentsInfo obj = calendarItemList.get(position);

        // 間隔の指定
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With screenRate 2.0 each row gets a 25 px left margin and a 20 px top margin; the int
        // casts drop fractions, so 12.5 × 1.5 = 18.75 becomes 18.
        params.setMargins((int)(12.5 * screenRate), (int)(10 * screenRate), 0, 0);
        holder.calendarLayout.setLayoutParams(params);

        // 画像
        holder.image.setLayoutParams(new LinearLayout.LayoutParams((int)(width * screenRate), (int)(height * screenRate)));

        // A new request object is built for each bind, with its path set to the item's image URL,
        // and handed to the image view together with that URL.
        CmdPreviewImg cmdPreviewImg = new CmdPreviewImg();
        cmdPreviewImg.path = obj.imageUrl;
        holder.image.setUrl(obj.imageUrl, cmdPreviewImg);

        // タイトル
        holder.title.setText(obj.title);
        // The size is in raw pixels, so with fontRate 1.5 the title is 18 × 1.5 = 27 px.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.0f * fontRate);

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (calendarItemList != null) {
            return calendarItemList.size();
        }
        LogUtil.d("MyPageAdapter", "getItemCount:0");
        return 0;
    }

    /** データをクリア */
    public void refreshData() {
        calendarItemList.clear();
        // After this call, taps on later rows do nothing, because the listener is not attached
        // again.
        myRecyclerView.removeOnItemTouchListener(itemClickListener);
        notifyDataSetChanged();
    }
}
