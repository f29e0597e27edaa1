/*
 * A request command that always sends "filename" and "urlscheme" set to "TRUE", and lets the
 * caller add either a "new" or a "bottom" flag, but never both.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdBannerList extends CmdBase {

    // コンストラクタ
    public CmdBannerList() {
        super();

        // Turns off the inherited updateCheck flag for this command.
        updateCheck = false;

        // パラメータの設定
        paramList.put("filename","TRUE");
        paramList.put("urlscheme","TRUE");
    }

    public void setNewFlag(){
        paramList.put("new","1");

        // Removing the other key keeps "new" and "bottom" mutually exclusive, so the setter called
        // last wins.
        if (paramList.containsKey("bottom")){ paramList.remove("bottom"); }
    }

    public void setBottomFlag() {
        paramList.put("bottom", "1");

        if (paramList.containsKey("new")){ paramList.remove("new"); }
    }
}
