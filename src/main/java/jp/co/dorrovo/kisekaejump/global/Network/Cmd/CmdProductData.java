/*
 * Request command whose query holds only the product_id passed to setParam.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

public class CmdProductData extends CmdBase
{
	public CmdProductData()
	{
	}

	public void setParam(String productId)
	{
		paramList.put("product_id", productId);
	}
}
