/*
 * Holds animation definitions for a music widget in four integer-keyed maps: play, stop, repeat
 * and shuffle, chosen by the PLAY_INFO to SHUFFLE_INFO constants. loadAnimParameters stores one
 * entry from a JSON object's "images" array and "speed". getAnimInfo reads an entry back,
 * getAllImageKeys flattens every image key, and initDatas empties the maps before a reload.
 * getInstance creates a shared instance on first call, though the public constructor still allows
 * separate ones.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Anim {

    public enum AnimChangeType{
        Default,
        LoopCount
    }

    /**
     * Set only together with animChangeType through setParameters; the defaults are 0 and Default.
     */
    private int animChangeLoopCount = 0;
    private AnimChangeType animChangeType = AnimChangeType.Default;
    /**
     * initDatas resets these two fields; no other code in this class assigns them.
     */
    public int animationsNum = 0;
    public boolean isDataLoaded;

    private static Anim instance;
    public static Anim getInstance(){
        if(instance==null) instance = new Anim();
        return instance;
    }

    private Map<Integer, WidgetAnimInfo> playAnimInfo;
    private Map<Integer, WidgetAnimInfo> stopAnimInfo;
    private Map<Integer, WidgetAnimInfo> repeatAnimInfo;
    private Map<Integer, WidgetAnimInfo> shuffleAnimInfo;

    public Anim(){
        playAnimInfo = new HashMap<>();
        stopAnimInfo = new HashMap<>();
        repeatAnimInfo = new HashMap<>();
        shuffleAnimInfo = new HashMap<>();
    }

    public AnimChangeType getAnimChangeType() {
        return animChangeType;
    }

    public int getAnimChangeLoopCount() {
        return animChangeLoopCount;
    }

    /**
     * Returns null when infoType matches none of the four constants or when the map has no entry
     * at index.
     */
    public WidgetAnimInfo getAnimInfo(int infoType, int index) {
        if(infoType==PLAY_INFO){
            if(playAnimInfo.containsKey(index)){
                return playAnimInfo.get(index);
            }
        } else if(infoType==STOP_INFO) {
            if(stopAnimInfo.containsKey(index)){
                return stopAnimInfo.get(index);
            }
        } else if(infoType==REPEAT_INFO) {

            if(repeatAnimInfo.containsKey(index)){
                return repeatAnimInfo.get(index);
            }
        } else if(infoType==SHUFFLE_INFO) {

            if(shuffleAnimInfo.containsKey(index)){
                return shuffleAnimInfo.get(index);
            }
        }
        return null;
    }

    public static final int PLAY_INFO = 0;
    public static final int STOP_INFO = 1;
    public static final int REPEAT_INFO = 2;
    public static final int SHUFFLE_INFO = 3;

    /**
     * Each map is read by index from 0 to size - 1, so its keys must be exactly 0..size-1. A gap
     * makes get return null, and reading animKeyList then throws NullPointerException. Keys are
     * gathered in play, stop, shuffle, repeat order, and duplicates are kept; play {0:[a,b]} plus
     * stop {0:[c]} yields [a,b,c].
     */
    public ArrayList<String> getAllImageKeys(){
        //総当たりで集める
        ArrayList<String> arr = new ArrayList<>();
        int size = playAnimInfo.size();
        for(int i=0;i<size;i++ ){
            WidgetAnimInfo info = playAnimInfo.get(i);
            int c = info.animKeyList.size();
            for(int j=0;j<c;j++){
                arr.add(info.animKeyList.get(j));
            }
        }

        size = stopAnimInfo.size();
        for(int i=0;i<size;i++ ){
            WidgetAnimInfo info = stopAnimInfo.get(i);
            int c = info.animKeyList.size();
            for(int j=0;j<c;j++){
                arr.add(info.animKeyList.get(j));
            }
        }

        size = shuffleAnimInfo.size();
        for(int i=0;i<size;i++ ){
            WidgetAnimInfo info = shuffleAnimInfo.get(i);
            int c = info.animKeyList.size();
            for(int j=0;j<c;j++){
                arr.add(info.animKeyList.get(j));
            }
        }

        size = repeatAnimInfo.size();
        for(int i=0;i<size;i++ ){
            WidgetAnimInfo info = repeatAnimInfo.get(i);
            int c = info.animKeyList.size();
            for(int j=0;j<c;j++){
                arr.add(info.animKeyList.get(j));
            }
        }
        LogUtil.d("Anim","getAllImageKeys() total : " + arr.size());
        return arr;
    }

    public void setParameters(AnimChangeType type, int animChangeLoopCount){
        this.animChangeType = type;
        this.animChangeLoopCount = animChangeLoopCount;
    }

    /**
     * i becomes the map key, so loading the same infoType and i again replaces the earlier entry.
     * An infoType outside the four constants parses the images but stores nothing. A missing
     * "images" array or "speed" value throws JSONException.
     */
    public void loadAnimParameters(int infoType, int i, JSONObject anim) throws JSONException {
        try {
            JSONArray jsonArray_imgs = anim.getJSONArray("images");
            int arr_size = jsonArray_imgs.length();

            ArrayList<String> arr_animKeyImage = new ArrayList<>();
            for (int i_img=0;i_img<arr_size;i_img++){
                String key_img_path = jsonArray_imgs.getString(i_img);
                // replace removes every occurrence, not only a trailing one; "walk.png" becomes
                // "walk", and "a.png.jpg" becomes "a".
                key_img_path = key_img_path.replace(".png","");//pngなら取り除き
                key_img_path = key_img_path.replace(".jpg","");//jpgなら取り除き
                arr_animKeyImage.add(key_img_path);
            }

            if(infoType==PLAY_INFO){
                playAnimInfo.put(i,new WidgetAnimInfo((float)anim.getDouble("speed"),arr_animKeyImage));
            } else if(infoType==STOP_INFO) {
                stopAnimInfo.put(i,new WidgetAnimInfo((float)anim.getDouble("speed"),arr_animKeyImage));
            } else if(infoType==REPEAT_INFO) {
                repeatAnimInfo.put(i,new WidgetAnimInfo((float)anim.getDouble("speed"),arr_animKeyImage));
            } else if(infoType==SHUFFLE_INFO) {
                shuffleAnimInfo.put(i,new WidgetAnimInfo((float)anim.getDouble("speed"),arr_animKeyImage));
            }

        } catch (JSONException  e) {
            // The exception is rethrown as a new JSONException whose message is the original's
            // toString; the original is not attached as the cause.
            throw new JSONException(e.toString());
        }
    }

    /**
     * Leaves animChangeType and animChangeLoopCount as they were; only the counters and maps are
     * reset.
     */
    public void initDatas(){
        animationsNum = 0;
        isDataLoaded = false;

        playAnimInfo.clear();
        stopAnimInfo.clear();
        repeatAnimInfo.clear();
        shuffleAnimInfo.clear();
    }

    /**
     * Non-static inner class, so each entry keeps a reference to its Anim; the key list is stored
     * as passed, not copied.
     */
    public class WidgetAnimInfo{
        public float speed;
        public ArrayList<String> animKeyList;
        public WidgetAnimInfo(float speed, ArrayList<String> animKeyList){
            this.speed = speed;
            this.animKeyList = animKeyList;
        }
    }
}
