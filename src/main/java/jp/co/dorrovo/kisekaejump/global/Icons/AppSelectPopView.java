/*
 * Shows a full-screen, half-dimmed overlay window holding a fixed-size card that lists apps by
 * icon and name, lets the user filter the list by typing, and reports the chosen entry to a
 * SelectAppReceiver. The constructor prepares the window parameters and builds the views through
 * setLayout; the caller then shows the overlay with setViewToWindowManager, and either button
 * reports to the receiver and removes it again. The click listeners, the adapter and the view
 * holders share two fields: searchIconInfoList, which when non-null replaces the full list
 * everywhere, and selectIconIndex, which is a position in whichever list is currently shown.
 * Filtering runs only when Enter is pressed in the search field and always clears the selection.
 */
package jp.co.dorrovo.kisekaejump.global.Icons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.dorrovo.kisekaejump.global.Common.AppIconInfo;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;
import jp.co.dorrovo.kisekaejump.global.Util.RecyclerItemClickListener;
import jp.co.dorrovo.kisekaejump.global.Util.RoundedFrameLayout;

public class AppSelectPopView {

    private static final String TAG = "Kise_AppSelectPopView";

    /**
     * Called once per button press: cancel is true with null when nothing is selected or the
     * cancel button is used; otherwise cancel is false and selectInfo is the chosen entry, or null
     * if the index falls outside the shown list.
     */
    interface SelectAppReceiver {
        void onSelected(boolean cancel, AppIconInfo selectInfo);
    }

    private Context context;

    private WindowManager wm;
    private WindowManager.LayoutParams params;
    private FrameLayout layout;

    private SelectAppReceiver receiver;

    private ArrayList<AppIconInfo> appIconInfoList;
    /**
     * -1 means no row is selected; any other value indexes searchIconInfoList when it is non-null,
     * else appIconInfoList.
     */
    private int selectIconIndex;

    private EditText searchBar;
    /**
     * Null means no filter is active; getItemCount, row binding and the first button all read this
     * list instead of appIconInfoList whenever it is non-null.
     */
    private ArrayList<AppIconInfo> searchIconInfoList;
    private AppSelectAdapter adapter;

    public AppSelectPopView(Context context, int displayHeight, ArrayList<AppIconInfo> appInfoList, SelectAppReceiver receiver) {

        this.context = context;
        this.receiver = receiver;

        this.wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layout = new FrameLayout(context);

        // Origin 0,0 with MATCH_PARENT in both directions makes the overlay cover the whole
        // window; the translucent format lets the 50% black background show what lies underneath.
        this.params = new WindowManager.LayoutParams();
        this.params.x = 0;
        this.params.y = 0;
        this.params.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.params.format = PixelFormat.TRANSLUCENT;

        this.layout.setBackgroundColor(Color.argb(128, 0, 0, 0));

        this.appIconInfoList = appInfoList;
        this.selectIconIndex = -1;

        // The card's vertical position depends on displayHeight, so the views can only be built
        // once it is known.
        setLayout(displayHeight);
    }

