/*
 * Drives the app the way a user browses and reads, and checks each screen against what the backend
 * returns to direct HTTP calls. Each test starts the app through the base class and reaches a
 * screen by taps: the side menu, search, or a list row. It then compares rows read from the
 * screen's own list adapter with rows built from the server's JSON, both in the form name/view
 * count/author. Helpers simulate pulls, network state and drawer motion, and waiting runs the main
 * looper so server answers get delivered. All tests share one server, so counts are read from it
 * fresh rather than assumed.
 */
package org.galnedor.galnedor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.view.fragment.BookScreen;
import org.galnedor.galnedor.app.view.fragment.ConditionScreen;
import org.galnedor.galnedor.app.view.fragment.HomeScreen;
import org.galnedor.galnedor.app.view.fragment.LoginScreen;
import org.galnedor.galnedor.app.view.fragment.PremiumLicensesScreen;
import org.galnedor.galnedor.app.view.fragment.ProductDetailScreen;
import org.galnedor.galnedor.app.view.fragment.ProductReaderScreen;
import org.galnedor.galnedor.app.view.fragment.RegisterScreen;
import org.galnedor.galnedor.app.view.fragment.SearchScreen;
import org.galnedor.galnedor.app.view.fragment.StoryScreen;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing and reading as a user does it, on the screens, against the stand-in backend: home,
 * books and stories, search, a document's detail, the reader, terms and about.
 */
public class BrowseTest extends AppTestBase {

    // ---- 1. Home

    @Test
    public void homeTabsListTheServersDocumentsOpenDetailsAndShowReloadedListsAfterPullDown() {
        // Home is reached as a guest. The three keys name the home answer's arrays for the tabs in
        // order, from tab 0 to tab 2.
        HomeScreen home = guest();
        String[] keys = {"truyen-moi", "sach-moi", "doc-nhieu-nhat"};
        // The lists are taken from the server before any view is counted, so they match what home
        // loaded on start.
        JsonObject before = serverData("/document/home");
        for (int tab = 0; tab < keys.length; tab++) {
            selectTab(home, tab);
            // waitRows waits until at least that many rows show and no loading dialog is up. The
            // whole list must then equal the server's, order included.
            assertEquals(rowsOf(before.getAsJsonArray(keys[tab])), waitRows(page(home), before.getAsJsonArray(keys[tab]).size()));
        }

        // Others read: the server counts a view of the first document of each tab.
        for (String key : keys) get("/document/view?id=" + before.getAsJsonArray(key).get(0).getAsJsonObject().get("id").getAsInt());
        // Each row string holds the view count, so after one more view on each tab's first
        // document the rows can no longer equal the earlier ones.
        JsonObject after = serverData("/document/home");
        for (String key : keys) assertNotEquals(rowsOf(before.getAsJsonArray(key)), rowsOf(after.getAsJsonArray(key)));

        // Pull down on the first tab (the most read tab's page is then off screen): every tab shows the new lists.
        selectTab(home, 0);
        // Only the first tab's list is pulled down. The other tabs are checked without a pull of
        // their own, so this one reload must refresh all three.
        PullToRefreshListView pulled = pullList(page(home));
        assertTrue(pull(pulled, false));
        // The wait ends only once refreshing stops and the first tab's rows equal the new server
        // list.
        waitUntil(() -> !pulled.isRefreshing() && rows(page(home)).equals(rowsOf(after.getAsJsonArray(keys[0]))));
        // The loop ends with tab 2 selected, which the tap below relies on.
        for (int tab = 0; tab < keys.length; tab++) {
            selectTab(home, tab);
            assertEquals(rowsOf(after.getAsJsonArray(keys[tab])), rows(page(home)));
        }

        // Tapping a document opens its detail.
        tapRow(page(home), 1);
        waitFor(ProductDetailScreen.class);
        // Index 1 on tab 2 is the second document of keys[2] in the reloaded list.
        assertEquals(after.getAsJsonArray(keys[2]).get(1).getAsJsonObject().get("display_name").getAsString(), text(R.id.tvnTitle));
        // Back must bring home to the top again.
        activity.onBackPressed();
        waitFor(HomeScreen.class);
    }

    // ---- 2. Books and Stories

