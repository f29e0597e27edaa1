/*
 * Request command that sends a purchase token as receipt, its signature, and an integer operation
 * code as ope; calling a setter again replaces the earlier value.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

public class CmdMonthlyVerify extends CmdBase
{
	public CmdMonthlyVerify()
	{
	}

	public void setParam(String purchaseToken, String signature)
	{
		paramList.put("receipt", purchaseToken);
		paramList.put("signature", signature);
	}

	public void setOperation(int ope)
	{
		paramList.put("ope", String.valueOf(ope));
	}
}
