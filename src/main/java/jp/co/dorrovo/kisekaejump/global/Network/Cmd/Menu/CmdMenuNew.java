package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Menu;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

/**
 * Request command with an empty query map, so getParam returns an empty string.
 */
public class CmdMenuNew extends CmdBase
{
	public CmdMenuNew()
	{
		// パラメータ無し
	}
}
