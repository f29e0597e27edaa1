/*
 * A request command that sends a category ID and an item count together, plus an optional status,
 * all as decimal strings.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdRecommendList extends CmdBase {

    /**
     * @param categoryid カテゴリーID
     * @param num 件数
     */
    public void setParam(int categoryid, int num){
        paramList.put("categoryid",String.valueOf(categoryid));
        paramList.put("num",String.valueOf(num));
    }

    public void setStatus(int status){
        paramList.put("status",String.valueOf(status));
    }
}
