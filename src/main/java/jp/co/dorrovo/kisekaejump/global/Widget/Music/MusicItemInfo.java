/*
 * Plain data record for one music list row, where type marks it as a header or an item.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

public class MusicItemInfo {

    public enum Type{
        HEADER,
        ITEM,
    }

    public String id;
    public String album;
    public String title;
    public String artist;
    public String albumId;
    public Type type;
}
