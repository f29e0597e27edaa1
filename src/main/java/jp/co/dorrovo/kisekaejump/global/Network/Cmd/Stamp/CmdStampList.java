package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Stamp;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Request command that starts with no_up_flag=1; setUpFlag overwrites the same key with 0.
 */
public class CmdStampList extends CmdBase
{
	public CmdStampList()
	{
		paramList.put("no_up_flag", "1");
	}

	public void setUpFlag()
	{
		paramList.put("no_up_flag", "0");
	}
}
