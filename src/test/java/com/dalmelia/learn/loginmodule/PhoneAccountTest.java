/*
 * Drives phone sign-up, password login and password reset through the real activities under
 * Robolectric, against an AccountServer that setUp starts fresh and tearDown stops. Each test
 * reaches the login screen through Screens.gate with region "1", then types into fields, clicks
 * buttons and runs the main looper until the server or the screen shows the change. Verification
 * codes are never made up: the test polls server.lastVerifyCode for the number and purpose ("reg"
 * or "repwd") and types what the server issued. Results come back through Screens.back, which
 * hands the finished child's result code to the activity that opened it.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalmelia.accountserver.AccountServer;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2-4: phone sign-up, login and password reset, from the login screen the gate opens. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest {

    /**
     * A well-formed number shared by all three tests; each test gets its own server from setUp.
     */
    private static final String PHONE = "13912345678";
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // Screens.start clears the stored session and the region choice and grants permissions
        // before starting the server, so every test begins logged out.
        server = Screens.start();
    }

    @After
    public void tearDown() {
        // Besides stopping the server, this closes the TCP task and evicts pooled HTTP
        // connections, so no socket from this test reaches the next test's server.
        Screens.stop(server);
    }

    @Test
    public void signUpWithCodeMakesTheAccountMalformedPhoneRefused() {
        LoginActivity login = Screens.gate("1", LoginActivity.class);
        Screens.click(login, R.id.tv_regist);
        RegisterActivity reg = Screens.open(login, RegisterActivity.class);

        // Seven digits are too short, so the screen refuses the request with the lm_mobile_error
        // toast instead of asking the server for a code.
        Screens.type(reg, R.id.edt_user_phone_number, "1391234");
        Screens.click(reg, R.id.tv_request_verify_code);
        assertEquals(reg.getString(R.string.lm_mobile_error), Screens.toast());

        Screens.type(reg, R.id.edt_user_phone_number, PHONE);
        Screens.click(reg, R.id.tv_request_verify_code);
        // The code is issued asynchronously, so the main looper is pumped for up to 3000 ms until
        // the server has recorded a "reg" code for PHONE.
        Screens.waitFor(() -> server.lastVerifyCode(PHONE, "reg") != null, 3000);
        Screens.type(reg, R.id.edt_verify_code, server.lastVerifyCode(PHONE, "reg"));
        Screens.type(reg, R.id.edt_set_pwd, "abc12345");
        Screens.click(reg, R.id.btn_register);
        // back waits up to 5000 ms for RegisterActivity to finish and delivers its result to the
        // login screen, where RESULT_OK is the registration's success.
        assertEquals(Activity.RESULT_OK, Screens.back(reg, 5000));
        assertNotNull(server.findByMobile(PHONE));
        // Once the result is delivered, the login screen puts the new number into its account
        // field.
        assertEquals(PHONE, Screens.text(login, R.id.edt_user_account_number));
    }

    @Test
    public void loginStoresTheSessionWrongPasswordShowsServerMessage() throws Exception {
        // The account is made by direct HTTP posts, not the sign-up screen, so this test exercises
        // only login.
        Screens.account(server, PHONE, "abc12345");
        LoginActivity login = Screens.gate("1", LoginActivity.class);
        Screens.type(login, R.id.edt_user_account_number, PHONE);
        Screens.type(login, R.id.edt_pwd, "wrong999");
        Screens.click(login, R.id.btn_login);
        // The password field is cleared once the rejection is handled, so waiting on it keeps the
        // toast from being read too early.
        Screens.waitFor(() -> Screens.text(login, R.id.edt_pwd).isEmpty(), 3000);
        // The toast shows the server's message text as it came, not a string resource.
        assertEquals("Wrong password", Screens.toast());
        assertFalse(LoginUtils.isUserLogin(login));

        Screens.type(login, R.id.edt_pwd, "abc12345");
        Screens.click(login, R.id.btn_login);
        assertEquals(Activity.RESULT_OK, Screens.back(login, 3000));
        // The result intent's loginState extra is "1" after a successful login.
        assertEquals("1", Screens.loginState(login));
        UserData.LoginData ld = UserData.getLoginData(login);
        // The stored user id is the server's numeric id as a decimal string.
        assertEquals(String.valueOf(server.findByMobile(PHONE).id), ld.strUserId);
        assertEquals(PHONE, ld.strUserName);
        assertFalse(ld.strToken.isEmpty());
        assertTrue(LoginUtils.isUserLogin(login));
    }

    @Test
    public void resetWithCodeThenLoginWithNewPassword() throws Exception {
        Screens.account(server, PHONE, "abc12345");
        LoginActivity login = Screens.gate("1", LoginActivity.class);
        Screens.click(login, R.id.tv_forget_pwd);
        ForgetPasswordActivity forget = Screens.open(login, ForgetPasswordActivity.class);
        Screens.type(forget, R.id.et_phone_number, PHONE);
        Screens.click(forget, R.id.tv_get_verify_code);
        Screens.waitFor(() -> server.lastVerifyCode(PHONE, "repwd") != null, 3000);
        Screens.type(forget, R.id.et_verify_code, server.lastVerifyCode(PHONE, "repwd"));
        Screens.type(forget, R.id.et_new_pwd, "new54321");
        Screens.type(forget, R.id.et_new_pwd_confirm, "new54321");
        Screens.click(forget, R.id.btn_submit);
        // The reset's result code is not checked; back is called so the login screen receives it
        // and is current again.
        Screens.back(forget, 3000);

        // Logging in with the new password only succeeds if the server applied the reset.
        Screens.type(login, R.id.edt_user_account_number, PHONE);
        Screens.type(login, R.id.edt_pwd, "new54321");
        Screens.click(login, R.id.btn_login);
        assertEquals(Activity.RESULT_OK, Screens.back(login, 3000));
        assertTrue(LoginUtils.isUserLogin(login));
    }
}
