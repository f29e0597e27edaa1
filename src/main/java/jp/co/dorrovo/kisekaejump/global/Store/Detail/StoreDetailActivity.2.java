package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.RequestQueueManager;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdPurchaseList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdSetList;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdRecommendList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Stamp.StampCardView;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store detail screen. Loading runs as a chain of network calls, each started from the previous
 * callback: product data, purchase check, icon purchase check, recommend list, icon set data, then
 * connectionMypageData.
 */
public class StoreDetailActivity extends BaseActivity {
    private PageContentsInfo contentsInfo;
    private LinearLayout linearLayout;
    private LayoutInflater inflater;
    private ProgressBar viewProgressBar;
    private StampCardView stampCardView;

    private float screenWidth;
    private float screenHeight;
    private float screenRate;
    private float wallpaperWidth;

    private JSONArray tempProductItemData;
    private JSONObject iconData;

    private boolean isPurchased = false;
    private boolean isIconPurchased = false;
    private boolean isIconFree = false;
    private boolean isMember = false;
    private boolean isConnectionFailed = false;


    /**
     * レイアウトの再設定
     */
    private void resetLayout() {
        linearLayout = (LinearLayout) findViewById(R.id.store_detail_linear);

        inflater = getLayoutInflater();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Layout sizes are scaled against a 320 px base width, e.g. 1080 px gives 3.375.
        screenRate = screenWidth / 320.0F;
        wallpaperWidth = dm.widthPixels;

        RequestQueueManager.getInstance().setAllQueuePriorityLow();
        menuView.setMenuHeight(this);
        stampCardView.changeLayout(this, screenHeight, screenRate);
        layout();
    }

    /**
     * プログレスバー
     */
    private void progressBarLayout() {
        viewProgressBar = (ProgressBar) inflater.inflate(R.layout.progress_bar_layout, linearLayout, false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (50 * screenRate), LinearLayout.LayoutParams.MATCH_PARENT);
        // Top margin is half the screen height minus twice 25 scaled units. For example, a height
        // of 1920 and a rate of 3.375 give 960 - 168.75, truncated to 791.
        p.setMargins(0, (int) ((screenHeight/2) - (25 * screenRate * 2)), 0, 0);
        p.gravity = Gravity.CENTER;
        viewProgressBar.setLayoutParams(p);
        linearLayout.addView(viewProgressBar);
    }