    @Test
    public void booksNewestAndFeaturedTabsLoadMoreOnPullUp() {
        // openFromSideMenu starts as a guest and switches to Books through the drawer.
        BookScreen books = openFromSideMenu(R.string.menu_book, BookScreen.class);
        assertEquals("Books", text(R.id.tvnTitle));
        // New books, then featured books: a pull-up adds the server's next page.
        String[] paths = {"/document/newest?type=BOOK&page=", "/document/featured?type=BOOK&page="};
        // For each tab the first page is checked, then the server's second page is appended to the
        // same expected list. The pull-up must therefore keep the old rows and add the new ones
        // after them.
        for (int tab = 0; tab < 2; tab++) {
            selectTab(books, tab);
            // rowsOf returns a new ArrayList, which is why addAll on it works below.
            List<String> expected = rowsOf(serverData(paths[tab] + 1).getAsJsonArray("data"));
            assertEquals(expected, waitRows(page(books), expected.size()));
            expected.addAll(rowsOf(serverData(paths[tab] + 2).getAsJsonArray("data")));
            PullToRefreshListView list = pullList(page(books));
            assertTrue(pull(list, true));
            assertEquals(expected, waitRows(page(books), expected.size()));
            // The refreshing state must also end after the rows arrive.
            waitUntil(() -> !list.isRefreshing());
        }

        // Offline, a pull either way fails with its message and stops refreshing; a pull-down leaves no old rows.
        offline();
        // offline() clears the active network for the rest of the test, so both tabs fail the same
        // way.
        for (int tab = 0; tab < 2; tab++) {
            selectTab(books, tab);
            PullToRefreshListView list = pullList(page(books));
            failedPull(list, true);
            failedPull(list, false);
            // rows skips headers and footers, so empty here means no document rows at all.
            assertTrue(rows(page(books)).isEmpty());
            // The adapter's count and the list view's own count must agree, so the view has caught
            // up with its adapter's change.
            assertEquals(list.getRefreshableView().getAdapter().getCount(), list.getRefreshableView().getCount());
        }
    }

    @Test
    public void leavingBooksBeforeItsListsArriveKeepsTheAppRunningAndStoriesShowsItsLists() {
        // Starting as a guest puts home on top, which sideMenu needs in order to pick the menu
        // button.
        guest();
        StoryScreen stories;
        synchronized (server) { // the server's answers wait until the lock is let go
            // Books is opened and then left for Stories while the server's monitor is held. Books'
            // requests therefore get their answers only after the screen is gone.
            sideMenu(R.string.menu_book, BookScreen.class);
            stories = sideMenu(R.string.menu_story, StoryScreen.class);
        }
        // Once the lock is released, both Stories tabs must still fill with the server's first
        // pages: newest on tab 0, featured on tab 1.
        String[] paths = {"/document/newest?type=STORY&page=1", "/document/featured?type=STORY&page=1"};
        for (int tab = 0; tab < 2; tab++) {
            selectTab(stories, tab);
            List<String> expected = rowsOf(serverData(paths[tab]).getAsJsonArray("data"));
            assertEquals(expected, waitRows(page(stories), expected.size()));
        }
    }

    @Test
    public void storiesSubMenuListsCategoriesAndShowsACategoryPageByPageThenAllGoesBack() {
        // The stand-in's story categories have one page each; paging is shown on Books (Novels).
        StoryScreen stories = openFromSideMenu(R.string.menu_story, StoryScreen.class);
        // Tapping the header title opens the category sub-menu.
        click(R.id.tvnTitle);
        List<String> expectedMenu = new ArrayList<>();
        // The sub-menu's first entry is All, followed by the server's categories in the order the
        // server returns them.
        expectedMenu.add("All");
        for (JsonElement c : serverArray("/category?type=STORY")) expectedMenu.add(c.getAsJsonObject().get("display_name").getAsString());
        ListView subMenu = (ListView) stories.getView().findViewById(R.id.lvnSubMenu);
        assertTrue(subMenu.isShown());
        assertEquals(expectedMenu, subMenuNames(subMenu));

        // Fairy Tales: one page, its documents.
        int fairyTales = expectedMenu.indexOf("Fairy Tales");
        // Tapping a category must hide the sub-menu and put the category's name in the header.
        subMenu.performItemClick(subMenu.getAdapter().getView(fairyTales, null, subMenu), fairyTales, 0);
        assertFalse(subMenu.isShown());
        assertEquals("Fairy Tales", text(R.id.tvnTitle));
        // The sub-menu index is one more than the server array index because All comes first. For
        // example, sub-menu entry 3 is server category 2.
        int id = serverArray("/category?type=STORY").get(fairyTales - 1).getAsJsonObject().get("id").getAsInt();
        JsonObject first = serverData("/document/category?id=" + id + "&page=1");
        List<String> expected = rowsOf(first.getAsJsonArray("data"));
        PullToRefreshListView list = categoryList(stories);
        assertEquals(expected, waitRows(list.getRefreshableView(), expected.size()));
        assertTrue(list.isShown());
        // total is the page count, here 1, so the list takes no pull from the end.
        assertEquals(1, first.get("total").getAsInt());
        assertFalse("one page: nothing more to pull", pull(list, true));

        // "All" goes back to the tabs.
        click(R.id.tvnTitle);
        // Entry 0, All, hides the category list and shows the tabs again under the screen's own
        // title.
        subMenu.performItemClick(subMenu.getAdapter().getView(0, null, subMenu), 0, 0);
        assertEquals("Stories", text(R.id.tvnTitle));
        assertFalse(list.isShown());
        assertTrue(stories.getView().findViewById(R.id.pager).isShown());
        // The featured tab must still load after returning from a category.
        selectTab(stories, 1);
        List<String> featured = rowsOf(serverData("/document/featured?type=STORY&page=1").getAsJsonArray("data"));
        assertEquals(featured, waitRows(page(stories), featured.size()));
    }

