/*
 * A request command whose setters each store one integer filter as a decimal string: category,
 * title, status and a month limit. A setter that is never called adds no key, and calling one
 * again overwrites its earlier value.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdNewArrivals extends CmdBase {

    /**
     * @param categoryid カテゴリーID
     */
    public void setCategory(int categoryid){
        paramList.put("categoryid",String.valueOf(categoryid));
    }

    public void setTitle(int titleid){
        paramList.put("titleid",String.valueOf(titleid));
    }

    public void setStatus(int status){
        paramList.put("status",String.valueOf(status));
    }

    /**
     * @param monthlimit 月の上限
     */
    public void setMonthlimit(int monthlimit){
        paramList.put("monthlimit",String.valueOf(monthlimit));
    }
}
