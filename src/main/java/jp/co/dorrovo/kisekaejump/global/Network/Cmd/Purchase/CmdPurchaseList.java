package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Request command that can filter by a numeric category_id and by a product_id; each setter is
 * optional, and keys that are never set are left out.
 */
public class CmdPurchaseList extends CmdBase
{
	public CmdPurchaseList()
	{
	}

	public void setCategory(int category)
	{
		paramList.put("category_id", String.valueOf(category));
	}

	public void setProductId(String productId)
	{
		paramList.put("product_id", productId);
	}
}
