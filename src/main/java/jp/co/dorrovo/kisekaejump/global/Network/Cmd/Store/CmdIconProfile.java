/*
 * A request command carrying a single product ID, put under "productid" in the parameter list
 * inherited from CmdBase.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdIconProfile extends CmdBase {

    /**
     * @param productid 商品ID
     */
    public void setParam(String productid){
        paramList.put("productid", productid);
    }
}