    @Test
    public void booksCategoryLoadsPageByPageUntilTheLast() {
        BookScreen books = openFromSideMenu(R.string.menu_book, BookScreen.class);
        click(R.id.tvnTitle);
        ListView subMenu = (ListView) books.getView().findViewById(R.id.lvnSubMenu);
        List<String> names = subMenuNames(subMenu);
        // indexOf gives -1 if Novels is missing. The check requires a real category after All at
        // index 0.
        int novels = names.indexOf("Novels");
        assertTrue(novels > 0);
        subMenu.performItemClick(subMenu.getAdapter().getView(novels, null, subMenu), novels, 0);
        // novels - 1 maps from the sub-menu, past All, to the server's array.
        int id = serverArray("/category?type=BOOK").get(novels - 1).getAsJsonObject().get("id").getAsInt();
        JsonObject first = serverData("/document/category?id=" + id + "&page=1");
        // Two pages: the first pull-up loads page 2 and the next pull is refused.
        assertEquals(2, first.get("total").getAsInt());
        List<String> expected = rowsOf(first.getAsJsonArray("data"));
        PullToRefreshListView list = categoryList(books);
        assertEquals(expected, waitRows(list.getRefreshableView(), expected.size()));
        // A failed pull-up while offline comes first. The pull after it, back online, must still
        // load page 2 onto the first page's rows.
        failedPullUpStopsRefreshing(list);

        assertTrue(pull(list, true));
        expected.addAll(rowsOf(serverData("/document/category?id=" + id + "&page=2").getAsJsonArray("data")));
        assertEquals(expected, waitRows(list.getRefreshableView(), expected.size()));
        waitUntil(() -> !list.isRefreshing());
        assertFalse("the last page: nothing more to pull", pull(list, true));

        // A document of the category opens its detail.
        tapRow(list.getRefreshableView(), expected.size() - 1);
        waitFor(ProductDetailScreen.class);
        // Rows are name/views/author, so the part before the first slash is the document's name.
        assertEquals(expected.get(expected.size() - 1).split("/")[0], text(R.id.tvnTitle));
    }

    // ---- 3. Search

    @Test
    public void searchWithAnEmptyFieldShowsItsAlert() {
        // openSearch starts as a guest and opens search from home.
        SearchScreen search = openSearch();
        // Tapping search with nothing typed must raise the input alert and leave the result count
        // hidden.
        click(R.id.tvnSearch);
        waitShows(activity.getString(R.string.search_err_input));
        assertFalse(search.getView().findViewById(R.id.tvnCountSearch).isShown());
    }

