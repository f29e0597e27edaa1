/*
 * Request command that sends a purchase token as receipt, together with the product_id and
 * signature, all set in one call.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

public class CmdSendReceipt extends CmdBase
{
	public CmdSendReceipt()
	{
	}

	public void setParam(String purchaseToken, String productId, String signature)
	{
		paramList.put("receipt", purchaseToken);
		paramList.put("product_id", productId);
		paramList.put("signature", signature);
	}
}
