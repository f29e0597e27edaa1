/*
 * Request command with no parameters of its own, using the CmdBase defaults.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Image;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdPostingImg extends CmdBase
{
	public CmdPostingImg()
	{
	}
}