    @Test
    public void searchShowsTheCountAndTheResultsAndMoreOnPullUp() {
        SearchScreen search = openSearch();
        type(R.id.edtSearch, "novel");
        ((EditText) search.getView().findViewById(R.id.edtSearch)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The editor's Done action starts the search, and the expected first page comes from the
        // same query sent to the server.
        JsonObject first = serverData("/document/search?keyword=novel&page=1");
        List<String> expected = rowsOf(first.getAsJsonArray("data"));
        PullToRefreshListView list = (PullToRefreshListView) search.getView().findViewById(R.id.pullLvnDocument);
        assertEquals(expected, waitRows(list.getRefreshableView(), expected.size()));
        // The count label reads the server's items total followed by results.
        assertEquals(first.get("items").getAsInt() + " results", text(R.id.tvnCountSearch));
        // At least 11 results, so the pull-up below has more to load.
        assertTrue(first.get("items").getAsInt() > 10);
        failedPullUpStopsRefreshing(list);

        assertTrue(pull(list, true));
        expected.addAll(rowsOf(serverData("/document/search?keyword=novel&page=2").getAsJsonArray("data")));
        assertEquals(expected, waitRows(list.getRefreshableView(), expected.size()));
        // After two pages every result shows: items equals the row count.
        assertEquals(first.get("items").getAsInt(), expected.size());
        waitUntil(() -> !list.isRefreshing());
        assertFalse("all shown: nothing more to pull", pull(list, true));
    }

    @Test
    public void searchWithNoResultShowsItsMessage() {
        openSearch();
        type(R.id.edtSearch, "no such words");
        click(R.id.tvnSearch);
        waitShows(activity.getString(R.string.search_null_result));
        // With no hit the count label still shows, reading 0 results.
        assertEquals("0 results", text(R.id.tvnCountSearch));
    }

    @Test
    public void aDetailsTagAndAuthorOpenASearchForThem() {
        // The document is looked up by name on the server, so its id and counts come from live
        // data.
        JsonObject doc = serverDocument("The Silent River");
        openDetail(doc);
        // Tapping the tag line opens a search with the whole tag text as its keyword.
        click(R.id.tvnTag);
        waitFor(SearchScreen.class);
        assertEquals("novel,river", text(R.id.edtSearch));
        // The comma is sent URL-encoded as %2C. The search for both tags finds exactly one
        // document.
        List<String> expected = rowsOf(serverData("/document/search?keyword=novel%2Criver&page=1").getAsJsonArray("data"));
        assertEquals(expected, waitRows(pullList(top()).getRefreshableView(), expected.size()));
        assertEquals(1, expected.size());

        // Back returns from the tag search to the detail, so its author line can be tapped next.
        activity.onBackPressed();
        waitFor(ProductDetailScreen.class);
        click(R.id.tvnAuthor);
        waitFor(SearchScreen.class);
        assertEquals("Anna Berg", text(R.id.edtSearch));
        // The space in the author's name is sent as a plus. This author has three documents.
        expected = rowsOf(serverData("/document/search?keyword=Anna+Berg&page=1").getAsJsonArray("data"));
        assertEquals(expected, waitRows(pullList(top()).getRefreshableView(), expected.size()));
        assertEquals(3, expected.size());
    }

    // ---- 4. Product detail

    @Test
    public void detailShowsTheDocumentCountsTheViewAndSharesLikesAndLinksToVip() {
        // A paid document. Its view count is read before the detail opens so the increase can be
        // checked.
        JsonObject paid = serverDocument("Winter Orchard");
        int views = paid.get("view_count").getAsInt();
        openDetail(paid);
        assertEquals("Winter Orchard", text(R.id.tvnTitle));
        assertEquals("$1.99", text(R.id.tvnPrice));
        assertEquals("Tom Hale", text(R.id.tvnAuthor));
        assertEquals("novel,winter", text(R.id.tvnTag));
        assertEquals("Winter Orchard is a book by Tom Hale.\n\nTags: novel,winter.", text(R.id.tvnDescription).trim());
        // The premium state reads as off, since openDetail enters as a guest.
        assertEquals(activity.getString(R.string.premium_account_off), text(R.id.tvnPremiumState));
        // Opening the detail counts one view on the server. The wait polls the server until the
        // count is exactly one higher.
        waitUntil(() -> serverDocument("Winter Orchard").get("view_count").getAsInt() == views + 1);

        click(R.id.btnShare);
        // Share starts a chooser that wraps an ACTION_SEND intent, with the store link as text and
        // the title as subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(AppConstant.URL_STORE_SHARE, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Winter Orchard", share.getStringExtra(Intent.EXTRA_SUBJECT));

        click(R.id.btnLike);
        // After half a second of looper time no loading dialog may remain, and the detail must
        // still be on top.
        idle();
        assertFalse("no loading left", loadingShows());
        assertTrue(top() instanceof ProductDetailScreen);

        // The VIP row opens the premium screen, and back returns to the detail.
        click(R.id.linearVIP);
        waitFor(PremiumLicensesScreen.class);
        activity.onBackPressed();
        waitFor(ProductDetailScreen.class);
    }

    @Test
    public void detailOfAFreeDocumentWithoutAuthorShowsFreeAndNotKnown() {
        // This document shows Free as its price and Not known as its author.
        openDetail(serverDocument("A Year of Lanterns"));
        assertEquals("Free", text(R.id.tvnPrice));
        assertEquals("Not known", text(R.id.tvnAuthor));
        // Tapping an unknown author must not start a search: the detail stays on top after idling.
        click(R.id.tvnAuthor);
        idle();
        assertTrue("no search for an unknown author", top() instanceof ProductDetailScreen);
    }

    // ---- 5. Read

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readingAFreeDocumentOffWifiShowsTheNoticeThenTheServersPagesWithSeekBarAndPageField() throws Exception {
        // The server's page count sets the pager's size and the seek bar's maximum.
        JsonObject doc = serverDocument("The Silent River");
        int pages = doc.get("number_pages").getAsInt();
        openDetail(doc);
        // The test sets no wifi network, so Read must first show the wifi notice and keep the
        // detail on top until the notice is accepted.
        click(R.id.btnRead);
        AlertDialog notice = waitDialog(activity.getString(R.string.msg_notice_wifi));
        assertTrue(top() instanceof ProductDetailScreen);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ProductReaderScreen reader = waitFor(ProductReaderScreen.class);
        assertEquals("The Silent River", text(R.id.tvnHeaderTitle));
        ViewPager pager = (ViewPager) reader.getView().findViewById(R.id.pager);
        assertEquals(pages, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Page index 0 is checked against the server's image for page 0.
        assertShowsServerPage(pager, doc, 0);

        // The seek bar: dragged to page 3 and let go.
        SeekBar seekBar = (SeekBar) reader.getView().findViewById(R.id.sbnPage);
        EditText pageField = (EditText) reader.getView().findViewById(R.id.tvnPage);
        assertEquals(pages, seekBar.getMax());
        // The listener is driven by hand, as a drag would drive it: start tracking, set progress
        // to 3, stop tracking.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3);
        seek.onStopTrackingTouch(seekBar);
        idle();
        // Progress counts pages from 1 and the pager counts from 0, so progress 3 shows item 2.
        // The field's hint reads 3 over the page count.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, seekBar.getProgress());
        assertEquals("3/" + pages, pageField.getHint().toString());
        assertShowsServerPage(pager, doc, 2);

        // The page-number field: page 5.
        pageField.setText("5");
        // Typing 5 and pressing Done moves to item 4 and sets progress to 5.
        pageField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(5, seekBar.getProgress());
        assertEquals("5/" + pages, pageField.getHint().toString());
        assertShowsServerPage(pager, doc, 4);

        // Swiping back a page moves the seek bar with it.
        pager.setCurrentItem(3);
        // Setting item 3 directly, as a swipe would, must update progress to 4 and the hint to 4
        // over the total.
        idle();
        assertEquals(4, seekBar.getProgress());
        assertEquals("4/" + pages, pageField.getHint().toString());
    }

    @Test
    public void readingOnWifiOpensTheReaderStraightAway() {
        // A connected wifi network skips the notice, so the reader opens at once.
        setWifi(true);
        openDetail(serverDocument("Glass Harbour"));
        click(R.id.btnRead);
        waitFor(ProductReaderScreen.class);
        assertEquals("Glass Harbour", text(R.id.tvnHeaderTitle));
    }

    @Test
    public void readingADocumentWithoutPagesShowsTheMessageAndGoesBack() {
        setWifi(true);
        // This document has no pages. The reader opens, shows the not-updated message, and
        // accepting it returns to the detail.
        openDetail(serverDocument("Paper Birds"));
        click(R.id.btnRead);
        waitFor(ProductReaderScreen.class);
        AlertDialog message = waitDialog(activity.getString(R.string.not_update));
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(ProductDetailScreen.class);
        assertEquals("Paper Birds", text(R.id.tvnTitle));
    }

    // ---- 6. Terms and About

    @Test
    public void termsFromTheSideMenuLoadTheServersPage() {
        ConditionScreen terms = openFromSideMenu(R.string.menu_condition, ConditionScreen.class);
        assertLoadsTerms(terms);
    }

    @Test
    public void termsFromRegisterLoadTheServersPageAndGoBack() {
        // This test starts without logging in or entering as a guest: the login screen links to
        // register, and register links to terms.
        launch();
        waitFor(LoginScreen.class);
        click(R.id.tvnRegister);
        waitFor(RegisterScreen.class);
        click(R.id.tvnDieukhoan);
        ConditionScreen terms = waitFor(ConditionScreen.class);
        assertLoadsTerms(terms);
        // The header's left image acts as back and must return to register.
        click(R.id.imvHeaderLeft);
        waitFor(RegisterScreen.class);
    }

    @Test
    public void aboutFromTheSideMenuOpensThePremiumLicencesPage() throws Exception {
        PremiumLicensesScreen about = openFromSideMenu(R.string.menu_info, PremiumLicensesScreen.class);
        assertEquals("Premium Account", text(R.id.tvnHeaderTitle));
        WebView web = (WebView) about.getView().findViewById(R.id.webView);
        // The web view is given the asset address of the page.
        assertEquals("file:///android_asset/premium_account.html", shadowOf(web).getLastLoadedUrl());
        // The asset itself must contain the text Android.showPremiumPackage.
        try (InputStream in = activity.getAssets().open("premium_account.html")) {
            assertTrue(new String(readAll(in), "UTF-8").contains("Android.showPremiumPackage"));
        }
    }

    // ---- helpers: screens

    /** From home: opens the side menu and taps the entry with this title. */
    private <T> T openFromSideMenu(int title, Class<T> screen) {
        // guest puts home on top, where sideMenu picks home's menu button.
        guest();
        return sideMenu(title, screen);
    }

    /** Opens the side menu and taps the entry with this title. */
    private <T> T sideMenu(int title, Class<T> screen) {
        click(top() instanceof HomeScreen ? R.id.btnMenu : R.id.imbMenu); // home's button, or a list screen's header one
        // The drawer must be fully open before an entry is tapped, and fully closed once the new
        // screen is up.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        settle(drawer, true);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        tapMenuEntry(title);
        T result = waitFor(screen);
        // settle with false waits after the screen switch for the drawer to slide shut.
        // isDrawerVisible being false means the drawer is completely off screen.
        settle(drawer, false);
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        return result;
    }

    /**
     * Lets the drawer slide to where it goes: its animation moves as the window is drawn, which
     * nothing does here on its own, so frames are drawn until it rests.
     */
    private void settle(DrawerLayout drawer, boolean open) {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a root not yet laid out still gets a 1x1
        // frame to draw into.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // The loop stops once both open and visible match the goal, or after 200 frames of 16 ms
        // each, which is 3.2 seconds of looper time.
        for (int i = 0; i < 200 && (drawer.isDrawerOpen(Gravity.START) != open || drawer.isDrawerVisible(Gravity.START) != open); i++) {
            root.draw(new android.graphics.Canvas(frame));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        // A final half second of idling lets work queued when the drawer stops run.
        idle();
    }

    private SearchScreen openSearch() {
        guest();
        click(R.id.btnSearch);
        return waitFor(SearchScreen.class);
    }

    /** Finds the document through the search screen and taps it: its detail. */
    private ProductDetailScreen openDetail(JsonObject doc) {
        // The detail is reached through search by the document's exact name.
        SearchScreen search = openSearch();
        String name = doc.get("display_name").getAsString();
        type(R.id.edtSearch, name);
        click(R.id.tvnSearch);
        ListView list = pullList(search).getRefreshableView();
        List<String> rows = waitRows(list, 1);
        int index = -1;
        // A row matches when it starts with the name and a slash, so a longer title that only
        // begins with the name is not taken. The last match wins.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(name + "/")) index = i;
        tapRow(list, index);
        ProductDetailScreen detail = waitFor(ProductDetailScreen.class);
        assertEquals(name, text(R.id.tvnTitle));
        return detail;
    }

    /** Taps the tab of a tab strip (PagerSlidingTabStrip) on the screen. */
    private void selectTab(Fragment screen, int tab) {
        ViewGroup strip = (ViewGroup) screen.getView().findViewById(R.id.tabs);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(tab).performClick();
        // After idling, the pager's current item must be the tapped tab.
        idle();
        ViewPager pager = (ViewPager) screen.getView().findViewById(R.id.pager);
        assertEquals(tab, pager.getCurrentItem());
    }

    /** The tab page on screen: the child fragment the pager shows. */
    private Fragment page(Fragment screen) {
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            // Pages kept alive beside the current one are skipped. Only the fragment marked
            // user-visible that has a view counts.
            if (f != null && f.isAdded() && f.getUserVisibleHint() && f.getView() != null) return f;
        }
        throw new AssertionError("no page on screen");
    }

    /** A category's list on Books or Stories: the one beside the tabs, not a tab page's. */
    private PullToRefreshListView categoryList(Fragment screen) {
        // The category list is a sibling of linearHome in the same parent. That sets it apart from
        // the pullLvnDocument inside each tab page.
        ViewGroup frame = (ViewGroup) screen.getView().findViewById(R.id.linearHome).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getId() == R.id.pullLvnDocument) return (PullToRefreshListView) frame.getChildAt(i);
        }
        throw new AssertionError("no category list");
    }

