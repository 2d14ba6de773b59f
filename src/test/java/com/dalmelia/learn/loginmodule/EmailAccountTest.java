/*
 * Walks one e-mail account through the foreign login screens against a local AccountServer that
 * Screens starts and stops around each test. Registration picks a country by touching F on the
 * letter index of the sorted country list. It uses a verification code the server recorded and
 * signs up; the password is then reset and used to log in. After the token is cleared the gate
 * opens login again. Skip with the checkbox ticked returns 102, and a later gate finishes at once
 * with state 0 and starts no screen.
 */
package com.dalmelia.learn.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.accountserver.AccountServer;
import com.dalmelia.learn.loginmodule.bean.Country;
import com.dalmelia.learn.loginmodule.bean.MyLetterListView;
import com.dalmelia.learn.loginmodule.foreign.CountryListActivity;
import com.dalmelia.learn.loginmodule.foreign.ForeignForgetPasswordActivity;
import com.dalmelia.learn.loginmodule.foreign.ForeignLoginActivity;
import com.dalmelia.learn.loginmodule.foreign.ForeignRegisterActivity;
import com.dalmelia.learn.loginmodule.userdata.UserData;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dratafen.dalmeliaOculus.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: e-mail sign-up with the country list, reset, login, and "skip" with "don't remind me". */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

    private static final String EMAIL = "ana@mail.example.org";
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.start();
    }

    @After
    public void tearDown() {
        Screens.stop(server);
    }

    @Test
    public void signUpWithCountryResetLoginThenSkipWithoutReminder() {
        ForeignLoginActivity login = Screens.gate("2", ForeignLoginActivity.class);
        Screens.click(login, R.id.tv_register);
        ForeignRegisterActivity reg = Screens.open(login, ForeignRegisterActivity.class);

        Screens.click(reg, R.id.tv_country_list);
        CountryListActivity countries = Screens.open(reg, CountryListActivity.class);
        ListView list = (ListView) countries.findViewById(R.id.lv_country);
        // Each adjacent pair must be in non-decreasing pinyin order; an empty or one-item list
        // passes with no checks.
        for (int i = 1; i < list.getCount(); i++) {
            String a = ((Country) list.getItemAtPosition(i - 1)).getPinYin();
            String b = ((Country) list.getItemAtPosition(i)).getPinYin();
            assertTrue(a + " before " + b, a.compareTo(b) <= 0);
        }
        MyLetterListView letters = (MyLetterListView) countries.findViewById(R.id.mllv_country_letter);
        // Aims at the middle of the sixth letter cell. With N equal cells, cell i spans height*i/N
        // to height*(i+1)/N, so 5.5/N of the height lands in index 5, which the assertions below
        // expect to be F.
        float yOfF = letters.getHeight() * (5.5f / MyLetterListView.LETTERS.length);
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent, and the F overlay is then looked for among the window views.
        letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, yOfF, 0));
        // A condition that never holds makes waitFor a plain 100 ms pause, during which the list
        // scrolls.
        Screens.waitFor(() -> false, 100);
        int first = list.getFirstVisiblePosition();
        Country f = (Country) list.getItemAtPosition(first);
        assertTrue(f.getPinYin(), f.getPinYin().toUpperCase().startsWith("F"));
        // The first visible row must be the first F entry: either it is the top of the list or the
        // row before it does not start with F.
        assertTrue(first == 0 || !((Country) list.getItemAtPosition(first - 1)).getPinYin().toUpperCase().startsWith("F"));
        // Clicks the row at the first visible position, which is child 0 of the list, then waits
        // up to 1 s for the country screen to return.
        list.performItemClick(list.getChildAt(0), first, first);
        Screens.back(countries, 1000);
        View overlay = null; // the letter shown over the list while the index is touched
        // Keeps the last TextView whose text is exactly F among all window views.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            overlay = v instanceof TextView && "F".contentEquals(((TextView) v).getText()) ? v : overlay;
        }
        assertNotNull(overlay);
        // Destroying the country screen must detach the overlay; idling the main looper runs the
        // removal that is still pending.
        Screens.controller(countries).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isAttachedToWindow());
        // The register screen now shows the chosen country's display name.
        assertEquals(f.getName(), Screens.text(reg, R.id.tv_country_list));

        Screens.type(reg, R.id.edt_uesr_email, EMAIL);
        Screens.click(reg, R.id.tv_request_verify_code);
        // The code is read from the server's record for this address with purpose reg.
        Screens.waitFor(() -> server.lastVerifyCode(EMAIL, "reg") != null, 3000);
        Screens.type(reg, R.id.edt_verify_code, server.lastVerifyCode(EMAIL, "reg"));
        Screens.type(reg, R.id.edt_pwd, "first123");
        Screens.click(reg, R.id.btn_register);
        assertEquals(Activity.RESULT_OK, Screens.back(reg, 5000));
        // The server stores the country's English name in the sign-up fields, while the screen
        // showed getName.
        assertEquals(f.getEnglish(), server.findByEmail(EMAIL).signupFields.get("country_name"));
        // After registering, the login screen comes back with the address filled in.
        assertEquals(EMAIL, Screens.text(login, R.id.edt_uesr_email));

        Screens.click(login, R.id.tv_forget_pwd);
        ForeignForgetPasswordActivity forget = Screens.open(login, ForeignForgetPasswordActivity.class);
        Screens.type(forget, R.id.et_email, EMAIL);
        // The reset code is recorded under purpose repwd, and the new password is typed twice.
        Screens.click(forget, R.id.tv_get_verify_code);
        Screens.waitFor(() -> server.lastVerifyCode(EMAIL, "repwd") != null, 3000);
        Screens.type(forget, R.id.et_verify_code, server.lastVerifyCode(EMAIL, "repwd"));
        Screens.type(forget, R.id.et_new_pwd, "second12");
        Screens.type(forget, R.id.et_new_pwd_confirm, "second12");
        Screens.click(forget, R.id.btn_submit);
        Screens.back(forget, 3000);

        Screens.type(login, R.id.edt_pwd, "second12");
        Screens.click(login, R.id.btn_login);
        assertEquals(Activity.RESULT_OK, Screens.back(login, 3000));
        // State 1, the saved user name and isUserLogin together show a signed-in session.
        assertEquals("1", Screens.loginState(login));
        assertEquals(EMAIL, UserData.getLoginData(login).strUserName);
        assertTrue(LoginUtils.isUserLogin(login));

        // Signed out; the gate opens the e-mail login again: skip with "don't remind me".
        MainActivity main = Screens.main;
        // Clearing the token makes the gate ask for login again.
        UserData.clearUserToken(main);
        LoginUtils.gotoCenterActivity(main, "1", "204", "1.0");
        TransparentActivity again = Screens.open(main, TransparentActivity.class);
        Screens.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null, 5000);
        ForeignLoginActivity second = Screens.open(again, ForeignLoginActivity.class);
        // Ticks the do-not-remind checkbox before skipping, which the third gate below relies on.
        second.findViewById(R.id.checkbox_skip_login).performClick();
        Screens.click(second, R.id.btn_skip_login);
        assertEquals(102, Screens.back(second, 1000));
        Screens.back(again, 1000);
        assertEquals("0", Screens.loginState(again));

        // With that choice stored, the new gate finishes as soon as it is created, answers 0 and
        // starts no screen.
        LoginUtils.gotoCenterActivity(main, "1", "204", "1.0");
        TransparentActivity third = Screens.open(main, TransparentActivity.class);
        assertTrue(third.isFinishing());
        assertEquals("0", Screens.loginState(third));
        assertNull(shadowOf(third).peekNextStartedActivity());
    }
}
