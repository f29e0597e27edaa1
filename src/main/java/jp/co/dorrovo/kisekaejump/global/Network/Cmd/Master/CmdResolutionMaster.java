/*
 * Request command with no parameters that turns updateCheck off, unlike the CmdBase default of
 * true.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Master;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdResolutionMaster extends CmdBase
{
	public CmdResolutionMaster()
	{
		updateCheck = false;
	}
}
