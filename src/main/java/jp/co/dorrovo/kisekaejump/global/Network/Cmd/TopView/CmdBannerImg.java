/*
 * A request command whose one parameter is a file name, stored under the "filename" key of the
 * inherited parameter list.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdBannerImg extends CmdBase {

    /**
     * @param filename ファイル名
     */
    public void setParam(String filename){
        // パラメータの設定
        paramList.put("filename",filename);
    }
}
