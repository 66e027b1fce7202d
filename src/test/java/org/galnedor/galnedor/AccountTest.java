/*
 * Runs end-to-end tests of the account features by driving MainActivity's screens against a test
 * server. They cover the profile and its editing, password change, avatar upload, buying a book,
 * premium packages, payment and purchase history, and the side menu's entries. Each test signs up
 * a fresh user through loginNew or stays a guest, then acts through views. PayPal results and
 * picked images are handed back through Robolectric shadows. Each test then checks the screen, the
 * account held by MainApplication and the server's own answers fetched with get. pay and pickImage
 * read the next started activity, so they must follow right after the step that starts PayPal or
 * the picker.
 */
package org.galnedor.galnedor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.model.AccountModel;
import org.galnedor.galnedor.app.model.HomeModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.view.fragment.BookScreen;
import org.galnedor.galnedor.app.view.fragment.ChangePasswordScreen;
import org.galnedor.galnedor.app.view.fragment.ConditionScreen;
import org.galnedor.galnedor.app.view.fragment.EditProfileScreen;
import org.galnedor.galnedor.app.view.fragment.HomeScreen;
import org.galnedor.galnedor.app.view.fragment.PaymentHistoryScreen;
import org.galnedor.galnedor.app.view.fragment.PremiumDetailScreen;
import org.galnedor.galnedor.app.view.fragment.PremiumLicensesScreen;
import org.galnedor.galnedor.app.view.fragment.ProductDetailScreen;
import org.galnedor.galnedor.app.view.fragment.ProductReaderScreen;
import org.galnedor.galnedor.app.view.fragment.ProfileScreen;
import org.galnedor.galnedor.app.view.fragment.PurchasedBooksScreen;
import org.galnedor.galnedor.app.view.fragment.StoryScreen;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {
    @Test
    public void profileShowsTheAccount() {
        // The registered email is expected to be the user name at mail.test. A new account starts
        // without premium, so the VIP badge stays gone.
        String name = loginNew();
        openProfile();
        assertEquals(name, text(R.id.tvnName));
        assertEquals(name + "@mail.test", text(R.id.tvnEmail));
        assertEquals(activity.getString(R.string.premium_account_off), text(R.id.tvnPremiumState));
        assertEquals(View.GONE, top().getView().findViewById(R.id.tvnVip).getVisibility());
    }

    @Test
    public void editProfileSavesOnTheServerAndGoesBack() {
        String name = loginNew(), email = "ada." + name + "@mail.test";
        openProfile();
        click(R.id.tvnEditInfo);
        waitFor(EditProfileScreen.class);
        assertEquals(name + "@mail.test", text(R.id.edtEmail));
        // Saving with the first name still empty must be refused with the first-name message.
        click(R.id.btnEditProfile);
        waitShows(activity.getString(R.string.msg_null_first_name));
        type(R.id.edtFirstName, "Ada");
        type(R.id.edtLastName, "Lovelace");
        type(R.id.edtEmail, email);
        click(R.id.btnEditProfile);
        waitShows(activity.getString(R.string.msg_change_profile_success));
        // After saving, the new email must show in four places: the profile, the shared account
        // model, the side menu header and the server, whose login answer now also carries both
        // names.
        waitFor(ProfileScreen.class);
        assertEquals(email, text(R.id.tvnEmail));
        assertEquals("Ada", account().firstName);
        assertEquals(email, ((TextView) activity.findViewById(R.id.slideMenu).findViewById(R.id.tvnEmail)).getText().toString());
        assertTrue(get("/user/login?username=" + name + "&password=secret1").contains("\"firstname\":\"Ada\",\"lastname\":\"Lovelace\""));
    }

    @Test
    public void changePasswordChecksTheEntriesThenTheServer() {
        String name = loginNew();
        openProfile();
        click(R.id.tvnChangePass);
        waitFor(ChangePasswordScreen.class);
        // Wrong entries are tried in this order: an empty current password, a new password of the
        // wrong length, a confirmation that differs, and finally a current password that only the
        // server can reject.
        click(R.id.btnChangePass);
        waitShows(activity.getString(R.string.msg_null_current_pass));
        passwords("secret1", "short", "short");
        waitShows(activity.getString(R.string.validation_pass_length));
        passwords("secret1", "secret2", "secret3");
        waitShows(activity.getString(R.string.login_err_pass_verify));
        passwords("wrong12", "secret2", "secret2");
        waitShows("Current password is incorrect.");
        // The server's error is answered before the valid attempt is made.
        press();
        passwords("secret1", "secret2", "secret2");
        waitShows(activity.getString(R.string.msg_change_pass_success));
        waitFor(ProfileScreen.class);
        // A successful change is also stored in SettingPrefs, and the server then accepts the new
        // password at login.
        assertEquals("secret2", new SettingPrefs_(activity).password().get());
        assertTrue(get("/user/login?username=" + name + "&password=secret2").contains("\"success\":1"));
    }

    @Test
    public void pickedAvatarIsUploadedFromProfileAndSideMenu() {
        loginNew();
        // Granting the read permission first lets ImageUtil.verifyStoragePermissions answer true,
        // so the pick intent is started instead of a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageView profileAvatar = (ImageView) openProfile().getView().findViewById(R.id.imvAvatar);
        click(R.id.tvnChangeAvatar);
        // Each pick uses a different size, 7×5 and then 9×4, so the second check can tell the new
        // bitmap from the first.
        pickImage(7, 5, profileAvatar);
        ImageView menuAvatar = (ImageView) activity.findViewById(R.id.imageViewUserAvatar);
        // The side menu's avatar starts the same pick and upload flow.
        menuAvatar.performClick();
        pickImage(9, 4, menuAvatar);
    }

    @Test
    public void buyingABookIsVerifiedOnTheServer() {
        guest();
        // As a guest, tapping read on book 13 asks for a login first.
        openDocument(13);
        click(R.id.btnRead);
        waitShows(activity.getString(R.string.msg_request_login));

        loginNew();
        openDocument(13);
        waitUntil(() -> top().getView().findViewById(R.id.btnRead).isEnabled());
        click(R.id.btnRead);
        waitShows(activity.getString(R.string.msg_need_payment));
        press();
        String paymentId = "PAY-BOOK-" + System.nanoTime();
        // The first confirmation carries an id the server has not marked completed, so the app
        // reports the payment as not completed. The amount asked is the book's price, 1.99.
        assertEquals("1.99", amount(pay(paymentId)));
        waitShows(activity.getString(R.string.msg_payment_not_completed));
        press();

        // After the same id is marked completed, paying again with it succeeds, and the reader
        // opens after the Wi-Fi notice.
        server.completePayment(paymentId);
        click(R.id.btnRead);
        waitShows(activity.getString(R.string.msg_need_payment));
        press();
        pay(paymentId);
        waitShows(activity.getString(R.string.msg_payment_successfully));
        waitShows(activity.getString(R.string.msg_notice_wifi));
        press();
        waitFor(ProductReaderScreen.class);

        // Two backs leave the reader and the detail screen for home. When book 13 is reopened,
        // read goes straight to the Wi-Fi notice without asking for payment, so the purchase is
        // remembered.
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(HomeScreen.class);
        openDocument(13);
        waitUntil(() -> top().getView().findViewById(R.id.btnRead).isEnabled());
        click(R.id.btnRead);
        waitShows(activity.getString(R.string.msg_notice_wifi));
    }

    @Test
    public void premiumFromTheLicencesPage() {
        guest();
        menu(R.string.menu_info);
        // showPremiumPackage calls the page's JavaScript bridge; for a guest this only asks for a
        // login.
        showPremiumPackage();
        waitShows(activity.getString(R.string.msg_request_login));

        loginNew();
        menu(R.string.menu_info);
        showPremiumPackage();
        // Pressing OK in the package dialog with nothing chosen brings up the choose-a-package
        // message.
        press();
        waitShows("Please choose a premium package");
        showPremiumPackage();
        // Index 1 is the second entry of AppConstant.PREMIUM_PACKAGES, six months at 24.99, and
        // the PayPal amount must match it.
        choose(1);
        String paymentId = "PAY-PREMIUM-" + System.nanoTime();
        // Here the id is completed before paying, so the first confirmation already succeeds.
        server.completePayment(paymentId);
        assertEquals("24.99", amount(pay(paymentId)));
        waitShows(activity.getString(R.string.msg_payment_successfully));
        assertTrue(account().isPremium);
        press();
        // Once the account is premium, the bridge no longer offers packages and says the account
        // is premium instead.
        showPremiumPackage();
        waitShows("Currently, your account is premium");
    }

    @Test
    public void premiumFromTheProfileShowsItsDetail() {
        loginNew();
        openProfile();
        click(R.id.tvnUpdateToPremium);
        // Index 0 is the one-month package at 4.99.
        choose(0);
        String paymentId = "PAY-PREMIUM-" + System.nanoTime();
        server.completePayment(paymentId);
        assertEquals("4.99", amount(pay(paymentId)));
        waitShows(activity.getString(R.string.msg_payment_successfully));
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.tvnVip).getVisibility());
        assertEquals(activity.getString(R.string.premium_account_on), text(R.id.tvnPremiumState));
        // The remaining time is checked only by its prefix, because a month just bought leaves
        // just under thirty days. With DataUtil.getTimeRemain's arithmetic, 43199 minutes reads as
        // 29 days (43199/1440), 23 hours (719 % 24) and 59 minutes. The minutes are left unchecked
        // as they drift.
        assertTrue(text(R.id.tvnStatus).startsWith("29 days 23 hours"));

        // On a premium account the same entry opens the premium detail. Its start and end must
        // match the server's premium record for the user.
        click(R.id.tvnUpdateToPremium);
        waitFor(PremiumDetailScreen.class);
        assertEquals("1 Month", text(R.id.tvnPackageName));
        assertEquals("$4.99", text(R.id.tvnPackagePrice));
        String premium = get("/payment/premium?user_id=" + account().id);
        assertTrue(premium.contains("\"start_pay\":\"" + text(R.id.tvnStartAt) + "\",\"end_pay\":\"" + text(R.id.tvnFinishAt) + "\""));
        assertTrue(text(R.id.tvnRemain).startsWith("29 days 23 hours"));
    }

    @Test
    public void paymentHistoryListsBookAndPremiumPayments() {
        loginNew();
        // Two payments are recorded straight on the server, book first: document 2 at 1.99, then
        // package 3, one year at 44.99.
        paid("type=BOOK_PAY&documentId=2");
        paid("type=USER_PAY&package=3");
        openProfile();
        click(R.id.tvnPurchaseHistory);
        ListView list = pullList(waitFor(PaymentHistoryScreen.class)).getRefreshableView();
        waitUntil(() -> rows(list, R.id.tvnDescription).size() == 2);
        // The later payment must come first in the history list.
        assertEquals(Arrays.asList("You charge $44.99 for update to premium package: 1 Year", "You charge $1.99 for book: Winter Orchard"),
                rows(list, R.id.tvnDescription));
    }

    @Test
    public void purchasedBooksNeedALoginThenOpenThePaidBook() {
        guest();
        menu(R.string.menu_purchase_history);
        waitFor(PurchasedBooksScreen.class);
        // A guest sees the login request as the screen's message instead of a list.
        assertEquals(activity.getString(R.string.msg_request_login), text(R.id.tvnMessage));

        loginNew();
        paid("type=BOOK_PAY&documentId=9");
        menu(R.string.menu_purchase_history);
        ListView list = pullList(waitFor(PurchasedBooksScreen.class)).getRefreshableView();
        waitUntil(() -> rows(list, R.id.tvnName).equals(Collections.singletonList("The Last Ferry")));
        // Position 1 is the list's first item after its header row.
        list.performItemClick(null, 1, 1);
        waitFor(ProductDetailScreen.class);
        assertEquals("The Last Ferry", text(R.id.tvnTitle));

        // Offline, a pull-down fails with its message and the list stops refreshing.
        activity.onBackPressed();
        PullToRefreshListView pulled = pullList(waitFor(PurchasedBooksScreen.class));
        waitUntil(() -> rows(pulled.getRefreshableView(), R.id.tvnName).size() == 1);
        offline();
        failedPull(pulled, false);
    }

    @Test
    public void sideMenuEntriesOpenTheirScreensHighlighted() {
        loginNew();
        Object[][] entries = {{R.string.menu_book, BookScreen.class}, {R.string.menu_story, StoryScreen.class},
                {R.string.menu_purchase_history, PurchasedBooksScreen.class}, {R.string.menu_info, PremiumLicensesScreen.class},
                {R.string.menu_condition, ConditionScreen.class}, {R.string.menu_home, HomeScreen.class}};
        // Each entry must open its screen and be the only highlighted row in the menu. Home comes
        // last, so the loop also checks coming back to it.
        for (Object[] entry : entries) {
            menu((Integer) entry[0]);
            waitFor((Class<?>) entry[1]);
            assertEquals(Collections.singletonList(activity.getString((Integer) entry[0])), highlighted());
        }
        // Contact, share and donate open other apps instead of screens. Contact and share go
        // through a chooser; donate is a plain view intent for the donate link.
        menu(R.string.menu_contact);
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.email_contact), mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        menu(R.string.menu_share);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(AppConstant.URL_STORE_SHARE, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.string.menu_donate);
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals(AppConstant.URL_DONATE, donate.getDataString());
    }

    // ---- helpers

    /** Records a book or premium payment on the server for the account, with a payment id this test marks completed. */
    private void paid(String what) {
        // nanoTime keeps each payment id distinct within one run.
        String paymentId = "PAY-" + System.nanoTime();
        server.completePayment(paymentId);
        assertTrue(get("/payment/verify?paymentId=" + paymentId + "&user_id=" + account().id + "&" + what).contains("\"status\":1"));
    }

    private void passwords(String current, String password, String confirm) {
        type(R.id.edtCurrentPass, current);
        type(R.id.edtNewPass, password);
        type(R.id.edtConfirmPass, confirm);
        click(R.id.btnChangePass);
    }

    /** Opens the side menu and taps the entry. */
    private void menu(int title) {
        // onOpenSlidingMenu toggles the drawer, so calling menu while the drawer is already open
        // would close it instead.
        activity.onOpenSlidingMenu();
        tapMenuEntry(title);
    }

    /** The side menu's entries shown highlighted. */
    private List<String> highlighted() {
        // The menu marks its current entry through the row's activated state.
        return rows((ListView) activity.findViewById(R.id.lvnSlidingMenu), R.id.tvnTitle, true);
    }

    /** The intent the last started chooser offers. */
    private Intent chosen() {
        // Contact and share are wrapped in a chooser; the intent inside it is the one the test
        // checks.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private List<String> rows(ListView list, int id) {
        return rows(list, id, false);
    }

    /** The texts of the view with the id in the list's rows (only the highlighted ones, if asked), as the adapter draws them. */
    private List<String> rows(ListView list, int id, boolean highlightedOnly) {
        List<String> texts = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // getView with no recycled view draws each row afresh. Items that answer null, as header
        // and footer positions do in a HeaderViewListAdapter, are passed over.
        for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
            if (adapter.getItem(p) == null) continue;
            View row = adapter.getView(p, null, list);
            if (!highlightedOnly || row.isActivated()) texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Calls the premium page's JavaScript bridge as its button does. */
    private void showPremiumPackage() {
        WebView web = (WebView) waitFor(PremiumLicensesScreen.class).getView().findViewById(R.id.webView);
        // The page must be the bundled premium page, whose button calls this bridge method. Idling
        // the main looper then runs whatever the call posted.
        assertEquals("file:///android_asset/premium_account.html", shadowOf(web).getLastLoadedUrl());
        ((PremiumLicensesScreen.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).showPremiumPackage();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the premium package in the showing package dialog and presses OK. */
    private void choose(int index) {
        ListView packages = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // performItemClick selects the package as a tap would, and press then confirms it.
        packages.performItemClick(null, index, index);
        press();
    }

    /** Taps the document in home's lists; waits for its detail. */
    private void openDocument(int id) {
        waitUntil(() -> {
            // Home's pages are child fragments. Pages that are null or not yet given a view are
            // skipped, and the search repeats until the document appears in some page's list.
            for (Fragment page : top().getChildFragmentManager().getFragments()) {
                if (page == null || page.getView() == null) continue;
                ListView list = pullList(page).getRefreshableView();
                for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                    Object item = list.getAdapter().getItem(p);
                    if (item instanceof HomeModel && ((HomeModel) item).productModel.id == id) {
                        // p counts the list's own adapter, headers included, so it is the position
                        // of the item that was found.
                        list.performItemClick(null, p, p);
                        return true;
                    }
                }
            }
            return false;
        });
        waitFor(ProductDetailScreen.class);
    }

    private String amount(PayPalPayment payment) {
        return payment.toJSONObject().optString("amount");
    }

    /** Hands the started PayPal screen's confirmation of the payment id back as PayPal would; answers the payment it was started with. */
    private PayPalPayment pay(String paymentId) {
        // The app must have started PayPal's PaymentActivity for a result, with a configuration
        // attached and a processable payment.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        PayPalPayment payment = started.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        assertNotNull(started.intent.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION));
        assertTrue(payment.isProcessable());
        try {
            // The proof and the confirmation are built through their declared constructors, opened
            // with setAccessible. The proof's state is approved and its id is the given one, so
            // the outcome rests on whether the server has marked that id completed.
            Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
            Constructor<PaymentConfirmation> confirm = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
            proof.setAccessible(true);
            confirm.setAccessible(true);
            PaymentConfirmation confirmation = confirm.newInstance(PayPalConfiguration.ENVIRONMENT_NO_NETWORK, payment,
                    proof.newInstance("approved", paymentId, "2024-01-01T00:00:00Z", payment.toJSONObject().optString("intent"), null));
            // Delivering RESULT_OK with the confirmation extra is how the app receives the payment
            // back from PayPal.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return payment;
    }

    /** Answers the started image pick with a w x h picture; waits for it on the server, as the account's avatar, and in the view. */
    private void pickImage(int w, int h, ImageView view) {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The width is part of the URI, so each pick has its own address.
        Uri uri = Uri.parse("content://gallery.test/picked/" + w);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
            // The shadow content resolver hands these PNG bytes to whatever opens the URI, as
            // ImageUtil.getOutputMediaFile does when it copies the pick.
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            String before = account().urlAvata;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            // The avatar link must change from the one held before, point under the server's
            // avatar path for this user, and serve back exactly the uploaded PNG bytes.
            waitUntil(() -> account().urlAvata != null && !account().urlAvata.equals(before));
            assertTrue(account().urlAvata.startsWith(server.getUrl() + "/avatar/" + account().id));
            try (InputStream in = new URL(account().urlAvata).openStream()) {
                assertArrayEquals(png.toByteArray(), in.readAllBytes());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Finally, the view must show a bitmap of the picked size.
        waitUntil(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == w
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() == h);
    }

    private String loginNew() {
        String name = registerUser();
        // Every user is registered with the password secret1, which the password and login checks
        // above rely on.
        login(name, "secret1");
        return name;
    }

    private AccountModel account() {
        // The account the app keeps in MainApplication; it is null while nobody is logged in.
        return ((MainApplication) activity.getApplication()).getAccountModel();
    }

    /** Taps "My account" in the side menu's header. */
    private ProfileScreen openProfile() {
        activity.onOpenSlidingMenu();
        activity.findViewById(R.id.slideMenu).findViewById(R.id.tvnChangePass).performClick();
        return waitFor(ProfileScreen.class);
    }
}
