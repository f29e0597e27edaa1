/*
 * A request command whose only parameter is an email address, stored under the "email" key.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.User;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdMakePassword extends CmdBase {
    // メールアドレスパスワード発行
    public void setParam(String email){
        // パラメータの設定
        paramList.put("email",email);
    }

}
