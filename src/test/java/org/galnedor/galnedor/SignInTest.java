/*
 * Drives MainActivity's sign-in flows against the test server: password login, login from saved
 * credentials, Facebook login, skipping as a guest, registration and password reset. Most tests
 * first make an account with registerUser and log in with password secret1. They then click and
 * type through the AppTestBase helpers and check the top fragment, the messages shown, the
 * MainApplication account and the SettingPrefs_ values. Shared static state is reset after each
 * test or in a finally block, so no test leaks into the next: the stub's Facebook token and the
 * listener manager's subscription.
 */
package org.galnedor.galnedor;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.sromku.simple.fb.SimpleFacebook;

import org.galnedor.galnedor.app.model.AccountModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.CustomerListener;
import org.galnedor.galnedor.app.service.CustomerListenerManager;
import org.galnedor.galnedor.app.view.fragment.ForgetPasswordScreen;
import org.galnedor.galnedor.app.view.fragment.HomeScreen;
import org.galnedor.galnedor.app.view.fragment.LoginScreen;
import org.galnedor.galnedor.app.view.fragment.RegisterScreen;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {
    /**
     * The stub keeps its Facebook token in a static field, so a token set in one test would let a
     * Facebook sign-in succeed in every later test unless it is cleared here.
     */
    @After
    public void noFacebookAccount() {
        SimpleFacebook.setAccessToken(null);
    }

    /**
     * getApplication is typed as Application, so the cast is needed to reach the account, login
     * state and menu getters.
     */
    private MainApplication app() {
        return (MainApplication) activity.getApplication();
    }

    @Test
    public void loginOpensHomeWithTheAccountAndLoadsPremiumDetail() throws Exception {
        String name = registerUser();
        // The login reply carries "user-data" as a JSON string rather than an object, so it is
        // parsed twice to read the numeric id that the payment call needs.
        int id = new JSONObject(new JSONObject(get("/user/login?username=" + name + "&password=secret1")).getString("user-data")).getInt("id");
        get("/payment/verify?paymentId=PAY-" + name + "&user_id=" + id + "&type=USER_PAY&package=1");
        server.completePayment("PAY-" + name);

        login(name, "secret1");
        // Only the username may appear in the request's query string.
        assertEquals("the password goes in the body", "username=" + name, server.lastQuery("/user/login"));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        // The side drawer must be unlocked once a user is logged in.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(name + "@mail.test", text(R.id.tvnEmail));
        assertEquals(1, app().getAccountModel().getPremiumDetail().packageId);

        // The network drops once the login is answered: the premium detail fails, and home still opens.
        click(R.id.tvnExit);
        waitFor(LoginScreen.class);
        // Drops the network only on a non-null account, which is reported once login has answered;
        // the later premium load then fails while login itself has already succeeded.
        CustomerListener dropNetwork = new CustomerListener() {
            public void onCustomerInfoChanged(AccountModel account) { if (account != null) offline(); }
            public void onPremiumChanged(AccountModel account) { }
        };
        CustomerListenerManager.getInstance().subscribeCustomerChanged(dropNetwork);
        // Unsubscribing in finally keeps the listener off the shared manager even when the wait
        // fails, so it cannot cut the network in later tests.
        try {
            login(name, "secret1");
            waitShows(activity.getString(R.string.cm_internet_connection_lost));
        } finally {
            CustomerListenerManager.getInstance().unSubscribeCustomerChanged(dropNetwork);
        }
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        String name = registerUser();
        launch();
        waitFor(LoginScreen.class);
        // The empty username is reported before the password is checked; each click then gets past
        // one more check, until the server refuses the wrong password.
        click(R.id.btnLogin);
        waitShows(activity.getString(R.string.login_err_id_empty));
        type(R.id.edtUserName, name);
        click(R.id.btnLogin);
        waitShows(activity.getString(R.string.login_err_password_empty));
        type(R.id.edtPassWord, "wrong-password");
        click(R.id.btnLogin);
        waitShows("Incorrect username or password.");
        // A refused login clears the password field and stays on LoginScreen.
        assertEquals("", text(R.id.edtPassWord));
        assertTrue(top() instanceof LoginScreen);
    }

    @Test
    public void savedCredentialsLogInAtTheNextStart() {
        String name = registerUser();
        login(name, "secret1");
        // Clearing the in-memory account leaves only the saved credentials, so reaching HomeScreen
        // with that username proves the next start logs in from them.
        app().setAccountModel(null);
        launch();
        waitFor(HomeScreen.class);
        assertEquals(name, app().getAccountModel().username);
    }

    @Test
    public void facebookLoginNeedsAnAccountThenOpensHomeAndLogsOut() {
        launch();
        waitFor(LoginScreen.class);
        click(R.id.btnFacebook);
        // With no token set, the stub calls onFail, so the app must stay on LoginScreen and not
        // logged in.
        waitUntil(() -> top() instanceof LoginScreen && !app().isLogin());

        SimpleFacebook.setAccessToken("token-fb-1");
        // The server maps this token to the name and email that the app must then use for the
        // account.
        server.addFacebookToken("token-fb-1", "Jane Roe", "jane.roe@mail.test");
        click(R.id.btnFacebook);
        waitFor(HomeScreen.class);
        assertEquals("jane.roe@mail.test", app().getAccountModel().email);
        SettingPrefs_ prefs = new SettingPrefs_(activity);
        assertEquals("FACEBOOK", prefs.stateLogin().get());

        click(R.id.tvnExit);
        waitFor(LoginScreen.class);
        // Logging out must wipe the saved Facebook token and set the login state back to
        // NOT_LOGIN.
        assertEquals("", prefs.accessTokenFacebook().get());
        assertEquals("NOT_LOGIN", prefs.stateLogin().get());
        assertFalse(app().isLogin());
    }

    @Test
    public void logoutClearsTheSavedLoginAndShowsLogin() {
        login(registerUser(), "secret1");
        click(R.id.tvnExit);
        waitFor(LoginScreen.class);
        SettingPrefs_ prefs = new SettingPrefs_(activity);
        assertEquals("", prefs.username().get());
        assertEquals("NOT_LOGIN", prefs.stateLogin().get());
        // The drawer's email label goes back to the text shown when no one is logged in.
        assertEquals(activity.getString(R.string.slidemenu_unlogin_tvnEmail), text(R.id.tvnEmail));
    }

    @Test
    public void skipOpensHomeAsGuestAndExitFinishes() {
        launch();
        waitFor(LoginScreen.class);
        click(R.id.tvnOverlook);
        waitFor(HomeScreen.class);
        assertFalse(app().isLogin());
        // A guest still sees linearLogin, and the exit entry reads menu_exit; clicking it finishes
        // the activity instead of returning to LoginScreen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLogin).getVisibility());
        assertEquals(activity.getString(R.string.menu_exit), text(R.id.tvnExit));
        click(R.id.tvnExit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerChecksEachFieldThenLogsIn() {
        String taken = registerUser();
        launch();
        waitFor(LoginScreen.class);
        click(R.id.tvnRegister);
        waitFor(RegisterScreen.class);
        // Each row is username, email, password, password again and the expected message. Each row
        // fixes the field that the row before it failed, so the checks are met in this order; only
        // the last row passes every local check and reaches the server, which refuses the taken
        // name.
        String[][] cases = {
                {"", "", "", "", activity.getString(R.string.validation_username_empty)},
                {"a b", "", "", "", activity.getString(R.string.validation_username_not_true)},
                {"newuser", "not-an-email", "", "", activity.getString(R.string.login_err_email_not_true)},
                {"newuser", "n@mail.test", "123", "", activity.getString(R.string.validation_pass_length)},
                {"newuser", "n@mail.test", "abc def", "", activity.getString(R.string.validation_pass_not_true)},
                {"newuser", "n@mail.test", "secret1", "secret2", activity.getString(R.string.login_err_pass_verify)},
                {taken, "other@mail.test", "secret1", "secret1", "This username has already been taken."}};
        for (String[] c : cases) {
            type(R.id.edtUserName, c[0]);
            type(R.id.edtEmail, c[1]);
            type(R.id.edtPassword, c[2]);
            type(R.id.edtPasswordVerify, c[3]);
            click(R.id.tvnHeaderRight);
            waitShows(c[4]);
        }
        // Only the name and email are typed again; both password fields still hold secret1 from
        // the last row.
        String name = "new" + taken;
        type(R.id.edtUserName, name);
        type(R.id.edtEmail, name + "@mail.test");
        click(R.id.tvnHeaderRight);
        waitShows(activity.getString(R.string.forgot_register_success));
        press();
        waitFor(HomeScreen.class);
        assertEquals(name, app().getAccountModel().username);
        // The password stays out of the query string, and the @ of the email is URL-encoded as
        // %40.
        assertEquals("username=" + name + "&email=" + name + "%40mail.test", server.lastQuery("/user/register"));
    }

    @Test
    public void forgotPasswordChecksTheEmailThenGoesBack() {
        String name = registerUser();
        launch();
        waitFor(LoginScreen.class);
        click(R.id.tvnForgotPass);
        waitFor(ForgetPasswordScreen.class);
        // The checks come in order: empty email, bad format, then the server's unknown-address
        // reply; a known address then shows forgot_note_success and returns to LoginScreen.
        click(R.id.btnForgetPassword);
        waitShows(activity.getString(R.string.msg_null_email));
        type(R.id.edtEmail, "not-an-email");
        click(R.id.btnForgetPassword);
        waitShows(activity.getString(R.string.login_err_email_not_true));
        type(R.id.edtEmail, "nobody@mail.test");
        click(R.id.btnForgetPassword);
        waitShows("There is no user with this email address.");
        press();
        type(R.id.edtEmail, name + "@mail.test");
        click(R.id.btnForgetPassword);
        waitShows(activity.getString(R.string.forgot_note_success));
        press();
        waitFor(LoginScreen.class);
    }
}
