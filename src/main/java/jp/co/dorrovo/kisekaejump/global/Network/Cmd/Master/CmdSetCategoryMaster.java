package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Master;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Request command with no parameters that turns updateCheck off, unlike the CmdBase default.
 */
public class CmdSetCategoryMaster extends CmdBase
{
	public CmdSetCategoryMaster()
	{
		updateCheck = false;
	}
}
