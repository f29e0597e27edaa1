/*
 * Request command carrying an examid and an answer, each set by its own setter and sent as given.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.Exam;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdExamCheck extends CmdBase
{
	public CmdExamCheck()
	{
	}

	public void setExamId(String examId)
	{
		paramList.put("examid", examId);
	}

	public void setAnswer(String answer)
	{
		paramList.put("answer", answer);
	}
}
