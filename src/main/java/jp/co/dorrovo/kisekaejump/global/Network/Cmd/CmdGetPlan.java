/*
 * Request command that adds no parameters; CmdBase supplies its URL and flags.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd;

public class CmdGetPlan extends CmdBase
{
	public CmdGetPlan()
	{
	}
}
