/*
 * A request command whose only parameter is a product ID, stored under "productid" in the
 * parameter list inherited from CmdBase.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Store;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdGetCharge extends CmdBase {

    /**
     * @param productid 商品ID
     */
    public void setParam(String productid){

        // パラメータの設定
        paramList.put("productid",productid);
    }
}
