/*
 * A request command with an integer "seed" and an integer "status". Each is turned into its
 * decimal string before it is stored in the inherited parameter list.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Widget;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdSoundWidgetList extends CmdBase {

    /**
     * @param seed 強制リロード
     */
    public void setParam(int seed){
        paramList.put("seed",String.valueOf(seed));
    }

    public void setStatus(int status){
        paramList.put("status",String.valueOf(status));
    }
}
