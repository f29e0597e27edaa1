package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Master;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Parameterless request command that sets updateCheck false in its constructor.
 */
public class CmdWorkMaster extends CmdBase
{
	public CmdWorkMaster()
	{
		updateCheck = false;
	}
}