    /** Offline, a pull-up fails with its message and the list stops refreshing; then the network is back. */
    private void failedPullUpStopsRefreshing(PullToRefreshListView list) {
        offline();
        failedPull(list, true);
        setWifi(true);
    }

    // ---- helpers: lists

    /** The rows a list shows: "name/view count/author" of each, through the list's own adapter. */
    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) return rows;
        // Header and footer views are skipped. With 1 header, 10 documents and 1 footer, the
        // adapter counts 12 and i runs from 1 to 10.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, list);
            View author = row.findViewById(R.id.linearTag);
            // A row whose author block is not visible adds an empty third part, as in name/views/.
            rows.add(((TextView) row.findViewById(R.id.tvnName)).getText() + "/" + ((TextView) row.findViewById(R.id.tvnCountView)).getText()
                    + "/" + (author.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.tvnCountDown)).getText() : ""));
        }
        return rows;
    }

    private List<String> rows(Fragment page) {
        return rows(pullList(page).getRefreshableView());
    }

    private List<String> waitRows(ListView list, int count) {
        // Also waiting for no loading dialog keeps a half-filled list from being taken as final.
        waitUntil(() -> rows(list).size() >= count && !loadingShows());
        return rows(list);
    }

    private List<String> waitRows(Fragment page, int count) {
        return waitRows(pullList(page).getRefreshableView(), count);
    }

    /** The rows the server's documents make. */
    private static List<String> rowsOf(JsonArray docs) {
        // Rows are built from display_name, view_count and author in the same name/views/author
        // form as rows, so the two lists compare directly.
        List<String> rows = new ArrayList<>();
        for (JsonElement e : docs) {
            JsonObject d = e.getAsJsonObject();
            rows.add(d.get("display_name").getAsString() + "/" + d.get("view_count").getAsInt() + "/" + d.get("author").getAsString());
        }
        return rows;
    }

    private void tapRow(ListView list, int index) {
        // The index counts documents only. Header views come first in the adapter, so they are
        // added to get the list position.
        int position = list.getHeaderViewsCount() + index;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private void tapRow(Fragment page, int index) {
        tapRow(pullList(page).getRefreshableView(), index);
    }

    private List<String> subMenuNames(ListView subMenu) {
        List<String> names = new ArrayList<>();
        // Each row view is built from the adapter and read through its tvnTitle text.
        for (int i = 0; i < subMenu.getAdapter().getCount(); i++) {
            names.add(((TextView) subMenu.getAdapter().getView(i, null, subMenu).findViewById(R.id.tvnTitle)).getText().toString());
        }
        return names;
    }

    // ---- helpers: the server

    private JsonObject serverData(String path) {
        JsonObject o = JsonParser.parseString(get(path)).getAsJsonObject();
        // Every answer must carry success 1.
        assertEquals(1, o.get("success").getAsInt());
        // When data is an object, that object is returned. When it is not, the whole answer is
        // kept, so callers read the data array and fields such as total or items beside it.
        return o.get("data").isJsonObject() ? o.getAsJsonObject("data") : o;
    }

    private JsonArray serverArray(String path) {
        // No success check here; only the data array is taken.
        return JsonParser.parseString(get(path)).getAsJsonObject().getAsJsonArray("data");
    }

    /** The server's document of that name, as its search answers it. */
    private JsonObject serverDocument(String name) {
        // Spaces become plus signs in the query. The first exact display-name match in the answer
        // is returned.
        for (JsonElement e : serverArray("/document/search?keyword=" + name.replace(" ", "+"))) {
            if (e.getAsJsonObject().get("display_name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        throw new AssertionError("no document " + name);
    }

    // ---- helpers: the reader and web pages

    /** The pager's page shows the server's image of that page (same colours at the same places). */
    private void assertShowsServerPage(ViewPager pager, JsonObject doc, int page) throws Exception {
        // Waits until the page view at that position holds a loaded bitmap.
        ImageView image = waitPageImage(pager, page);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The server's image for the same page is read with ImageIO from its page address.
        BufferedImage served = ImageIO.read(new URL(server.getUrl() + "/document/page?id=" + doc.get("id").getAsInt() + "&page=" + page));
        // Four points are sampled as fractions of width and height: top middle, a middle point
        // whose height depends on the page, bottom middle, and left middle. page * 40 % 340 is
        // computed before the 30 is added. For page 2 that gives (30 + 80) / 400 = 0.275, and for
        // page 4 it gives (30 + 160) / 400 = 0.475.
        for (float[] at : new float[][]{{0.5f, 0.02f}, {0.5f, (30f + page * 40 % 340) / 400}, {0.5f, 0.9f}, {0.02f, 0.5f}}) {
            int s = shown.getPixel((int) (at[0] * shown.getWidth()), (int) (at[1] * shown.getHeight()));
            int v = served.getRGB((int) (at[0] * served.getWidth()), (int) (at[1] * served.getHeight()));
            String where = "page " + page + " at " + at[0] + "," + at[1];
            // Each colour channel of the two samples may differ by at most 11.
            assertTrue(where, Math.abs(Color.red(s) - Color.red(v)) < 12);
            assertTrue(where, Math.abs(Color.green(s) - Color.green(v)) < 12);
            assertTrue(where, Math.abs(Color.blue(s) - Color.blue(v)) < 12);
        }
    }

    /** Waits for the image of the pager's page at that position to be loaded. */
    private ImageView waitPageImage(ViewPager pager, int page) {
        // A one-element array lets the lambda hand back the image it finds.
        final ImageView[] found = new ImageView[1];
        waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                // Each child is tested as its own adapter object, then placed by its left edge.
                if (pager.getAdapter().isViewFromObject(child, child) && pageOf(pager, child) == page) {
                    ImageView image = (ImageView) child.findViewById(R.id.imvContent);
                    Drawable d = image.getDrawable();
                    // A loaded image is recognised by a TRUE tag together with a bitmap drawable.
                    // The wait goes on until both hold.
                    if (Boolean.TRUE.equals(image.getTag()) && d instanceof BitmapDrawable) {
                        found[0] = image;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The position of a page view of the pager (its left edge over the pager's width). */
    private static int pageOf(ViewPager pager, View child) {
        // For example, a pager 480 wide with a child at left 960 gives page 2. Before layout the
        // width is 0, and the answer -1 matches no page.
        return pager.getWidth() == 0 ? -1 : child.getLeft() / pager.getWidth();
    }

    private void assertLoadsTerms(ConditionScreen terms) {
        WebView web = (WebView) terms.getView().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        // The terms screen must load the server's /terms address.
        assertEquals(server.getUrl() + "/terms", shadow.getLastLoadedUrl());
        // The WebView here does not fetch: the page at that address is the server's terms.
        assertTrue(get("/terms").contains("<h1>Terms and Conditions</h1>"));
        View progress = terms.getView().findViewById(R.id.progressBar);
        assertTrue(progress.isShown());
        // The page finish is signalled by hand through the screen's WebViewClient, which must then
        // hide the progress bar and show the web view.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertFalse(progress.isShown());
        assertTrue(web.isShown());
    }

    // ---- helpers: misc

    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected, available network of type wifi or mobile with subtype 0. It replaces
        // the active network, which undoes offline().
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private void idle() {
        // Runs half a second of looper time on each call.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    private AlertDialog waitDialog(String message) {
        // waitShows finds the text anywhere on screen. The loop then picks the showing AlertDialog
        // whose views hold it, or fails.
        waitShows(message);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && texts(d.getWindow().getDecorView()).contains(message)) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + message);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Unlike contains, this collects every TextView whether it is shown or not.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop ends when read returns -1 at the end of the stream; a return of 0 would also
        // end it.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
