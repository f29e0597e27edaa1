/*
 * A login request command that stores the given email and password under "email" and "password".
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.User;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdLogin extends CmdBase {

    public void setParam(String email,String password){
        // パラメータの設定
        paramList.put("email",email);
        paramList.put("password",password);
    }
}
