package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Master;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Parameterless request command that sets updateCheck false in its constructor.
 */
public class CmdSchemeMaster extends CmdBase
{
	public CmdSchemeMaster()
	{
		updateCheck = false;
	}
}
