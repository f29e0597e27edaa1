package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Request command that sends a purchase token as receipt along with its signature, both set
 * together by setParam.
 */
public class CmdRestore extends CmdBase
{
	public CmdRestore()
	{
	}

	public void setParam(String purchaseToken, String signature)
	{
		paramList.put("receipt", purchaseToken);
		paramList.put("signature", signature);
	}
}
