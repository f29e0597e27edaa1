/*
 * A registration request command that sends the email, the password and its confirmation copy as
 * three separate parameters. This class does not compare the two passwords.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.User;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdRegist extends CmdBase {

    public void setParam(String email,String password,String passwordcf){
        // パラメータの設定
        paramList.put("email",email);
        paramList.put("password",password);
        paramList.put("passwordcf",passwordcf);
    }
}
