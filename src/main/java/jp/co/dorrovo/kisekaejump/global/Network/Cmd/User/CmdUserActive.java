/*
 * A request command that, when it is constructed, reads the uuid held by the UserData singleton
 * and stores it under "uuid". A later change to that uuid does not reach a command that has
 * already been built.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.User;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdUserActive extends CmdBase {

    public CmdUserActive() {
        super();

        // パラメータの設定
        paramList.put("uuid", UserData.getInstance().uuid);
    }
}
