package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Request command whose query holds only the product_id passed to setParam; a second call replaces
 * it.
 */
public class CmdFreeGet extends CmdBase
{
	public CmdFreeGet()
	{
	}

	public void setParam(String productId)
	{
		paramList.put("product_id", productId);
	}
}
