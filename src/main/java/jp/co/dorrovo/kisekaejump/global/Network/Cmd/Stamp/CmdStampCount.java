package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Request command whose query stays empty until setNewFlag adds new_flag=1.
 */
public class CmdStampCount extends CmdBase
{
	public CmdStampCount()
	{
	}

	public void setNewFlag()
	{
		paramList.put("new_flag", "1");
	}

}
