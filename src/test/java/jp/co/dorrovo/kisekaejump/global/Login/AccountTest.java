package jp.co.dorrovo.kisekaejump.global.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdLogin;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdRegist;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.User.CmdUserActive;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TestServer;

/**
 * Account: the carry-over screens against the stub server. Each test runs as a new install
 * (a new UUID) and uses its own email addresses, as the server keeps its accounts for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        TestServer.start();
        // What the boot screen sets up before any later screen.
        TestServer.boot();
    }

    /** Register, then log in with the same address and password; the logged-in screen shows it. */
    @Test
    public void registerThenLogin() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fillRegister(register, "carry@example.com", "abcd1234", "abcd1234");
        register.findViewById(R.id.login_register_button).performClick();
        assertEquals(register.getString(R.string.pop_carryover_restore_description_2), lastMessage());
        assertEquals(register.getString(R.string.pop_carryover_restore_description_5), answer(DialogInterface.BUTTON_POSITIVE));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_text_bar)).setText("carry@example.com");
        // Pasted whole, as a keyboard's suggestion or a password manager enters it.
        ((EditText) login.findViewById(R.id.login_password_text_bar)).setText("abcd1234");
        login.findViewById(R.id.login_restore_info_button).performClick();
        assertEquals(login.getString(R.string.pop_restoration_description_3), awaitMessage());
        assertEquals("carry@example.com", FileLoader.getInstance().load("email"));
        // The top screen's carry-over dialog is put off for good.
        assertTrue(((Calendar) FileLoader.getInstance().load("loginDailog")).get(Calendar.YEAR) > 3000);
        assertEquals(true, ((JSONArray) TestServer.answer(new CmdUserActive())).optBoolean(0));

        click(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, next).setup().get();
        assertEquals("carry@example.com", ((TextView) logout.findViewById(R.id.logout_email_text)).getText().toString());
    }

    /** Registration refusals: the confirmation is checked on the phone, a taken or malformed address by the server. */
    @Test
    public void registerRefusals() {
        TestServer.answer(regist("taken@example.com", "abcd1234"));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        fillRegister(register, "new@example.com", "abcd1234", "abcd9999");
        register.findViewById(R.id.login_register_button).performClick();
        assertEquals(register.getString(R.string.pop_carryover_restore_description_9), lastMessage());
        click(DialogInterface.BUTTON_POSITIVE);

        fillRegister(register, "taken@example.com", "abcd1234", "abcd1234");
        register.findViewById(R.id.login_register_button).performClick();
        assertEquals(register.getString(R.string.pop_carryover_restore_description_4), answer(DialogInterface.BUTTON_POSITIVE));
        click(DialogInterface.BUTTON_POSITIVE);

        fillRegister(register, "not-an-address", "abcd1234", "abcd1234");
        register.findViewById(R.id.login_register_button).performClick();
        assertEquals(register.getString(R.string.pop_carryover_restore_description_6), answer(DialogInterface.BUTTON_POSITIVE));
        click(DialogInterface.BUTTON_POSITIVE);

        // With no connection, the general failure message.
        TestServer.offline(() -> {
            fillRegister(register, "new@example.com", "abcd1234", "abcd1234");
            register.findViewById(R.id.login_register_button).performClick();
            assertEquals(register.getString(R.string.pop_carryover_restore_description_3), answer(DialogInterface.BUTTON_POSITIVE));
        });
    }

    /** A wrong password is refused: the failure message, no address stored, no logged-in screen. */
    @Test
    public void wrongPasswordRefused() {
        TestServer.answer(regist("locked@example.com", "abcd1234"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_text_bar)).setText("locked@example.com");
        type(login.findViewById(R.id.login_password_text_bar), "abcd9999");
        login.findViewById(R.id.login_restore_info_button).performClick();
        assertEquals(login.getString(R.string.pop_restoration_description_1), awaitMessage());
        assertNull(FileLoader.getInstance().load("email"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Password reissue from the login screen's link: a known address gets a new one, an unknown one is refused. */
    @Test
    public void passwordReissue() {
        TestServer.answer(regist("forgot@example.com", "abcd1234"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        reissue(login, "nobody@example.com");
        assertEquals(login.getString(R.string.pop_restoration_description_2), awaitMessage());
        click(DialogInterface.BUTTON_POSITIVE);

        reissue(login, "forgot@example.com");
        assertEquals(login.getString(R.string.complete_carryover_restore_description_4), awaitMessage());
        // The old password no longer logs in.
        assertTrue(((JSONObject) TestServer.answer(login("forgot@example.com", "abcd1234"))).has("error_stata"));
    }

    /** Password change from the logged-in screen: the current one is checked, then the new one logs in. */
    @Test
    public void changePassword() {
        ModifyPasswordActivity modify = openFromLogout("change@example.com", R.id.logout_change_password_text, ModifyPasswordActivity.class);

        fillModify(modify, "abcd1234", "new1234", "new1234");
        modify.findViewById(R.id.login_restore_info_button).performClick();
        assertEquals(modify.getString(R.string.pop_change_email_password_1), lastMessage());
        click(DialogInterface.BUTTON_POSITIVE);

        fillModify(modify, "wrong999", "new12345", "new12345");
        modify.findViewById(R.id.login_restore_info_button).performClick();
        assertEquals(modify.getString(R.string.pop_change_email_password_description_4), answer(DialogInterface.BUTTON_POSITIVE));
        click(DialogInterface.BUTTON_POSITIVE);

        // With no connection, the general failure message.
        TestServer.offline(() -> {
            fillModify(modify, "abcd1234", "new12345", "new12345");
            modify.findViewById(R.id.login_restore_info_button).performClick();
            assertEquals(modify.getString(R.string.pop_change_email_password_description_3), answer(DialogInterface.BUTTON_POSITIVE));
        });
        click(DialogInterface.BUTTON_POSITIVE);

        fillModify(modify, "abcd1234", "new12345", "new12345");
        modify.findViewById(R.id.login_restore_info_button).performClick();
        assertEquals(modify.getString(R.string.pop_change_email_password_description_5), answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(((JSONObject) TestServer.answer(login("change@example.com", "new12345"))).has("error_stata"));
    }

    /** Email change from the logged-in screen: a wrong password or a taken address is refused, then the new address is kept and logs in. */
    @Test
    public void changeEmail() {
        TestServer.answer(regist("other@example.com", "abcd1234"));
        ModifyEmailActivity modify = openFromLogout("old@example.com", R.id.logout_change_email_text, ModifyEmailActivity.class);

        String[][] refusals = {{"new@example.com", "wrong999", modify.getString(R.string.pop_change_email_password_description_4)},
                {"other@example.com", "abcd1234", modify.getString(R.string.pop_carryover_restore_description_4)}};
        for (String[] refusal : refusals) {
            ((EditText) modify.findViewById(R.id.modify_new_email_bar)).setText(refusal[0]);
            type(modify.findViewById(R.id.modify_email_password_bar), refusal[1]);
            modify.findViewById(R.id.modify_email_button).performClick();
            assertEquals(refusal[2], answer(DialogInterface.BUTTON_POSITIVE));
            click(DialogInterface.BUTTON_POSITIVE);
        }
        // With no connection, the general failure message.
        TestServer.offline(() -> {
            ((EditText) modify.findViewById(R.id.modify_new_email_bar)).setText("new@example.com");
            type(modify.findViewById(R.id.modify_email_password_bar), "abcd1234");
            modify.findViewById(R.id.modify_email_button).performClick();
            assertEquals(modify.getString(R.string.pop_change_email_description_2), answer(DialogInterface.BUTTON_POSITIVE));
        });
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("old@example.com", FileLoader.getInstance().load("email"));

        ((EditText) modify.findViewById(R.id.modify_new_email_bar)).setText("new@example.com");
        type(modify.findViewById(R.id.modify_email_password_bar), "abcd1234");
        modify.findViewById(R.id.modify_email_button).performClick();
        assertEquals(modify.getString(R.string.pop_change_email_description_3), answer(DialogInterface.BUTTON_POSITIVE));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(modify).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, next).setup().get();
        assertEquals("new@example.com", ((TextView) logout.findViewById(R.id.logout_email_text)).getText().toString());
        assertFalse(((JSONObject) TestServer.answer(login("new@example.com", "abcd1234"))).has("error_stata"));
    }

    /** Back while registration or a password change is sent: the server's later answer shows no dialog on the closed screen. */
    @Test
    public void anAnswerAfterBackShowsNoDialog() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fillRegister(register, "gone@example.com", "abcd1234", "abcd1234");
        register.findViewById(R.id.login_register_button).performClick();
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        register.onBackPressed();
        assertTrue(TestServer.idleUntil(() -> !((JSONObject) TestServer.answer(login("gone@example.com", "abcd1234"))).has("error_stata"), 5000));
        TestServer.idle(300);
        assertEquals(sent, ShadowAlertDialog.getLatestAlertDialog());

        ModifyPasswordActivity modify = openFromLogout("gone2@example.com", R.id.logout_change_password_text, ModifyPasswordActivity.class);
        fillModify(modify, "abcd1234", "new12345", "new12345");
        modify.findViewById(R.id.login_restore_info_button).performClick();
        sent = ShadowAlertDialog.getLatestAlertDialog();
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        modify.onBackPressed();
        assertTrue(TestServer.idleUntil(() -> !((JSONObject) TestServer.answer(login("gone2@example.com", "new12345"))).has("error_stata"), 5000));
        TestServer.idle(300);
        assertEquals(sent, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Logout asks first, then forgets the address on the phone and opens the login screen. */
    @Test
    public void logout() {
        FileLoader.getInstance().save("leave@example.com", "email");
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
        logout.findViewById(R.id.logout_button).performClick();
        assertEquals(logout.getString(R.string.pop_complete_carryover_restore_description_1), lastMessage());
        // "Yes" is the negative button here.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(logout.getString(R.string.pop_complete_carryover_restore_description_2), lastMessage());
        assertEquals("", FileLoader.getInstance().load("email"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());
        assertTrue(logout.isFinishing());
    }

    // ---- helpers ----

    private static CmdRegist regist(String email, String password) {
        CmdRegist cmd = new CmdRegist();
        cmd.setParam(email, password, password);
        return cmd;
    }

    private static CmdLogin login(String email, String password) {
        CmdLogin cmd = new CmdLogin();
        cmd.setParam(email, password);
        return cmd;
    }

    /** An account logged in on the server and the phone (password abcd1234); taps the logout screen's link and opens the screen it starts. */
    private static <T extends Activity> T openFromLogout(String email, int link, Class<T> screen) {
        TestServer.answer(regist(email, "abcd1234"));
        TestServer.answer(login(email, "abcd1234"));
        FileLoader.getInstance().save(email, "email");
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
        logout.findViewById(link).performClick();
        Intent next = shadowOf(logout).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void fillRegister(Activity screen, String email, String password, String confirmation) {
        ((EditText) screen.findViewById(R.id.login_email_text_bar)).setText(email);
        type(screen.findViewById(R.id.login_password_text_bar), password);
        type(screen.findViewById(R.id.login_check_passwprd_text_bar), confirmation);
    }

    private static void fillModify(Activity screen, String now, String next, String confirmation) {
        type(screen.findViewById(R.id.modify_now_password_text_bar), now);
        type(screen.findViewById(R.id.modify_new_password_bar), next);
        type(screen.findViewById(R.id.modify_check_passwprd_bar), confirmation);
    }

    /** Enters a password whole, as a paste does; OnlyHalfSizeAlphabetFilter keeps it. */
    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /** Taps the login screen's "forgot password" link, enters the address and sends. */
    private static void reissue(LoginActivity login, String email) {
        TextView link = login.findViewById(R.id.login_password_info_text);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the next dialog, which the server's answer brings; the looper has not run since the request. */
    private static String awaitMessage() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000));
        return lastMessage();
    }

    /** Taps a dialog button whose action ends in a new dialog, and returns that dialog's message. */
    private static String answer(int button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        before.getButton(button).performClick();
        assertTrue(TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000));
        return lastMessage();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestServer.idle(0);
    }
}
