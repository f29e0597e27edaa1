/*
 * Request command for a product image of type 3 or a stamp image of type 4; both setters write the
 * same keys, so the last call wins.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

public class CmdProductImg extends CmdBase
{
	public CmdProductImg()
	{
	}

	public void setParam(String productId, String imageName)
	{
		decode = true;
		paramList.put("product_id", productId);
		paramList.put("name", imageName);
		paramList.put("type", "3");
	}

	/**
	 * Leaves decode unchanged, which is false on a new instance.
	 */
	public void setStampParam(String stampName)
	{
		paramList.put("product_id", "stamp");
		paramList.put("name", stampName);
		paramList.put("type", "4");
	}
}
