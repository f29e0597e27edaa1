/*
 * A request command taking a maximum item count and a status, both sent as decimal strings.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdPopularList extends CmdBase {

    /**
     * @param getmax 最大取得件数
     */
    public void setParam(int getmax){
        paramList.put("getmax", String.valueOf(getmax));
        // "resolution" is added only through setParam, so a command set up with setStatus alone
        // does not send it.
        paramList.put("resolution", "4");
    }

    public void setStatus(int status){
        paramList.put("status",String.valueOf(status));
    }
}
