/*
 * Request command with no parameters; its URL and flags are the CmdBase defaults.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

public class CmdPreviewImg extends CmdBase
{
	public CmdPreviewImg()
	{
	}
}
