/*
 * Lets a logged-in user change their email address by entering a new address and their current
 * password, then confirming in a dialog. Once confirmed, modify() sends a CmdUserModify through
 * NetworkManager, and the callback routes to either successModify() or failedModify(int). The
 * isConnect flag is shared between the button handler and the callback, so a second change can't
 * start while one is still waiting for its answer.
 */
package jp.co.dorrovo.kisekaejump.global.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BaseActivity;
import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdUserModify;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Network.ResponseCallback;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Util.LightingFilterOnTouchListener;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for changing the logged-in user's email address, opened from LogoutActivity. The current
 * address is the one kept under "email" (LoginActivity saves it); the change is sent with the
 * current password, and on success the new address is kept there.
 */
public class ModifyEmailActivity extends BaseActivity {
    private final String TAG = "ModifyEmailActivity";
    private EditText newEmailBar;
    private EditText passwordBar;
    /**
     * Set true just before the request goes out and cleared first thing in the callback; while it
     * is true, pushChangeEmailButton() returns without showing the confirmation.
     */
    private boolean isConnect;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same exit animation as the header's back button, so both ways out look alike.
        overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("", "------ModifyEmailActivity開始------");

        setContentView(R.layout.activity_modify_email);

        // 縦固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Gives focus to the main layout rather than to either text field when the screen opens.
        findViewById(R.id.modify_email_main_layout).requestFocus();

        ImageView back = (ImageView) findViewById(R.id.modify_email_header).findViewById(R.id.header_bar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ボタン連打禁止
                if (!AppDelegate.getInstance().isClickEvent()) {
                    return;
                }
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        back.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));

        newEmailBar = (EditText) findViewById(R.id.modify_new_email_bar);
        // 現在のパスワードバー (半角英数字のフィルター)
        passwordBar = (EditText) findViewById(R.id.modify_email_password_bar);
        // Only the password field gets OnlyHalfSizeAlphabetFilter; the new address field takes
        // input unfiltered.
        passwordBar.setFilters(new InputFilter[]{new OnlyHalfSizeAlphabetFilter()});

        Button modifyBtn = (Button) findViewById(R.id.modify_email_button);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushChangeEmailButton();
            }
        });
        modifyBtn.setOnTouchListener(new LightingFilterOnTouchListener(LightingFilterOnTouchListener.FilterType.DARK));
    }

    ////////////////////////////////////////////
    // 変更ボタンがタップされた
    ////////////////////////////////////////////
    public void pushChangeEmailButton() {
        if (isConnect) {
            return;
        }
        //確認
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Not cancelable, so the user has to choose OK or No; backing out of the dialog is not a
        // third path.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.pop_change_email_description_1));
        alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The request is only sent from OK; No just closes the dialog and leaves isConnect
                // false.
                modify();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.word_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    private void modify() {
        isConnect = true;
        // Read once into a final local, so the callback saves exactly the address that was sent,
        // even if the field is edited while the request is out.
        final String newEmail = newEmailBar.getText().toString();
        CmdUserModify cmd = new CmdUserModify();
        // The arguments are the address currently stored under "email", then the new address, then
        // the password as typed; load returns Object, hence the cast.
        cmd.setEmailModifyParam((String) FileLoader.getInstance().load("email"), newEmail, passwordBar.getText().toString());
        NetworkManager.getInstance().connect(cmd, new ResponseCallback() {
            @Override
            public void response(Object response, boolean result) {
                // Cleared before either branch, so after a refusal or a lost connection the button
                // works again.
                isConnect = false;
                // As on the password screen, a true result is a refusal whose "error_stata" picks the
                // message, or no answer at all (no connection), which gets the general one.
                if (result) {
                    try {
                        // With no response, 12121212 is passed; it matches no case in
                        // failedModify, so the default general message is shown.
                        failedModify(response != null ? ((JSONObject) response).getInt("error_stata") : 12121212);
                    } catch (JSONException e) {
                        // A refusal without an "error_stata" field is treated like a missing
                        // response and gets the general message.
                        failedModify(12121212);
                        e.printStackTrace();
                    }
                    return;
                }
                // The stored address changes only here, on success, so any failure leaves the old
                // address in place.
                FileLoader.getInstance().save(newEmail, "email");
                successModify();
            }
        });
    }

    /**
     * OK opens the logout screen again in place of the one beneath, so it shows the new address.
     */
    private void successModify() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.pop_change_email_description_3));
        alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), LogoutActivity.class);
                // CLEAR_TOP lets the intent reach the LogoutActivity already on the stack instead
                // of stacking a second one above this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.out_right_back, R.anim.out_right);
            }
        });
        // The answer can arrive after the screen has been closed with back; in that case no dialog
        // is shown.
        if (!isFinishing()) alertDialog.create().show();
    }

    private void failedModify(int errCode) {
        String errorMsg;
        // Three server codes each get their own message; every other code, including the 12121212
        // fallback, gets the general failure message.
        switch (errCode) {
            case 1000112:
                errorMsg = getString(R.string.pop_carryover_restore_description_4);
                break;
            case 1000113:
                errorMsg = getString(R.string.pop_change_email_password_description_4);
                break;
            case 1000114:
                errorMsg = getString(R.string.pop_carryover_restore_description_6);
                break;
            default:
                errorMsg = getString(R.string.pop_change_email_description_2);
                break;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(errorMsg);
        alertDialog.setPositiveButton(getString(R.string.word_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Same guard as on success, so a late refusal doesn't open a dialog on a closing screen.
        if (!isFinishing()) alertDialog.create().show();
    }
}
