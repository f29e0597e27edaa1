/*
 * Request command whose setList adds list=TRUE to the query; without that call the query is empty.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdExamArrivals extends CmdBase
{
	public CmdExamArrivals()
	{
	}

	public void setList()
	{
		paramList.put("list", "TRUE");
	}
}
