/*
 * A request command that adds no parameters or behavior of its own to CmdBase.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdRankingList extends CmdBase {
}
