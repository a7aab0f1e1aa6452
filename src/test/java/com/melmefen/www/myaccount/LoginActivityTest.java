/*
 * Checks the native login form, reached by launching with a local config whose if_force_login is 1
 * and then pressing skip on the splash. The tests check the field errors, where focus goes, the
 * move to the main page and the back image.
 */
package com.melmefen.www.myaccount;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.melmefen.www.AppHost;
import com.melmefen.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws InterruptedException {
        host.stop();
    }

    private LoginActivity openLogin() throws Exception {
        AppHost.localConfig("if_force_login", 1);
        AppHost.debugMode();
        host.launch().findViewById(R.id.skip_button).performClick();
        return host.follow();
    }

    @Test
    public void theFormMarksEmptyFieldsThenOpensTheMainPage() throws Exception {
        LoginActivity login = openLogin();
        EditText account = login.findViewById(R.id.account);
        EditText password = login.findViewById(R.id.password);
        login.findViewById(R.id.login_button).performClick();
        // With both fields empty, both get an error and focus goes to the account, the first field
        // in error.
        assertNotNull(account.getError());
        assertNotNull(password.getError());
        assertTrue(account.hasFocus());

        account.setText("melmefen");
        // The editor action with id R.id.login submits the form, just as the button does.
        password.onEditorAction(R.id.login);
        assertNull(account.getError());
        assertNotNull(password.getError());
        assertTrue(password.hasFocus());
        // Still no screen is started while the password is empty.
        assertNull(AppHost.nextScreen());

        password.setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(".mainpage.MainPageActivity", AppHost.nextScreen().getComponent().getShortClassName());
        // After a valid submit the form opens the main page and finishes itself.
        assertTrue(login.isFinishing());
    }

    @Test
    public void theBackImageClosesTheForm() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.back_img).performClick();
        assertTrue(login.isFinishing());
        // Back closes the form without opening any other screen.
        assertNull(AppHost.nextScreen());
    }
}
