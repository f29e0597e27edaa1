package jp.co.dorrovo.kisekaejump.global.Store.Detail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage.CmdMypageData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store.CmdSetList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Util.ImageUtil;
import jp.co.dorrovo.kisekaejump.global.Util.KJUtility;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store detail screen. It resolves membership first, then the content data, then whether the
 * content is published, and calls layout() once at the end of that chain.
 */
public class StoreDetailActivity extends BaseActivity {

    private PageContentsInfo contentsInfo;
    private JSONObject receiveData;
    private JSONObject iconData;
    private boolean isFree;
    private boolean isIconFree;
    private boolean isUnpublished;
    private boolean isMember;
    private boolean isSelect;
    private boolean isIconSelect;
    private int selectItemNum = 0;
    private int selectItemMax = 0;
    private ArrayList<String> selectedProductId = new ArrayList<>();
    private JSONArray tempProductItemData;
    private boolean isPurchased;
    private Map<Integer,ArrayList<String>> animIconList = new HashMap<>();

    /**
     * Every path calls connectionToContentsData(), including a network error and a JSONException,
     * so the screen still loads when the membership lookup fails. A failed lookup counts the user
     * as a non-member.
     */
    private void connectionMypageData() {
        CmdMypageData cmd = new CmdMypageData();
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object data, boolean isError) {
                int i;
                if (isError) {
                    LogUtil.d("Kise_StoreDetail", "CmdMypageData error");
                    isMember = false;
                    connectionToContentsData();
                    return;
                }
                LogUtil.d("Kise_StoreDetail", "data:" + data.toString());
                try {
                    // Membership needs both result == 0 and a non-empty product_id. Either check
                    // failing clears the monthly course flag in UserData.
                    if (((JSONArray)data).getJSONObject(0).getInt("result") == 0) {
                        if (!((JSONArray)data).getJSONObject(0).getString("product_id").equals("")) {
                            isMember = true;
                            UserData.getInstance().setMonthlyCourseFlag(isMember);
                            JSONArray contents = ((JSONArray)data).getJSONObject(0).getJSONObject("mypage").getJSONArray("contents");
                            LogUtil.d("Kise_StoreDetail", "data:" + ((JSONArray) data).getJSONObject(0).toString());
                            // selectItemMax is the number of slots, and selectItemNum counts only
                            // the non-empty ones. With ["a","","b"] they are 3 and 2.
                            selectItemMax = contents.length();
                            selectItemNum = 0;
                            for (int i2 = 0; i2 < selectItemMax; i2++) {
                                if (!contents.getString(i2).equals("")) {
                                    selectItemNum++;
                                    // This appends without clearing first, so running it again
                                    // adds the same ids a second time.
                                    selectedProductId.add(contents.getString(i2));
                                }
                            }
                            String psId = null;
                            // Data fetched by product id fills contentsInfo.productId. Otherwise
                            // the id comes from receiveData.
                            if (contentsInfo.productId == null) {
                                psId = receiveData.getString("product_id");
                            } else if (contentsInfo.productId != null) {
                                psId = contentsInfo.productId;
                            }
                            for (i = 0; i < selectItemMax; i++) {
                                LogUtil.d("Kise_StoreDetail", "productIdAry:" + contents.toString() + "id : " + psId);
                                // This is an else-if, so a slot that matches both the content id
                                // and the icon id sets only isSelect.
                                if (contents.getString(i).equals(psId)) {
                                    isSelect = true;
                                } else if (contents.getString(i).equals(contentsInfo.iconProductId)) {
                                    isIconSelect = true;
                                }
                            }
                            // Category 4 content that is not purchased is always treated as
                            // selected for members.
                            if (contentsInfo.categoryId == 4 && !isPurchased) {
                                isSelect = true;
                            }
                            LogUtil.d("Kise_StoreDetail", "isMenber:" + isMember);
                        } else {
                            isMember = false;
                            UserData.getInstance().setMonthlyCourseFlag(isMember);
                        }
                    } else {
                        isMember = false;
                        UserData.getInstance().setMonthlyCourseFlag(isMember);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                connectionToContentsData();
            }
        });
    }

    /**
     * Groups the "filename" entries by "content_id" into animIconList. The group for content_id n
     * goes under key n - 1, so content_id 1 gives key 0.
     */
    private void setMusicPlayerSampleAnimationUrls(JSONArray array) {
        try {
            int len = array.length();
            animIconList.clear();
            int index = 1;
            ArrayList<String> list = new ArrayList<>();
            Map<Integer,String> temp = new HashMap<>();
            ArrayList<String> tmpArray = new ArrayList<>();
            for(int i=0;i<len;i++){
                int notZeroStart = 0;
                int target = notZeroStart+i;
                int next = Integer.parseInt(array.getJSONObject(target).getString("content_id"));
                // Entries whose content_id is zero or negative are dropped.
                if(next<=0){
                    continue;
                }
                // A larger content_id closes the current group. An equal or smaller one joins the
                // current group. If the first positive id is above 1, an empty list is stored
                // under key 0.
                if(index<next){
                    Map<Integer,String> tempMap = new HashMap<>();
                    int listLen = list.size();
                    for(int l=0;l<listLen;l++){
                        String text = list.get(l).replace(".png","").replace(".jpg","");
                        // The frame number is the last two characters before ".png" or ".jpg". For
                        // "icon_07.png" the text is "icon_07", the substring is "07", and the key
                        // is 7. A later file with the same number replaces the earlier one.
                        int key = Integer.valueOf(list.get(l).substring(text.length()-2,text.length()));
                        tempMap.put(key,list.get(l));
                    }
                    ArrayList<String> urlList = new ArrayList<>();
                    int tempLen = tempMap.size();
                    // Frames are read back in order 1..n, where n is the number of distinct keys,
                    // so they are expected to be numbered from 01 with no gaps.
                    for(int urlCount = 1;urlCount<tempLen+1;urlCount++){
                        urlList.add(tempMap.get(urlCount));
                        LogUtil.d("Kise_StoreDetail","アニメーションポップに渡すurl群  url : "+tempMap.get(urlCount));
                    }
                    animIconList.put(index-1,urlList);
                    list = new ArrayList<String>();
                    list.add(array.getJSONObject(target).getString("filename"));
                    index = next;
                }else{
                    list.add(array.getJSONObject(target).getString("filename"));
                }
            }
            // Flushes the last group, which the loop never closes.
            Map<Integer,String> tempMap = new HashMap<>();
            int listLen = list.size();
            for(int l=0;l<listLen;l++){
                String text = list.get(l).replace(".png","").replace(".jpg","");
                int key = Integer.valueOf(list.get(l).substring(text.length()-2,text.length()));
                tempMap.put(key,list.get(l));
            }
            ArrayList<String> urlList = new ArrayList<>();
            int tempLen = tempMap.size();
            for(int urlCount = 1;urlCount<tempLen+1;urlCount++){
                urlList.add(tempMap.get(urlCount));
                LogUtil.d("Kise_StoreDetail", "(最後)アニメーションポップに渡すurl群  url : " + tempMap.get(urlCount));
            }
            animIconList.put(index-1,urlList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void connectionToContentsData() {
        // This only fetches when no data was handed in. Otherwise it goes straight to the publish
        // check.
        if (receiveData == null) {
            CmdSetList cmdSetList = new CmdSetList();
            cmdSetList.setParam(contentsInfo.productId);
            NetworkManager.getInstance().connect(cmdSetList, new ResponseCallback() {
                @Override
                public void response(Object data, boolean isError) {
                    if (isError) {
                        LogUtil.d("Kise_StoreDetail", "productIdからreceiveData取得失敗");
                        // A fetch error goes to layout() without checkPublish(), so isUnpublished
                        // keeps its earlier value.
                        layout();
                        return;
                    }
                    LogUtil.d("Kise_StoreDetail", "スキーム等からのデータ" + data.toString());
                    try {
                        LogUtil.d("Kise_StoreDetail", ((JSONArray) data).getJSONArray(0).getJSONObject(0).toString());
                        receiveData = ((JSONArray) data).getJSONArray(0).getJSONObject(0);
                        LogUtil.d("Kise_StoreDetail", "connectionToContentsData" + receiveData.toString());
                        contentsInfo.productId = receiveData.getString("product_id");
                        contentsInfo.iconProductId = receiveData.getString("icon_product_id");
                        contentsInfo.fileName = receiveData.getString(KJUtility.getPreviewImageKey(5));
                        contentsInfo.previewUrl = contentsInfo.productId + "/" + contentsInfo.fileName;
                        contentsInfo.price = receiveData.getString("price");
                        contentsInfo.publishedAt = receiveData.getString("published_at");
                        contentsInfo.finishedAt = receiveData.getString("finished_at");
                        contentsInfo.categoryId = receiveData.getInt("category_id");
                        contentsInfo.bgColor = ImageUtil.colorFromHex(receiveData.getString("bgcolor"));
                        contentsInfo.title = UserData.getInstance().getWorkName(receiveData.getInt("title_id"));
                        contentsInfo.author = UserData.getInstance().getCopyright(receiveData.getInt("title_id"));
                        contentsInfo.name = receiveData.getString("name");
                        contentsInfo.introduction = receiveData.getString("introduction");
                        contentsInfo.fontColor = ImageUtil.colorFromHex(receiveData.getString("fontcolor"));
                        contentsInfo.salesFormat = receiveData.optInt("salesformat",0);
                        if (iconData != null) {
                            contentsInfo.iconImage = iconData.getString("preview_image_1");
                            contentsInfo.iconName = iconData.getString("name");
                            // Icon data, when present, replaces the icon_product_id read from the
                            // content.
                            contentsInfo.iconProductId = iconData.getString("product_id");
                            LogUtil.d("Kise_StoreDetail", contentsInfo.iconImage + contentsInfo.iconName);
                            contentsInfo.iconUrl = contentsInfo.iconProductId + "/" + contentsInfo.iconImage;
                            contentsInfo.iconPrice = iconData.getString("price");
                            contentsInfo.iconSalesFormat = iconData.optInt("salesformat",0);
                        }
                        // charged == 0 means free. With no iconData, isFreeTmp still holds the
                        // content's value, so the icon is free exactly when the content is.
                        int isFreeTmp = receiveData.getInt("charged");
                        if(isFreeTmp == 0){
                            isFree = true;
                        }
                        if (iconData != null) {
                            isFreeTmp = iconData.getInt("charged");
                        }
                        if(isFreeTmp == 0){
                            isIconFree = true;
                        }
                        // Category 5 content is never read for "corner".
                        if(contentsInfo.categoryId != 5) {
                            contentsInfo.corner = receiveData.getInt("corner");
                        }
                        if (contentsInfo.categoryId == 4) {
                            if (isMember) {
                                if(!isPurchased) {
                                    isSelect = true;
                                }
                            }
                            switchMusicWidgetHeader();
                            // Sample animation urls are built only once, when none exist yet and
                            // item data has been stored.
                            if(animIconList.size() <= 0 && tempProductItemData != null){
                                setMusicPlayerSampleAnimationUrls(tempProductItemData);
                            }
                        }
                        String copy = receiveData.getString("copyright");
                        if(!copy.equals("")){
                            contentsInfo.author = copy;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkPublish();
                }
            });
        } else {
            checkPublish();
        }
    }

    /**
     * Marks the content unpublished if status is 0, if publishing has not started yet, or if it
     * has ended. No branch here resets isUnpublished to false. layout() is always called exactly
     * once.
     */
    private void checkPublish() {
        LogUtil.d("Kise_StoreDetail", "checkPublish()  公開チェック");
        try {
            if (receiveData != null) {
                // A status of 0 skips the date checks entirely.
                if (receiveData.getInt("status") == 0) {
                    isUnpublished = true;
                    layout();
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both times are parsed as "yyyy-MM-dd HH:mm:ss". The current time comes from the server,
        // so a wrong device clock has no effect. With no server time, neither date is checked.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        String nowTime = UserData.getInstance().nowTime;
        LogUtil.d("Kise_StoreDetail", "サーバーの現在時刻 : " + nowTime);
        if(nowTime != null) {
            if (contentsInfo.publishedAt != null) {
                LogUtil.d("Kise_StoreDetail", "サーバーの現在時刻 : " + nowTime);
                try {
                    Date nowDate = dateFormat.parse(nowTime);
                    Date publishDate = dateFormat.parse(contentsInfo.publishedAt);
                    LogUtil.d("Kise_StoreDetail", "nowDate(現在日時) : " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).format(nowDate)));
                    LogUtil.d("Kise_StoreDetail", "publishDate : " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).format(publishDate)));
                    int res = nowDate.compareTo(publishDate);
                    LogUtil.d("Kise_StoreDetail", String.valueOf(res));
                    // The content counts as published from publishedAt onward. Equal times count
                    // as published.
                    if (res >= 0) {
                        // nowDateがpublishDateよりも未来の場合と、同じ場合 res=1もしくは0
                        LogUtil.d("Kise_StoreDetail", "nowDate(現在日時)はpublishDateよりも未来の日時、または同じ日時です。");
                    } else if (res < 0) {
                        // nowDateがpublishDateよりも過去の場合 res=-1
                        LogUtil.d("Kise_StoreDetail", "nowDate(現在日時)はpublishDateよりも過去の日時です。");
                        isUnpublished = true;
                    }
                } catch (ParseException e) {
                    // A date that fails to parse leaves the flag unchanged.
                    e.printStackTrace();
                }
            }
            if (contentsInfo.finishedAt != null) {
                LogUtil.d("Kise_StoreDetail", "サーバーの現在時刻 : " + nowTime);
                // "0000-00-00 00:00:00" means there is no end date.
                if(!contentsInfo.finishedAt.equals("0000-00-00 00:00:00")) {
                    try {
                        Date nowDate = dateFormat.parse(nowTime);
                        Date finishedDate = dateFormat.parse(contentsInfo.finishedAt);
                        LogUtil.d("Kise_StoreDetail", "nowDate(現在日時) : " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).format(nowDate)));
                        LogUtil.d("Kise_StoreDetail", "finishedDate : " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE).format(finishedDate)));
                        int res = nowDate.compareTo(finishedDate);
                        LogUtil.d("Kise_StoreDetail", String.valueOf(res));
                        // The end time itself already counts as finished. For example, now
                        // 12:00:00 with finishedAt 12:00:00 is unpublished.
                        if (res >= 0) {
                            // nowDateがfinishedDateよりも未来の場合と、同じ場合 res=1もしくは0
                            LogUtil.d("Kise_StoreDetail", "nowDate(現在日時)はfinishedDateよりも未来の日時、または同じ日時です。");
                            isUnpublished = true;
                        } else if (res < 0) {
                            // nowDateがfinishedDateよりも過去の場合 res=-1
                            LogUtil.d("Kise_StoreDetail", "nowDate(現在日時)はfinishedDateよりも過去の日時です。");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        layout();
    }

}
