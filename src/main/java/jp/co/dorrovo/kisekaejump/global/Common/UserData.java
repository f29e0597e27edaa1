/*
 * Holds one shared set of app-wide user and master data: a device UUID, a push token, the push
 * setting, membership state, screen size, and four JSON masters (works, resolution, scheme, set
 * category) cached in files through FileLoader. initialize must run first: it detects first boot
 * by the missing UUID, loads the saved masters, and resets the stored date of any master that
 * failed to load. checkUpdate then compares each master's stored date with the server's and, when
 * the server is newer, an update method fetches it through NetworkManager, checks a length-based
 * checksum, writes it to a file and saves the date map. Scheme data is also indexed into
 * packageData and appLaunchData, and work data starts stamp image downloads.
 */
package jp.co.dorrovo.kisekaejump.global.Common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdProductImg;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Master.CmdResolutionMaster;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Master.CmdSchemeMaster;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Master.CmdSetCategoryMaster;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Master.CmdWorkMaster;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Menu.CmdMenuNew;
import jp.co.dorrovo.kisekaejump.global.Network.DownloadResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.Notification.MyFirebaseInstanceIdService;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

    /**
     * Private so that getInstance is the only place an instance is created.
     */
    private UserData() {}

    /**
     * Creates the instance on the first call and returns that same object on every later call; all
     * state below lives on this one object.
     */
    public static UserData getInstance() {
        if(instance == null){
            instance = new UserData();
        }
        return instance;
    }

    /**
     * Returns true only when no saved UUID was found, meaning this is the first boot on this
     * install. The appContext stored here is later used by initTouchDate and setMonthlyCourseFlag,
     * so it must run before either.
     */
    public boolean initialize(Context appContext){
        boolean firstBoot = false;
        // Clears the in-flight menu flag so that loadMenuNewUpdate is not blocked by a request
        // from before this call.
        updateMenu = false;
        this.appContext = appContext;

        // Starts with an empty map, so getPackageData returns an empty map rather than null until
        // scheme data is applied.
        packageData = new SparseArray<>();

        // The presence of a saved UUID is what marks a later boot; on first boot this load returns
        // null.
        uuid = (String) FileLoader.getInstance().load("uuid");

        // Stays as the placeholder until the asynchronous token callback below succeeds, so
        // readers may see it before the real token arrives.
        deviceToken = "no_token";
        MyFirebaseInstanceIdService.getToken(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // A failed task leaves deviceToken as the placeholder; nothing retries here.
                if(!task.isSuccessful()){
                    return;
                }
                if (task.getResult() != null) {
                        deviceToken = task.getResult().getToken();
                }
                LogUtil.d(TAG, "Initialize() MyFirebaseInstanceIdService.getToken():" + deviceToken);
            }
        });

        //uuid無かったら、初回起動
        if(uuid == null){
            // First boot: no masters are loaded from files, so worksData, schemeData and
            // setlistCategory stay null until checkUpdate fetches them.
            LogUtil.d(TAG, "initialize 初回起動");
            //起動時のプッシュ設定をtrueに
            isPushEnable = true;
            setIsPushEnable(true);
            //マスタ最終更新日
            masterUpdate = new HashMap<>();
            // The epoch is earlier than any parsed server date, so checkUpdate will start a fetch
            // for all four masters on first run.
            masterUpdate.put("m_work", new Date(0L));
            masterUpdate.put("m_item_resolution", new Date(0L));
            masterUpdate.put("m_scheme_update", new Date(0L));
            masterUpdate.put("m_set_category", new Date(0L));
            FileLoader.getInstance().save(masterUpdate, "MasterUpdate");

            // The UUID is saved only after the date map, and its presence makes every later
            // initialize take the else branch.
            uuid = UUID.randomUUID().toString();
            LogUtil.d(TAG, "UUID:" + uuid);
            FileLoader.getInstance().save(uuid, "uuid");
            firstBoot = true;
        }else{
            LogUtil.d(TAG, "initialize 起動2回目以降");

            LogUtil.d(TAG, "UUID:" + uuid);
            //起動時のプッシュ設定をfileから読み込み
            loadPushEnable();

            //マスタ最終更新日
            masterUpdate = (HashMap<String, Date>) FileLoader.getInstance().load("MasterUpdate");
            // With no saved map, checkUpdate returns early for any key not put back below, so only
            // the masters reset here are fetched.
            if(masterUpdate == null){
                masterUpdate = new HashMap<>();
            }

            //マスタデータ読み込み
            String str = (String) FileLoader.getInstance().load("WorksMaster");
            // A missing file or malformed text throws and is only logged, so worksData keeps its
            // previous value, which is null on a fresh instance.
            try {
                worksData = new JSONArray(str);
            }catch (Exception e){
                LogUtil.d(TAG, e.toString());
            }

            // Resetting the date to the epoch makes the next checkUpdate refetch this master.
            if(worksData == null) {
                LogUtil.d(TAG, "作品マスタが読み込めなかったので再取得");
                masterUpdate.put("m_work", new Date(0L));
            }else{
                // Works data is usable, so stamp images that are not yet on disk are downloaded
                // now.
                downloadStampImage();
            }

            str = (String) FileLoader.getInstance().load("SchemeMaster");
            try {
                schemeData = new JSONArray(str);
                // Runs only when parsing succeeded, because the exception skips it; packageData
                // and appLaunchData are then built from the saved scheme data.
                setPackageData();
            }catch (Exception e){
                LogUtil.d(TAG, e.toString());
            }

            if(schemeData == null){
                LogUtil.d(TAG, "スキームマスタが読み込めなかったので再取得");
                masterUpdate.put("m_scheme_update", new Date(0L));
            }

            str = (String) FileLoader.getInstance().load("setlistCategory");
            try{
                setlistCategory = new JSONArray(str);
            }catch (Exception e){
                LogUtil.d(TAG,"initialize " + e.toString());
            }

            if(setlistCategory == null){
                LogUtil.d(TAG,"セットリストマスタが読み込めなかったので再取得");
                masterUpdate.put("m_set_category",new Date(0L));
            }

            // checkUpdate ignores keys missing from the map, so this makes sure the set-category
            // master can still be fetched when the saved map lacks its key.
            if(!masterUpdate.containsKey("m_set_category")){
                masterUpdate.put("m_set_category",new Date(0L));
            }

            // 月額会員情報をロード
            SharedPreferences prefs = this.appContext
                    .getSharedPreferences("DataSave",
                            Context.MODE_PRIVATE);
            // Membership is read from the SharedPreferences copy that setMonthlyCourseFlag writes,
            // not from its file copy. It defaults to false when absent.
            isMember = prefs.getBoolean("monthlyCourse",false);
            LogUtil.d(TAG, "月額会員:" + isMember);

        }

        // Emptied on each initialize; connectMenuNewUpdate fills it later, keyed by the names in
        // keyArray.
        menuNewUpdate = new HashMap<>();
        keyArray = new String[] {
                "menuUpdateNews", "menuUpdateStamp", "menuUpdateHistory",
                "menuUpdateSearch", "menuUpdateMypage", "menuUpdateCourse",
                "menuUpdateMusicPlayer",
                "menuUpdateLogin", "menuUpdatePush", "menuUpdateHelp",
                "menuUpdateContact", "menuUpdateIntroduce",
                "menuUpdateAppInfo", "menuUpdateCopyRight",
                "menuUpdateTerms", "menuUpdatePrivacy", "menuUpdateSpecific"
        };
        // Each entry is the API key for the keyArray entry at the same index; for example index 4,
        // "16", fills menuUpdateMypage.
        keyOrder = new String[] {
                // news, stamp, history, search, mypage, course, musicPlayer
                "1", "2", "3", "4", "16", "17", "19",
                // login, push, help, contact, introduce, appInfo, copyRight, terms, privacy, specific
                "5", "6", "8", "9", "10", "11", "12", "13", "14", "15"
        };

        // The first-boot flag is returned only after the menu key arrays are set, so callers can
        // use loadMenuNewUpdate right away.
        return firstBoot;
    }


    /**
     * Stores the screen size in portrait order and loads the resolution master. Update callbacks
     * call it again with the stored size to reload that master.
     */
    public void setScreen(int w, int h){
        width = w;
        height = h;

        // Swaps landscape sizes so that width is the shorter side; for example 1920x1080 becomes
        // width 1080, height 1920.
        if(w > h){
            width = h;
            height = w;
        }

        // TODO: 暫定的に解像度IDは4固定
        resolutionId = 4;
        // Cleared first so that a load or parse failure leaves null, which selects the built-in
        // table below.
        resolutionData = null;
        String str = (String) FileLoader.getInstance().load("ResolutionMaster");
        try{
            resolutionData = new JSONArray(str);
        }catch (Exception e){
            LogUtil.d(TAG, "setScreen " + e.toString());
        }

        // Without a saved master, a fixed seven-entry table of id, width and height is built, so
        // resolutionData is non-null after this method.
        if(resolutionData == null){
            try{
                resolutionData = new JSONArray();
                int[] ids = new int[] {1, 2, 3, 4, 5, 6, 7};
                int[] ws = new int[] 	{640,640,750,1080,768,1536,2048  };
                int[] hs = new int[] 	{960,1136,1334,1920,1024,2048,2732};

                for(int i = 0;i < ids.length;i++){
                    JSONObject obj = new JSONObject();
                    obj.put("resolution_id", ids[i]);
                    obj.put("width", ws[i]);
                    obj.put("height", hs[i]);
                    resolutionData.put(obj);
                }
            }catch (Exception e){
                LogUtil.d(TAG, "setScreen " + e.toString());
            }
        }
    }

    /**
     * Height over width of the stored screen; with 1080x1920 this gives about 1.778. setScreen
     * must have run, or both values are zero.
     */
    public float getAspectRationHeight(){
        return (float)height / (float)width;
    }

    /**
     * The id is used only as a range check against the table length; the lookup always uses entry
     * 4. With the built-in table, any id from 1 to 7 gives 1920/1080, about 1.778. resolutionData
     * must already be set by setScreen.
     */
    public float getAspectRatioHeightWithResolutionId(int id){
        if(id > 0 && id <= resolutionData.length()){
            for(int i = 0;i < resolutionData.length();i++){
                JSONObject obj = resolutionData.optJSONObject(i);
                if(obj != null){
                    // 解像度ID 4 のサイズを使用する
                    if(obj.optInt("resolution_id") == 4){
                        float w = (float)obj.optInt("width", 0);
                        float h = (float)obj.optInt("height", 0);
                        // Skips an entry whose width or height is missing or zero, which avoids a
                        // zero or infinite ratio.
                        if(w != 0.0f && h != 0.0f){
                            return h / w;
                        }
                    }
                }
            }
        }
        // Used when the id is out of range or no usable entry 4 exists: the ratio of the device's
        // own screen.
        return getAspectRationHeight();
    }

    //プッシュ設定関係
    public void setIsPushEnable(boolean flag){
        // Saved as the text "true" or "false", which loadPushEnable reads back.
        isPushEnable = flag;
        FileLoader.getInstance().save((flag ? "true" : "false"), "pushEnable");
    }

    /**
     * Only the exact text "false" turns push off; a missing file or any other text leaves it on.
     */
    public void loadPushEnable(){
        String str = (String) FileLoader.getInstance().load("pushEnable");
        if(str == null){
            isPushEnable = true;
        }else{
            if(str.equals("false")){
                isPushEnable = false;
            }else{
                isPushEnable = true;
            }
        }
    }

    /**
     * Linear scan that returns the name of the first entry whose work_id matches. It returns ""
     * when there is no works data or no match.
     */
    public String getWorkName(int workId){
        int num;
        JSONObject obj;
        if(worksData == null){
            return "";
        }
        num = worksData.length();
        for(int i = 0;i < num;i++){
            try{
                obj = worksData.getJSONObject(i);
                if(obj.getInt("work_id") == workId){
                    return obj.getString("name");
                }
            }catch (Exception e){
                // An entry missing work_id or name is logged and skipped, and the scan goes on to
                // the next entry.
                LogUtil.d(TAG, "getWorkName " + e.toString());
            }
        }
        return "";
    }

    public String getCopyright(int workId){
        int num;
        JSONObject obj;
        if(worksData == null){
            return "";
        }
        num = worksData.length();
        for(int i = 0;i < num;i++){
            try{
                obj = worksData.getJSONObject(i);
                if(obj.getInt("work_id") == workId){
                    return obj.getString("copyright");
                }
            }catch (Exception e){
                LogUtil.d(TAG, "getCopyright " + e.toString());
            }
        }
        return "";
    }

    /**
     * Starts a fetch for one master only when the server date in date is later than the stored
     * date for key. checkSum is passed through for the update method to verify.
     */
    public void checkUpdate(String date, String key, int checkSum){
        // Returns early for keys absent from the map, which includes any key outside the four
        // masters.
        if(masterUpdate.get(key) == null){
            return;
        }

        // The server date must match this pattern and is read in the device's default time zone; a
        // parse failure is logged and ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        Date serverDate = null;
        try{
            serverDate = format.parse(date);
        }catch (Exception e){
            LogUtil.d(TAG, "checkUpdate " + e.toString());
        }
        if(serverDate == null){
            return;
        }

        // Strictly before, so an equal date does nothing; for example, a key still at the epoch is
        // updated by any later server date.
        if(masterUpdate.get(key).before(serverDate)){
            if(key.equals("m_work")){
                updateWorkMaster(serverDate, checkSum);
            }else if(key.equals("m_item_resolution")){
                updateResolutionMaster(serverDate, checkSum);
            }else if(key.equals("m_scheme_update")){
                updateSchemeMaster(serverDate, checkSum);
            }else if(key.equals("m_set_category")){
                updateSetCategoryMaster(serverDate,checkSum);
            }
        }
    }

    /**
     * Fetches the works master. Every failure path puts the old date back so a later checkUpdate
     * retries, and the date map is saved to file only on full success.
     */
    private void updateWorkMaster(final Date date, final int checkSum){
        LogUtil.d(TAG, "updateWorkMaster checkSum:" + checkSum);
        final Date old = masterUpdate.get("m_work");
        // The new date is set before the request is sent, and old is kept so that each failure
        // path can undo it.
        masterUpdate.put("m_work", date);

        CmdWorkMaster cmn = new CmdWorkMaster();
        NetworkManager.getInstance().connect(cmn, new ResponseCallback() {

            @Override
            public void response(Object result, boolean error) {
                // Network failure: restores the date and keeps the current works data unchanged.
                if(error){
                    masterUpdate.put("m_work", old);
                    return;
                }

                LogUtil.d(TAG, "updateWorkMaster " + result.toString());
                try{
                    // The response is expected to be an array whose first element is the master; a
                    // different shape throws and is handled by the catch below.
                    JSONArray arr = (JSONArray) result;
                    JSONArray work =  arr.getJSONArray(0);

                    // チェックサムの検証
                    int appSideCheckSum = CalculateMasterDataCheckSum(work);
                    LogUtil.d(TAG, "updateWorkMaster checkSum:" + checkSum + " appSideCheckSum:" + appSideCheckSum + "チェックサム照合結果:" +String.valueOf(appSideCheckSum == checkSum));
                    // A server checksum of -999 skips verification; otherwise the sums must be
                    // equal.
                    if (checkSum != -999 && appSideCheckSum != checkSum) {
                        // チェックサムが失敗したから
                        LogUtil.d(TAG, "チェックサム値が一致してないので失敗として扱う");

                        masterUpdate.put("m_work", old);
                        // 失敗していてもWorkデータがない場合は、1回目だけ受け取ったものを無理にでも入れるようにする
                        LogUtil.d(TAG, "チェックサム確認が失敗 worksData:" + String.valueOf(worksData));
                        // Unverified data is kept in memory only when there is no works data at
                        // all, and it is not written to file. The old date is already restored, so
                        // it is refetched later.
                        if (worksData == null){
                            LogUtil.d(TAG, "チェックサム確認が失敗の時点でも作品マスタデータが無ければ一旦データを保持しておく");
                            worksData = work;
                            downloadStampImage();
                        }
                        return;
                    }

                    // The file is written first; the date map is saved only if that write
                    // succeeds.
                    boolean sc = FileLoader.getInstance().save(work.toString(), "WorksMaster");
                    if(!sc){
                        // 失敗
                        LogUtil.d(TAG, "作品マスタの書き込み失敗");
                        masterUpdate.put("m_work", old);
                        // 失敗していてもWorkデータがない場合は、1回目だけ受け取ったものを無理にでも入れるようにする
                        if (worksData == null){
                            LogUtil.d(TAG, "作品マスタの書き込み失敗でも作品マスタデータが無ければ一旦データを保持しておく");
                            worksData = work;
                            downloadStampImage();
                        }
                        return;
                    }else{
                        // 正常
                        FileLoader.getInstance().save(masterUpdate, "MasterUpdate");
                        // Reached only after both the file write and the date map save, so the new
                        // data and its date stay in step.
                        worksData = work;
                        downloadStampImage();
                    }
                }catch (Exception e){
                    LogUtil.d(TAG, "updateWorkMaster " + e.toString());
                    // A malformed response restores the date, and no data is changed.
                    masterUpdate.put("m_work", old);
                }
                LogUtil.d(TAG, "updateWorkMaster");
            }
        });
    }

    /**
     * Same flow as updateWorkMaster for the resolution master. Here the data is only written to
     * file; setScreen reads it back from there.
     */
    private void updateResolutionMaster(final Date date, final int checkSum){
        LogUtil.d(TAG, "updateResolutionMaster checkSum:" + checkSum);
        final Date old = masterUpdate.get("m_item_resolution");
        masterUpdate.put("m_item_resolution", date);

        CmdResolutionMaster cmn = new CmdResolutionMaster();
        NetworkManager.getInstance().connect(cmn, new ResponseCallback() {

            @Override
            public void response(Object result, boolean error) {
                if(error){
                    masterUpdate.put("m_item_resolution", old);
                    return;
                }
                try{
                    JSONArray arr = (JSONArray) result;
                    JSONArray resolution =  arr.getJSONArray(0);

                    // チェックサムの検証
                    int appSideCheckSum = CalculateMasterDataCheckSum(resolution);
                    LogUtil.d(TAG, "updateResolutionMaster checkSum:" + checkSum + " appSideCheckSum:" + appSideCheckSum + "チェックサム照合結果:" +String.valueOf(appSideCheckSum == checkSum));
                    if (checkSum != -999 && appSideCheckSum != checkSum) {
                        // チェックサムが失敗したから
                        LogUtil.d(TAG, "チェックサム値が一致してないので失敗として扱う");

                        masterUpdate.put("m_item_resolution", old);
                        // 解像度データがない場合は、保存済みデータか既定値で作り直す
                        if (resolutionData == null){
                            LogUtil.d(TAG, "チェックサム確認が失敗の時点でも解像度(起動アプリ)マスタデータが無ければ一旦データを保持しておく");
                            // The received data is not kept here; setScreen rebuilds
                            // resolutionData from the saved file or from the built-in table.
                            setScreen(width,height);
                        }
                        return;
                    }

                    boolean sc = FileLoader.getInstance().save(resolution.toString(), "ResolutionMaster");
                    if(!sc){
                        LogUtil.d(TAG, "解像度マスタの書き込み失敗");
                        masterUpdate.put("m_item_resolution", old);
                        // 解像度データがない場合は、保存済みデータか既定値で作り直す
                        if (resolutionData == null){
                            LogUtil.d(TAG, "解像度マスタの書き込み失敗でも解像度(起動アプリ)マスタデータが無ければ一旦データを保持しておく");
                            setScreen(width, height);
                        }
                        return;
                    }else{
                        FileLoader.getInstance().save(masterUpdate, "MasterUpdate");
                        // Reloads resolutionData from the file just written; this also sets
                        // resolutionId back to 4.
                        setScreen(width, height);
                    }
                }catch (Exception e){
                    LogUtil.d(TAG, "updateResolutionMaster " + e.toString());
                    masterUpdate.put("m_item_resolution", old);
                }
                LogUtil.d(TAG, "updateResolutionMaster");
            }
        });
    }

    /**
     * Same flow as updateWorkMaster for the scheme master. Any scheme data it adopts is reindexed
     * through setPackageData.
     */
    private void updateSchemeMaster(final Date date, final int checkSum){
        LogUtil.d(TAG, "updateSchemeMaster checkSum:" + checkSum);
        final Date old = masterUpdate.get("m_scheme_update");
        masterUpdate.put("m_scheme_update", date);
        CmdSchemeMaster cmn = new CmdSchemeMaster();
        NetworkManager.getInstance().connect(cmn, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if(error){
                    masterUpdate.put("m_scheme_update", old);
                    return;
                }
                try{
                    JSONArray arr = (JSONArray) result;
                    JSONArray scheme =  arr.getJSONArray(0);

                    // チェックサムの検証
                    int appSideCheckSum = CalculateMasterDataCheckSum(scheme);
                    LogUtil.d(TAG, "updateSchemeMaster checkSum:" + checkSum + " appSideCheckSum:" + appSideCheckSum + "チェックサム照合結果:" +String.valueOf(appSideCheckSum == checkSum));
                    if (checkSum != -999 && appSideCheckSum != checkSum) {
                        // チェックサムが失敗したから
                        LogUtil.d(TAG, "チェックサム値が一致してないので失敗として扱う");

                        masterUpdate.put("m_scheme_update", old);
                        // 失敗していてもスキームデータがない場合は、1回目だけ受け取ったものを無理にでも入れるようにする
                        if (schemeData == null){
                            LogUtil.d(TAG, "チェックサム確認が失敗の時点でもスキームマスタデータが無ければ一旦データを保持しておく");
                            // Adopts unverified scheme data only when none exists, then rebuilds
                            // the lookup maps from it.
                            schemeData = scheme;
                            setPackageData();
                        }
                        return;
                    }

                    boolean sc = FileLoader.getInstance().save(scheme.toString(), "SchemeMaster");
                    if(!sc){
                        LogUtil.d(TAG, "スキームマスタの書き込み失敗");
                        masterUpdate.put("m_scheme_update", old);
                        // 失敗していてもスキームデータがない場合は、1回目だけ受け取ったものを無理にでも入れるようにする
                        if (schemeData == null){
                            LogUtil.d(TAG, "スキームマスタの書き込み失敗でもスキームマスタデータが無ければ一旦データを保持しておく");
                            schemeData = scheme;
                            setPackageData();
                        }
                        return;
                    }else{
                        FileLoader.getInstance().save(masterUpdate, "MasterUpdate");
                        schemeData = scheme;
                        // The lookup maps are rebuilt from the new scheme data after it is saved.
                        setPackageData();
                    }
                }catch (Exception e){
                    LogUtil.d(TAG, "updateSchemeMaster " + e.toString());
                    masterUpdate.put("m_scheme_update", old);
                }
                LogUtil.d(TAG, "updateSchemeMaster");
            }
        });
    }

    /**
     * Same flow as updateWorkMaster for the set-category master; nothing is derived from it here.
     */
    private void updateSetCategoryMaster(final Date date, final int checkSum){
        LogUtil.d(TAG, "updateSetCategoryMaster checkSum:" + checkSum);
        final Date old = masterUpdate.get("m_set_category");
        masterUpdate.put("m_set_category",date);

        CmdSetCategoryMaster cmn = new CmdSetCategoryMaster();
        NetworkManager.getInstance().connect(cmn, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if(error){
                    masterUpdate.put("m_set_category",old);
                    return;
                }
                try{
                    JSONArray arr = (JSONArray) result;
                    JSONArray setCategory = arr.getJSONArray(0);

                    // チェックサムの検証
                    int appSideCheckSum = CalculateMasterDataCheckSum(setCategory);
                    LogUtil.d(TAG, "updateSetCategoryMaster checkSum:" + checkSum + " appSideCheckSum:" + appSideCheckSum + "チェックサム照合結果:" +String.valueOf(appSideCheckSum == checkSum));
                    if (checkSum != -999 && appSideCheckSum != checkSum) {
                        // チェックサムが失敗したから
                        LogUtil.d(TAG, "チェックサム値が一致してないので失敗として扱う");

                        masterUpdate.put("m_set_category", old);
                        // 失敗していてもセットカテゴリデータがない場合は、1回目だけ受け取ったものを無理にでも入れるようにする
                        if (setlistCategory == null){
                            LogUtil.d(TAG, "チェックサム確認が失敗の時点でもセットカテゴリマスタデータが無ければ一旦データを保持しておく");
                            // Kept in memory only, and only when no set-category data exists yet.
                            setlistCategory = setCategory;
                        }
                        return;
                    }

                    boolean sc = FileLoader.getInstance().save(setCategory.toString(),"setlistCategory");
                    if(!sc){
                        LogUtil.d(TAG, "セットリストマスタの書き込み失敗");
                        masterUpdate.put("m_set_category",old);
                        // 失敗していてもセットカテゴリデータがない場合は、1回目だけ受け取ったものを無理にでも入れるようにする
                        if (setlistCategory == null){
                            LogUtil.d(TAG, "セットリストマスタの書き込み失敗でもセットカテゴリマスタデータが無ければ一旦データを保持しておく");
                            setlistCategory = setCategory;
                        }
                        return;
                    }else{
                        FileLoader.getInstance().save(masterUpdate, "MasterUpdate");
                        // The in-memory list is replaced only after the file and the date map are
                        // saved.
                        setlistCategory = setCategory;
                    }
                }catch (Exception e){
                    LogUtil.d(TAG, "updateSetCategoryMaster " + e.toString());
                    masterUpdate.put("m_set_category",old);
                }
                LogUtil.d(TAG,"updateSetCategoryMaster");
            }
        });
    }

    /**
     * Rebuilds packageData, keyed by scheme_id, and appLaunchData, which maps scheme text to
     * package name, from schemeData. Synchronized so that rebuilds started from initialize and
     * from update callbacks do not interleave.
     */
    synchronized private void setPackageData(){
        if(schemeData == null){
            LogUtil.d(TAG, "schemeDataがnull");
            return;
        }

        // New objects replace the old maps, so a reference taken earlier from getPackageData keeps
        // the old contents.
        packageData = new SparseArray<>();
        int scheme_id;
        final int num = schemeData.length();
        // Sized from the entry count so that, at the default load factor, it need not grow while
        // filling.
        appLaunchData = new HashMap<>(num * 4 / 3);
        
        for(int i = 0;i < num;i++){

            try{
                JSONObject schemeObject = schemeData.getJSONObject(i);
                String packageName = schemeObject.getString("package");
                // getString turns a JSON null into the text "null", so that text counts as no
                // package here.
                if(packageName == null || packageName.equals("") || packageName.equals("null")){

                    String act = schemeObject.getString("activity");
                    if(act == null || act.equals("") || act.equals("null")){
                        continue;
                    }

                    // Entries without a package are kept only if they name an activity; these go
                    // into packageData but not into appLaunchData.
                    scheme_id = schemeObject.getInt("scheme_id");
                    packageData.put(scheme_id, schemeObject);

                }else{

                    // アプリ起動が必要
                    scheme_id = schemeObject.getInt("scheme_id");
                    // Stored before the scheme field is read, so an entry with a missing scheme
                    // key stays in packageData but is left out of appLaunchData.
                    packageData.put(scheme_id, schemeObject);

                    // appLaunchDataへ接続先データ書き込み
                    if(!schemeObject.getString("scheme").equals("") && schemeObject.getString("scheme") != null){
                        // Only a non-empty scheme is mapped. A duplicate scheme keeps the package
                        // of the later entry.
                        appLaunchData.put(schemeObject.getString("scheme"), packageName);
                        LogUtil.d(TAG, "[appLaunchData key] : "+ schemeObject.getString("scheme") +"  [value] : "+ appLaunchData.get(schemeObject.getString("scheme")));
                    }
                }
            }catch (JSONException e){
                // An entry with a missing field or wrong type is skipped, and the loop goes on.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the current map, which is empty before scheme data is applied.
     */
    public SparseArray<JSONObject> getPackageData(){
        return packageData;
    }

    /**
     * Starts one asynchronous download for each work whose stamp_name file is not on disk. Each
     * file is saved under the stamp name itself.
     */
    private void downloadStampImage(){
        if(worksData == null){
            return;
        }

        final int num = worksData.length();
        for(int i = 0;i < num;i++){
            try{
                JSONObject obj = worksData.getJSONObject(i);
                final String filename = obj.getString("stamp_name");
                if(filename != null && !filename.equals("")){

                    // Files already present are skipped, so repeated calls only fetch what is
                    // still missing.
                    if(!FileLoader.getInstance().isExistFile(filename)){

                        CmdProductImg cmn = new CmdProductImg();
                        cmn.setStampParam(filename);

                        NetworkManager.getInstance().download(cmn, new DownloadResponseCallback() {
                            @Override
                            public void response(byte[] data, boolean error) {
                                // A failed or empty download saves nothing, so the file is still
                                // missing and the next call tries again.
                                if(error){
                                    return;
                                }
                                if(data != null){
                                    FileLoader.getInstance().save(data, filename);
                                    LogUtil.d(TAG, "downloadStampImage " + filename);
                                }
                            }
                        });
                    }
                }
            }catch (JSONException e){
                // A work without a stamp_name is skipped; the other works are still processed.
                e.printStackTrace();
            }
        }
    }

    /**
     * May return null before any works data has been loaded or fetched.
     */
    public JSONArray getWorkList(){
        return worksData;
    }

    public void setNowTime(String time){
        nowTime = time;
    }

    /**
     * Only one menu request runs at a time; a call made while one is in flight returns without
     * doing anything.
     */
    public void loadMenuNewUpdate(){
        if(updateMenu){
            LogUtil.d(TAG, "メニューの新着情報取得中です");
            return;
        }
        updateMenu = true;
        connectMenuNewUpdate();
    }

    /**
     * Fetches the latest update time for each menu and stores it in menuNewUpdate under the
     * keyArray name. Each value is read from the response using the keyOrder key at the same
     * index.
     */
    private void connectMenuNewUpdate(){
        CmdMenuNew cmn = new CmdMenuNew();
        NetworkManager.getInstance().connect(cmn, new ResponseCallback() {
            @Override
            public void response(Object result, boolean error) {
                if(!error){
                    try{
                        // The loop count comes from keyArray, so keyOrder must have the same
                        // length and order.
                        int num = keyArray.length;
                        JSONArray array = (JSONArray) result;
                        JSONObject obj = array.getJSONObject(0);
                        LogUtil.d(TAG, "connectMenuNewUpdate\n" + obj);
                        
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE); 
                        
                        for(int i = 0;i < num;i++){
                        	
                        	// For example, at i = 0 the value under "1" is stored as
                        	// menuUpdateNews.
                        	String str = obj.getString(keyOrder[i]);
                        	
                        	Date date;
                        	
                        	if(str != null){
                        		// A missing key or unparsable date throws and ends the loop;
                        		// entries already written stay in the map.
                        		date = sdf.parse(str);
                        		if(date == null){
                        			date = new Date(0L);
                        		}
                        	}else{
                        		date = new Date(0L);
                        	}
                        	
                        	menuNewUpdate.put(keyArray[i], date);

                        }
                    }catch (Exception e){
                        LogUtil.d(TAG, "connectMenuNewUpdate\n" + e);
                    }
                }
                // Cleared on success, error and exception alike, so later calls to
                // loadMenuNewUpdate are not blocked.
                updateMenu = false;
            }
        });
    }

    /**
     * Seeds a fixed timestamp for each menuTouch key not yet in the DataSave preferences. The
     * local array shadows the field of the same name and lists the menus in the same order.
     */
    public void initTouchDate(){
        String[] keyArray = new String[]{
                "menuTouchNews", "menuTouchStamp", "menuTouchHistory",
                "menuTouchSearch", "menuTouchMypage", "menuTouchCourse",
                "menuTouchMusicPlayer",
                "menuTouchLogin", "menuTouchPush", "menuTouchHelp",
                "menuTouchContact", "menuTouchIntroduce",
                "menuTouchAppInfo", "menuTouchCopyRight",
                "menuTouchTerms", "menuTouchPrivacy", "menuTouchSpecific"
        };

        SharedPreferences pref = appContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        for(int i = 0;i < keyArray.length;i++){
            String str = pref.getString(keyArray[i], null);
            if(str == null){
                // Existing values are never overwritten, so calling this on every start only fills
                // in keys that are missing.
                ed.putString(keyArray[i], "2016-03-18 12:00:00");
            }
        }
        // apply writes in the background and does not report whether the write succeeded.
        ed.apply();

    }

    /**
     * Builds "examid=success" pairs joined by "&"; for example, entries (a, 1) and (b, 0) give
     * "a=1&b=0". An entry with a missing field returns "", as does empty or null examData.
     */
    public String getExamQueryString(){
        if(examData != null){
            int num = examData.length();
            if(num > 0){
                try{
                    StringBuilder sb = new StringBuilder();
                    JSONObject obj = examData.getJSONObject(0);
                    String e = obj.getString("examid");
                    String s = obj.getString("success");
                    sb.append(e);
                    sb.append("=");
                    sb.append(s);
                    // The first pair was written before the loop, so each later pair is prefixed
                    // with "&".
                    for(int i = 1;i < num;i++){
                        obj = examData.getJSONObject(i);
                        e = obj.getString("examid");
                        s = obj.getString("success");
                        sb.append("&");
                        sb.append(e);
                        sb.append("=");
                        sb.append(s);
                    }
                    return sb.toString();
                }catch (Exception e){
                    LogUtil.d(TAG, "getExamQueryString " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Sets membership in memory, in the monthlyCourse file and in the DataSave preferences.
     * initialize reads only the preferences copy.
     */
    synchronized public void setMonthlyCourseFlag(boolean b){
        isMember = b;
        String str = (b ? "true" : "false");
        FileLoader.getInstance().save(str, "monthlyCourse");
        SharedPreferences prefs = appContext.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("monthlyCourse", b);
        editor.apply();
    }

    /**
     * Returns true when oldDate is on or after a fixed cutoff timestamp. oldDate must match the
     * pattern, which is parsed in the default locale and time zone.
     */
    public Boolean checkStopBilling(String oldDate){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date oldUserDate = null;
        Date stopDate = null;
        try {
            oldUserDate = format.parse(oldDate);
            stopDate = format.parse("2021-12-22 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Not before means equal to or after, so a date exactly at the cutoff returns true.
        return !oldUserDate.before(stopDate);
    }

    /**
     * Same comparison as checkStopBilling, with a different fixed cutoff; true when oldDate is on
     * or after it.
     */
    public Boolean cheakAfterLastYear(String oldDate){
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date oldUserDate = null;
        Date stopDate = null;
        try {
            oldUserDate = f.parse(oldDate);
            stopDate = f.parse("2022-01-01 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return !oldUserDate.before(stopDate);
    }



    // マスタデータのチェックサム用計算
    private int CalculateMasterDataCheckSum(JSONArray jArray) {
        // Sums the lengths of the text form of every value in every object; for example,
        // [{"a":"xy","b":3}] gives 2 + 1 = 3. The update methods compare this with the server's
        // checksum.
        int checkSum = 0;
        int loopLength = 0;
        try {
            loopLength = jArray.length();
            for (int i = 0; i < loopLength; i++) {
                JSONObject tmpLoopObj = jArray.getJSONObject(i);
                Iterator<String> iterator = tmpLoopObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getString also returns numbers and booleans as text, so they count by their
                    // digit or letter count.
                    checkSum += tmpLoopObj.getString(key).length();
                }
            }
            LogUtil.d(TAG, "CalculateMasterDataCheckSum checkSum:" + checkSum + " loopLength:" + loopLength);
        } catch (Exception e) {
            // On an error the sum so far is returned, which can then fail to match the server's
            // value.
            e.printStackTrace();
        }

        // An empty array, or one whose values are all empty, gives -1 instead of 0.
        if (checkSum == 0) {
            checkSum = -1;
        }
        return checkSum;
    }

    /**
     * Random ID created on first boot and saved to file; its presence marks every later boot.
     */
    public String uuid;
    /**
     * Firebase token, or the placeholder until the token callback succeeds.
     */
    public String deviceToken;
    public boolean isPushEnable;

    // マスタ
    private HashMap<String, Date> masterUpdate;
    /**
     * Works master; null until it is loaded or fetched. Read by getWorkName, getCopyright and
     * downloadStampImage.
     */
    private JSONArray worksData;
    /**
     * Resolution master, set by setScreen from the file or the built-in table.
     */
    private JSONArray resolutionData;
    /**
     * Scheme master, the source for packageData and appLaunchData.
     */
    private JSONArray schemeData;
    /**
     * Set-category master; null until it is loaded or fetched.
     */
    private JSONArray setlistCategory;

    // コース問題
    public JSONArray examData;

    // 作品リストの選択場所
    public static final int SET_CATEGORY_WALL_ICON  = 0x01;
    public static final int SET_CATEGORY_WALL       = 0x02;
    public static final int SET_CATEGORY_ICON       = 0x03;
    public static final int SET_CATEGORY_MUSIC_WIDGET  = 0x04;
    public static final int SET_CATEGORY_CALENDAR   = 0x05;

    // セットフォーマット
    public static final int SALES_FORMAT_INDIVIDUAL        = 0x00;
    public static final int SALES_FORMAT_MONTHLY_ONLY      = 0x01;


    public static final int ITEM_CATEGORY_WALL    = 0x01;
    public static final int ITEM_CATEGORY_ICON    = 0x02;
    public static final int ITEM_CATEGORY_WIDGET  = 0x03;

    /**
     * Set to 4 by every setScreen call.
     */
    public int resolutionId;

    public Intent schemeIntent;
    /**
     * Monthly membership flag, loaded in initialize and changed through setMonthlyCourseFlag.
     */
    public boolean isMember;

    public String nowTime;

    /**
     * Scheme text to package name, rebuilt by setPackageData; null until scheme data is applied.
     */
    public HashMap<String, String> appLaunchData;

    /**
     * Menu key from keyArray to its last update time from the server; an entry is missing until a
     * fetch succeeds.
     */
    public HashMap<String, Date> menuNewUpdate;
    /**
     * Names used as keys in menuNewUpdate, set in initialize.
     */
    private String[] keyArray;
    private String[] keyOrder; 	// keyArrayと同じ順に並べたWebAPIのキー
    /**
     * True while a menu request is in flight; set by loadMenuNewUpdate and cleared in its
     * callback.
     */
    private boolean updateMenu;

    /**
     * Context stored by initialize and used for SharedPreferences access.
     */
    private Context appContext;
    private static UserData instance;

    /**
     * Screen size in portrait order from setScreen; it is passed back to setScreen when the
     * resolution master is updated.
     */
    private int width;
    private int height;

    /**
     * Scheme entries keyed by scheme_id, filled by setPackageData.
     */
    private SparseArray<JSONObject> packageData;

    private static final String TAG = "Kise_UserData";

}