    private void connect() {

        CmdProductData cmd = new CmdProductData();
        cmd.setParam(contentsInfo.productId);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                // On error the chain stops here, and layout() draws the screen with
                // isConnectionFailed set.
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdProductData error");
                    isConnectionFailed = true;
                    layout();
                    return;
                }
                LogUtil.d("Kise_StoreDetail", "connect data:" + obj.toString());
                try {
                    JSONArray data = ((JSONArray) obj).getJSONArray(0);
                    tempProductItemData = null;
                    tempProductItemData = data;
                    int size = data.length();

                    Map<Integer, String> tempBgPreviewUrl = new HashMap<Integer, String>();


                    LogUtil.d("Kise_StoreDetail", "カテゴリー" + contentsInfo.categoryId + "  size " + size);
                    // Rows are parsed only while both image lists are empty, so a repeated
                    // response does not add duplicate entries.
                    if ( (contentsInfo.wallpapersImage.size() == 0) && (contentsInfo.iconsImage.size() == 0) ) {

                        ArrayList<String> urls_720 = new ArrayList<String>();
                        ArrayList<String> urls_1440 = new ArrayList<String>();

                        for (int i = 0; i < size; i++) {
                            // Category 1 filenames are grouped by resolution_id 4 and 8. Other
                            // resolutions are not kept in wallpaperUrls.
                            if (data.getJSONObject(i).getInt("category_id") == 1) {
                                int resId = data.getJSONObject(i).getInt("resolution_id");
                                LogUtil.d("Kise_StoreDetail", "resId : " + data.getJSONObject(i).getInt("resolution_id") + "\nfilename : " + data.getJSONObject(i).getString("filename"));
                                if(resId == 4) {
                                    urls_720.add(data.getJSONObject(i).getString("filename"));
                                }else if(resId == 8) {
                                    urls_1440.add(data.getJSONObject(i).getString("filename"));
                                }
                            }

                            // Only wallpapers matching the user's resolutionId are shown. Icons
                            // keep both the filename and the whole row.
                            if( data.getJSONObject(i).getInt("category_id") == 1 && data.getJSONObject(i).getInt("resolution_id") == UserData.getInstance().resolutionId) {
                                contentsInfo.wallpapersImage.add(data.getJSONObject(i).getString("filename"));
                            }else if (data.getJSONObject(i).getInt("category_id") == 2) {
                                contentsInfo.iconsImage.add(data.getJSONObject(i).getString("filename"));
                                contentsInfo.iconsData.add(data.getJSONObject(i));
                            }else if (data.getJSONObject(i).getInt("category_id") == 3) {
                                String key = data.getJSONObject(i).getString("filename");
                                if(key.contains("stop_")) {
                                    String temp = key.replace(".png", "").replace(".jpg", "");
                                    if (key.substring(temp.length() - 2, temp.length()).equals("01")) {
                                        // Two characters before the trailing "_01" are read as the
                                        // sort key, e.g. "bg_stop_03_01.png" gives stem
                                        // "bg_stop_03_01" and key 3. They must be digits. Indices
                                        // from the stem are valid on key because only the trailing
                                        // extension was removed.
                                        int keyInt = Integer.valueOf((temp.substring(temp.length() - 5, temp.length() - 3)));
                                        LogUtil.d("Kise_StoreDetail", "ストアに表示するのアニメーションアイコン追加 key : " + keyInt + "  url = " + key);
                                        tempBgPreviewUrl.put(keyInt, key);
                                    }
                                }
                                // Collected previews are appended once, while the final row is
                                // handled, so that row must itself be category 3. Keys are read
                                // from 1 to n, so they are expected to run without gaps from 1.
                                if (i == size - 1) {
                                    int iconsTempSize = tempBgPreviewUrl.size();
                                    for (int k = 1; k < iconsTempSize+1 ; k++) {
                                        contentsInfo.iconsImage.add(tempBgPreviewUrl.get(k));
                                    }
                                }
                            }
                        }

                        // A resolution key is added only when at least one filename was found for
                        // it.
                        if(urls_720.size() > 0) contentsInfo.wallpaperUrls.put(4 , urls_720);
                        if(urls_1440.size() > 0) contentsInfo.wallpaperUrls.put(8 , urls_1440);
                    }


                    if (contentsInfo.categoryId == 4) {
                        setMusicPlayerSampleAnimationUrls(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A successful response clears an earlier failure flag. A JSONException still
                // continues the chain.
                if (isConnectionFailed != false) {
                    isConnectionFailed = false;
                }

                checkPurchase();
            }
        });
    }


    /**
     * 購入確認
     */
    private void checkPurchase() {
        CmdPurchaseList cmd = new CmdPurchaseList();
        cmd.setProductId(contentsInfo.productId);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdPurchaseList error");
                    isConnectionFailed = true;
                    layout();
                    return;
                }
                LogUtil.d("Kise_StoreDetail", "data:" + obj.toString());
                try {
                    // Any non-empty first inner array counts as purchased. On JSONException the
                    // earlier isPurchased value is kept.
                    if (((JSONArray) obj).getJSONArray(0) != null && ((JSONArray) obj).getJSONArray(0).length() != 0) {
                        isPurchased = true;
                        LogUtil.d("Kise_StoreDetail", "購入済み");
                    } else {
                        isPurchased = false;
                        LogUtil.d("Kise_StoreDetail", "未購入");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.d("Kise_StoreDetail", "購入確認時");
                }

                if (isConnectionFailed != false) {
                    isConnectionFailed = false;
                }

                checkIconPurchase();

            }
        });
    }

    /**
     * アイコンの購入確認
     */
    private void checkIconPurchase() {
        CmdPurchaseList cmd = new CmdPurchaseList();
        // This uses the iconProductId known before conectionIconsData overwrites it from the
        // response.
        cmd.setProductId(contentsInfo.iconProductId);
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdPurchaseList error");
                    isConnectionFailed = true;
                    layout();
                    return;
                }
                LogUtil.d("Kise_StoreDetail", "data:" + obj.toString());
                try {
                    if (((JSONArray) obj).getJSONArray(0) != null  && ((JSONArray) obj).getJSONArray(0).length() != 0) {
                        isIconPurchased = true;
                        LogUtil.d("Kise_StoreDetail", "アイコン購入済み");
                    } else {
                        isIconPurchased = false;
                        LogUtil.d("Kise_StoreDetail", "アイコン未購入");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.d("Kise_StoreDetail", "購入確認時");
                }
                if (isConnectionFailed != false) {
                    isConnectionFailed = false;
                }

                connectionRecommendData();
            }
        });
    }

    /**
     * おすすめ一覧の取得
     */
    private void connectionRecommendData() {
        CmdRecommendList cmd = new CmdRecommendList();
        int size = 5;
        int page = 1;
        cmd.setParam(page, size);
        cmd.setStatus(UserData.getInstance().isMember ? 1 : 0); // 会員ステータスを渡す。 1:会員, 0:非会員


        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                // Unlike the earlier steps, an error here does not stop the chain.
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdRecommendList error");
                } else {
                    LogUtil.d("Kise_StoreDetail", "data:" + obj.toString());

                    try {
                        // The loop expects exactly size entries. With fewer, getJSONObject throws
                        // and the entries added so far are kept. get(i) also assumes the recommend
                        // lists started empty.
                        for (int i = 0; i < size; i++) {
                            contentsInfo.recommendDate.add(((JSONArray) obj).getJSONArray(0).getJSONObject(i));
                            contentsInfo.recommendProductId.add(((JSONObject) contentsInfo.recommendDate.get(i)).getString("product_id"));
                            String recommendUrl = ((JSONObject) contentsInfo.recommendDate.get(i)).getString(KJUtility.getPreviewImageKey(4));
                            contentsInfo.recommendImage.add((String) contentsInfo.recommendProductId.get(i) + "/" + recommendUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isConnectionFailed != false) {
                        isConnectionFailed = false;
                    }
                }
                // The next step runs whether or not this request failed.
                conectionIconsData();
            }
        });
    }


    /**
     * アイコンのデータ取得
     */
    private void conectionIconsData() {
        CmdSetList cmd = new CmdSetList();
        cmd.setParam(contentsInfo.iconProductId);
        LogUtil.d("Kise_StoreDetail", "ピッタリ");
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object obj, boolean is_error) {
                if (is_error == true) {
                    LogUtil.d("Kise_StoreDetail", "CmdSetList error");
                } else {
                    LogUtil.d("Kise_StoreDetail", "data:" + obj.toString());
                    // Only the first object of the first inner array is used.
                    if (((JSONArray) obj).length() > 0) {
                        try {
                            iconData = ((JSONArray) obj).getJSONArray(0).getJSONObject(0);
                            if (iconData != null) {
                                contentsInfo.iconImage = iconData.getString("preview_image_1");
                                contentsInfo.iconName = iconData.getString("name");
                                // iconProductId is replaced by the value from the response.
                                // iconUrl is built from it, e.g. "123" and "a.png" give
                                // "123/a.png".
                                contentsInfo.iconProductId = iconData.getString("product_id");
                                LogUtil.d("Kise_StoreDetail", contentsInfo.iconImage + contentsInfo.iconName);
                                contentsInfo.iconUrl = contentsInfo.iconProductId + "/" + contentsInfo.iconImage;
                                contentsInfo.iconPrice = iconData.getString("price");
                                // salesformat falls back to 0 when absent. The other fields throw
                                // and leave later fields unset.
                                contentsInfo.iconSalesFormat = iconData.optInt("salesformat", 0);
                                // isIconFree is only ever set to true here and never reset.
                                if (iconData.getInt("charged") == 0) {
                                    isIconFree = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The chain continues even when the icon set request failed.
                connectionMypageData();
            }
        });
    }
}
