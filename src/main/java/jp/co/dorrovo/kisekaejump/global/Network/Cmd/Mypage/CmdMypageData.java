package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Mypage;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Request command with no parameters, relying on CmdBase for its URL and flags.
 */
public class CmdMypageData extends CmdBase
{
	public CmdMypageData()
	{
	}
}