    /**
     * Builds the whole view tree and a fresh adapter. The 300x420 dp card is centred horizontally
     * by gravity and vertically by a top margin of (displayHeight - 420dp) / 2; for example, at 3
     * px per dp, 420dp is 1260 px, so a 1920 px display gives (1920 - 1260) / 2 = 330 px.
     * Selection and search state are not reset here.
     */
    public void setLayout(int displayHeight) {

        // Drops the views from any earlier call, so calling setLayout again replaces the card
        // instead of stacking a second one.
        layout.removeAllViewsInLayout();

        RoundedFrameLayout rlt = new RoundedFrameLayout(context);
        {
            rlt.setCornerRadius(ImageUtil.dpToPx(context, 5));
            rlt.setLayerType( View.LAYER_TYPE_HARDWARE , null );

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 300), ImageUtil.dpToPx(context, 420));
            flp.setMargins(0, (displayHeight - ImageUtil.dpToPx(context, 420)) / 2, 0, 0);
            flp.gravity = Gravity.TOP | Gravity.CENTER;
            rlt.setLayoutParams(flp);
        }
        layout.addView(rlt);

        LinearLayout llt = new LinearLayout(context);
        {
            llt.setOrientation(LinearLayout.VERTICAL);
            // Lets the container itself hold focus in touch mode; it comes before the search field
            // in the tree.
            llt.setFocusableInTouchMode(true);
            llt.setLayerType( View.LAYER_TYPE_HARDWARE , null );
            llt.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            llt.setBackgroundColor(Color.WHITE);
        }
        rlt.addView(llt);

        TextView title = new TextView(context);
        {
            title.setText(context.getString(R.string.pop_select_app_title));
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(Color.argb(255, 255, 132, 142));
            title.setGravity(Gravity.CENTER);
            title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 42)));
        }
        llt.addView(title);

        FrameLayout searchLayout = new FrameLayout(context);
        {
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.setMargins(ImageUtil.dpToPx(context, 10), ImageUtil.dpToPx(context, 10), ImageUtil.dpToPx(context, 10), 0);
            searchLayout.setLayoutParams(lparams);
        }
        llt.addView(searchLayout);
        // Declared final so the anonymous key and click listeners below can capture it.
        final InputMethodManager inputMethodManager;
        {
            searchBar = new EditText(context);
            searchBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            searchBar.setInputType(InputType.TYPE_CLASS_TEXT);
            searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The side padding keeps the text clear of the two 20dp icons laid over the field: 5dp
            // margin plus 20dp icon is 25dp, with 5dp more on the left beside the search glass.
            searchBar.setPadding(ImageUtil.dpToPx(context, 30), 0, ImageUtil.dpToPx(context, 25), 0);
            searchBar.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtil.dpToPx(context, 32));
            fparams.gravity = Gravity.CENTER;
            searchBar.setLayoutParams(fparams);
            {
                GradientDrawable shape = new GradientDrawable();
                shape.setStroke(ImageUtil.dpToPx(context, 1), Color.argb(255, 128, 128, 128));
                shape.setCornerRadius(ImageUtil.dpToPx(context, 5));
                shape.setColor(Color.argb(128, 200, 200, 200));
                searchBar.setBackground(shape);
            }
            searchBar.setHint(context.getString(R.string.word_search));

            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // On ACTION_DOWN of Enter this hides the keyboard, rebuilds the filter from the
            // field's text and refreshes the list; every path returns false, so the EditText still
            // receives the key as usual.
            searchBar.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            switch(keyCode){
                                case KeyEvent.KEYCODE_ENTER:
                                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    LogUtil.d(TAG, "検索開始!! " + v.getClass().getName());
                                    // adapter is assigned further down in setLayout, so it is
                                    // checked before use.
                                    if (adapter != null) {
                                        searchIcon(((EditText)v).getText().toString());
                                        // searchIcon returns early without notifying when the text
                                        // is empty, so this call is what brings the full list back
                                        // after the field is cleared.
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                            }
                            return false;
                    }

                    return false;
                }
            });
        }
        searchLayout.addView(searchBar);

        ImageView searchIcon1 = new ImageView(context);
        {
            // getIdentifier looks up a platform drawable by name at run time and returns 0 when
            // none exists, in which case the image is left empty.
            int id = context.getResources().getIdentifier("ic_menu_search_holo_light", "drawable", "android");
            if (id > 0) {
                searchIcon1.setImageResource(id);
            }
            searchIcon1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 20), ImageUtil.dpToPx(context, 20));
            lparams.gravity = Gravity.CENTER_VERTICAL;
            lparams.setMargins(ImageUtil.dpToPx(context, 5), 0, 0, 0);
            searchIcon1.setLayoutParams(lparams);
        }
        searchLayout.addView(searchIcon1);

        ImageView searchIcon2 = new ImageView(context);
        {
            int id = context.getResources().getIdentifier("presence_offline", "drawable", "android");
            if (id > 0) {
                searchIcon2.setImageResource(id);
            }
            searchIcon2.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(ImageUtil.dpToPx(context, 20), ImageUtil.dpToPx(context, 20));
            lparams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            lparams.setMargins(0, 0, ImageUtil.dpToPx(context, 5), 0);
            searchIcon2.setLayoutParams(lparams);

            // Only empties the text and hides the keyboard; searchIconInfoList is unchanged, so
            // the filtered rows stay until Enter is pressed again.
            searchIcon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchBar.setText("");
                }
            });
        }
        searchLayout.addView(searchIcon2);

        RecyclerView recyclerView = new RecyclerView(context);
        {
            int padding = ImageUtil.dpToPx(context, 1);
            recyclerView.setPadding(padding, padding , padding , padding);

            // Each call of setLayout replaces the adapter, and the Enter handler and the item
            // click listener reach it through this field.
            adapter = new AppSelectAdapter(context);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 makes the list take all height left in the fixed-size card after the title,
            // search row and the two buttons, and scroll within it.
            lparams.weight = 1;
            lparams.setMargins(ImageUtil.dpToPx(context, 10), ImageUtil.dpToPx(context, 10), ImageUtil.dpToPx(context, 10), 0);

            GradientDrawable shape = new GradientDrawable();
            shape.setStroke(ImageUtil.dpToPx(context, 1), Color.rgb(170, 170, 170));
            recyclerView.setBackground(shape);

            recyclerView.setLayoutParams(lparams);

            // A tap stores the row position and refreshes every row, so the old row loses its
            // highlight and the new one gains it.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    selectIconIndex = position;
                    adapter.notifyDataSetChanged();
                }
            }));
        }
        llt.addView(recyclerView);

        Button button1 = new Button(context);
        {
            button1.setText(context.getString(R.string.pop_select_app_button_ok));
            button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            button1.setTextColor(Color.WHITE);
            button1.setTypeface(button1.getTypeface(), Typeface.BOLD);
            button1.setBackgroundResource(R.drawable.button_green);
            button1.setPadding(0, 0, 0, 0);
            button1.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ImageUtil.dpToPx(context, 200), ImageUtil.dpToPx(context, 34));
            lparams.setMargins(0, ImageUtil.dpToPx(context, 10), 0, 0);
            lparams.gravity = Gravity.CENTER_HORIZONTAL;
            button1.setLayoutParams(lparams);

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks the same list the adapter is showing, so selectIconIndex points at the
                    // entry the user saw highlighted.
                    ArrayList<AppIconInfo> workList;
                    if (searchIconInfoList != null) {
                        workList = searchIconInfoList;
                    }
                    else {
                        workList = appIconInfoList;
                    }

                    // Three outcomes: index -1 counts as a cancel; an index at or past the list
                    // end, such as 4 in a 4-item list, gives a non-cancel with null; anything else
                    // passes the entry at that index.
                    if (selectIconIndex < 0) {
                        receiver.onSelected(true, null);
                    }
                    else if(selectIconIndex >= workList.size()){
                        receiver.onSelected(false, null);
                    }
                    else {
                        receiver.onSelected(false, workList.get(selectIconIndex));
                    }

                    // The overlay is removed after the receiver has been told, whichever case
                    // applied.
                    removeViewFromWindowManager();
                }
            });
        }
        llt.addView(button1);

        Button button2 = new Button(context);
        {
            button2.setText(context.getString(R.string.word_cancel));
            button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            button2.setTextColor(Color.WHITE);
            button2.setTypeface(button2.getTypeface(), Typeface.BOLD);
            button2.setBackgroundResource(R.drawable.button_gray);
            button2.setPadding(0, 0, 0, 0);
            button2.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.LIGHT));
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ImageUtil.dpToPx(context, 200), ImageUtil.dpToPx(context, 34));
            lparams.setMargins(0, ImageUtil.dpToPx(context, 10), 0, ImageUtil.dpToPx(context, 10));
            lparams.gravity = Gravity.CENTER_HORIZONTAL;
            button2.setLayoutParams(lparams);

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports a cancel regardless of any row selected before closing.
                    receiver.onSelected(true, null);
                    removeViewFromWindowManager();
                }
            });
        }
        llt.addView(button2);
    }

    /**
     * Any exception from WindowManager.addView is logged and swallowed, so the caller gets no
     * signal that the overlay failed to appear.
     */
    public void setViewToWindowManager() {
        try {
            wm.addView(layout, params);
        }
        catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Both buttons call this; an exception, such as removing a view that is no longer attached, is
     * logged rather than thrown.
     */
    public void removeViewFromWindowManager() {
        try {
            wm.removeView(layout);
        }
        catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    //------------------------------------------------------
    // 検索アイコンをピックアップ
    //------------------------------------------------------
    private void searchIcon(String str) {

        // Positions in the old list would point at different entries in the new one, so the
        // selection is dropped first.
        selectIconIndex = -1;
        // Null or empty text turns the filter off rather than building an empty result list.
        if(str == null){
            searchIconInfoList = null;
            return;
        }
        if(str.equals("")){
            searchIconInfoList = null;
            return;
        }

        searchIconInfoList = new ArrayList<>();
        // Keeps entries in their original order. The match is a case-sensitive substring test:
        // "Cam" finds "Camera" but not "camera".
        int size = appIconInfoList.size();
        for(int index=0; index < size; index++){
            AppIconInfo info = appIconInfoList.get(index);
            if(info.iconName.contains(str)){
                LogUtil.d(TAG, "["+index+"]ヒット!! "+info.iconName);
                searchIconInfoList.add(info);
            }
        }

        // Refreshes the list here as well; the Enter handler notifies again after this returns.
        adapter.notifyDataSetChanged();
    }

    //------------------------------------------------------
    // RecyclerView Adapter関係
    //------------------------------------------------------
    private class AppSelectAdapter extends RecyclerView.Adapter<AppSelectViewHolder> {

        /**
         * Holds the context weakly; onCreateViewHolder builds rows only while it is still
         * reachable and returns null otherwise.
         */
        private WeakReference<Context> weakContext;

        AppSelectAdapter(Context context) {
            this.weakContext = new WeakReference<>(context);
        }

        @Override
        public AppSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = weakContext.get();
            if (context != null) {
                // Each row is a horizontal LinearLayout; the view holder adds the icon and name
                // views to it.
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new AppSelectViewHolder(context, layout);
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(AppSelectViewHolder holder, int position) {
            holder.setLayout(weakContext.get(), position);
        }

        /**
         * The active filter wins over the full list, and a null full list counts as zero rows.
         */
        @Override
        public int getItemCount() {
            if (searchIconInfoList != null) {
                return searchIconInfoList.size();
            }
            else if(appIconInfoList != null){
                return appIconInfoList.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Creates the icon and name views once per row; setLayout sets every property again on each
     * bind because RecyclerView reuses rows for other positions.
     */
    private class AppSelectViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout linearLayout;
        private ImageView appIconImage;
        private TextView  appNameText;
        private int iconSize;

        AppSelectViewHolder(Context context, LinearLayout linearLayout) {
            super(linearLayout);

            this.linearLayout = linearLayout;

            appIconImage = new ImageView(context);
            linearLayout.addView(appIconImage);

            appNameText = new TextView(context);
            linearLayout.addView(appNameText);

            // Icons are drawn as 60dp squares with 5dp margins on every side.
            iconSize = ImageUtil.dpToPx(context, 60);
        }

        void setLayout(Context context, int position) {

            AppIconInfo info;
            // Must match the list chosen by getItemCount, or position could fall outside the list
            // being read.
            if(searchIconInfoList != null) {
                info = searchIconInfoList.get(position);
            }
            else {
                info = appIconInfoList.get(position);
            }
            {
                // The white branch is needed: a reused row may still carry the yellow highlight
                // from the position it showed before.
                if(position == selectIconIndex){
                    linearLayout.setBackgroundColor(Color.rgb(255, 255, 192));
                }
                else{
                    linearLayout.setBackgroundColor(Color.rgb(255, 255, 255));
                }
            }

            appIconImage.setImageDrawable(info.iconImage);
            appIconImage.setScaleType(ImageView.ScaleType.FIT_XY);
            {
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(iconSize, iconSize);
                int px5 = ImageUtil.dpToPx(context, 5);
                lparams.setMargins(px5, px5, px5, px5);
                appIconImage.setLayoutParams(lparams);
            }

            appNameText.setText(info.iconName);
            appNameText.setTextColor(Color.BLACK);
            appNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // Long names are cut with an ellipsis at the end rather than pushing the row wider
            // than the card.
            appNameText.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.gravity = Gravity.CENTER_VERTICAL;
            appNameText.setLayoutParams(lparams);
        }
    }
}
