/*
 * Request command with no parameters of its own; its URL and flags come from CmdBase.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Calendar;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdGetCalendar extends CmdBase
{
	public CmdGetCalendar()
	{
	}
}
