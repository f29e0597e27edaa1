/*
 * A request command for changing account details. One setter fills in the current password with
 * the old and new email, and the other fills in the current password with a new one.
 */
package jp.co.dorrovo.kisekaejump.global.Network.Cmd.User;

import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;

public class CmdUserModify extends CmdBase {

    // メールアドレスの変更
    public void setEmailModifyParam(String email, String newEmail, String password) {
        // パラメータの設定
        paramList.put("password", password);
        paramList.put("email", email);
        paramList.put("emailnew", newEmail);
    }

    // パスワードの変更
    public void setPasswordModifyParam(String password, String newPassword) {
        // パラメータの設定
        paramList.put("password", password);
        paramList.put("passwordnew", newPassword);
    }

}
