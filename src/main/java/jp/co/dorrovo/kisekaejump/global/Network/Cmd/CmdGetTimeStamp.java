/*
 * Request command whose query carries a product_id and a resource name, each set by its own
 * setter; a value that is never set is absent from the query.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

public class CmdGetTimeStamp extends CmdBase {

    public void setProductId(String productId) {
        paramList.put("product_id", productId);
    }

    public void setName(String resourceName) {
        paramList.put("name", resourceName);
    }

}
