/*
 * Drives MainActivity under Robolectric through its best-number grids, the empty state, the about
 * dialog, drawer and back handling, grid columns on rotation, and number search against the local
 * server that ShopTestSupport starts. Most tests seed the home config through open(), which saves
 * it into HomeDataManager before the activity is built. The search test instead starts from the
 * launcher, so the config comes from the server. The helpers reach views as a user would: page()
 * scrolls the ViewPager and returns the shown grid, and homeButton() finds the toolbar's
 * navigation button. slide() and settle() advance the main looper so posted work and drawer
 * animations finish before the asserts.
 */
package com.dalrevia.toko.app;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrevia.toko.app.activity.MainActivity;
import com.dalrevia.toko.app.model.HomeDataManager;
import com.dalrevia.toko.app.network.AppUtil;
import com.dalrevia.toko.app.network.PrefUtil;
import com.dalrevia.toko.app.network.ScreenUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ShopTestSupport {
    /**
     * Operator A's three entries are "number,price" strings. "bad" has no comma-separated price,
     * so the grid shows 2 of them, and price 150 is displayed as "Rp 150,000". textColor
     * 4294967295 equals 0xFFFFFFFF, the value the number's text colour is checked against.
     * Operator B has no colour fields. contactInfo holds a <br /> and a trailing \r\n that the
     * about dialog turns into line breaks.
     */
    private static final String CONFIG = "{\"contactInfo\": \"Toko<br /> WA 0812\\r\\n\","
            + "\"operators\": ["
            + "{\"id\": 1, \"name\": \"A\", \"nomor\": [\"0811,150\", \"bad\", \"0812,9\"],"
            + " \"backgroundTopColor\": 4294901760, \"backgroundBottomColor\": 4294901760,"
            + " \"textColor\": 4294967295, \"textOutlineColor\": 4278190080},"
            + "{\"id\": 2, \"name\": \"B\", \"nomor\": [\"0855,1200\"]}]}";

    /**
     * Kept from the last open() so the rotation test can send a configuration change to that same
     * activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * setup() runs the activity from create through resume, where it reads HomeDataManager, so the
     * config is saved before buildActivity to be in place for that read.
     */
    private MainActivity open(String config) {
        HomeDataManager.getInstance().saveHomeData(config);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void storedConfigIsReadBackWithEmptyCache() throws Exception {
        // Writes the raw JSON under the preference key directly, without saveHomeData. Because
        // startFresh cleared HomeDataManager's instance, the two tabs and the name B show the
        // manager rebuilding its data from that preference.
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "STRING_HOME_DATA", CONFIG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tl_tabs)).getTabCount());
        assertEquals("B", HomeDataManager.getInstance().getOperators().get(1).name);

        // Clears the cached singleton again so the next open() does not find the operators loaded
        // above. The truncated JSON then yields the no-numbers message instead of tabs.
        setStatic(HomeDataManager.class, "instance", null);
        MainActivity broken = open("{\"operators\": [");
        assertEquals(View.VISIBLE, broken.findViewById(R.id.tv_no_nomor_list).getVisibility());
    }

    @Test
    public void bestNumbersShowAsOneGridPerOperator() {
        MainActivity main = open(CONFIG);
        TabLayout tabs = main.findViewById(R.id.tl_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("A", tabs.getTabAt(0).getText().toString());
        assertEquals("B", tabs.getTabAt(1).getText().toString());
        assertEquals("Best Number", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());

        ListAdapter numbers = page(main, 0).getAdapter();
        assertEquals("the entry without a price is left out", 2, numbers.getCount());
        // The row for 0811 with price 150 shows operator A's textColor and the price in thousands:
        // 150 becomes Rp 150,000.
        View row = numbers.getView(0, null, page(main, 0));
        TextView number = row.findViewById(R.id.tv_nomor_perdana);
        assertEquals("0811", number.getText().toString());
        assertEquals(0xFFFFFFFF, number.getCurrentTextColor());
        assertEquals("Rp 150,000", ((TextView) row.findViewById(R.id.tv_nomor_harga_rp)).getText().toString());
        // Operator B's first entry, 0855 priced 1200, is read from the second tab's grid.
        assertEquals("0855", firstNumber(page(main, 1)));
    }

    @Test
    public void noOperatorsShowsTheEmptyList() {
        // With an empty operator array the pager is hidden and no tabs are made, while each filter
        // spinner still holds exactly one item.
        MainActivity main = open("{\"operators\": []}");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_nomor_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.vp_main).getVisibility());
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tl_tabs)).getTabCount());
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinner_operator)).getCount());
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinner_category)).getCount());
    }

    @Test
    public void aboutShowsContactInfoOnlyWhenThereIsSome() {
        MainActivity main = open(CONFIG);
        // Before any search both view-switch items are hidden; the search test shows them turning
        // visible.
        Menu menu = menu(main);
        assertFalse(menu.findItem(R.id.action_show_best_number).isVisible());
        assertFalse(menu.findItem(R.id.action_show_search_result).isVisible());

        main.onOptionsItemSelected(menu.findItem(R.id.action_show_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The title is the app label joined to AppUtil's version name. In the message, <br /> with
        // its following space becomes a newline, and so does \r\n.
        assertEquals("Toko Nomor - " + AppUtil.getInstance().getVersionName(), shadowOf(about).getTitle().toString());
        assertEquals("Toko\nWA 0812\n", shadowOf(about).getMessage().toString());

        // Forgets the first dialog so the null check below can only see one raised by the second
        // activity.
        ShadowAlertDialog.reset();
        // Contact info of a single space counts as none, so choosing About raises no dialog.
        main = open("{\"contactInfo\": \" \", \"operators\": []}");
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_show_about));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeButtonTogglesDrawerAndBackNeedsTwoPresses() {
        // Each click or back press is followed by slide() so that isDrawerOpen reflects the
        // finished open or close animation.
        MainActivity main = open(CONFIG);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View home = homeButton(main);
        home.performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        home.performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        home.performClick();
        slide(drawer);
        // With the drawer open, back closes it and shows no toast. Exiting then takes two more
        // presses: the first raises the toast and leaves the activity running.
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getLatestToast());

        main.onBackPressed();
        assertEquals("Klik back lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * At mdpi one dp is one pixel, so the screen is 600 pixels wide in portrait and 1000 once in
     * landscape.
     */
    @Test
    @Config(qualifiers = "w600dp-h1000dp-mdpi")
    public void gridColumnsFitTheScreenWidthAndFollowRotation() throws Exception {
        // ScreenUtil keeps measured screen values in statics that outlive a test. Clearing them
        // makes initScreenInfo measure this test's qualifiers.
        setStatic(ScreenUtil.class, "screenPixels", null);
        setStatic(ScreenUtil.class, "diagonalInches", 0);
        ScreenUtil.initScreenInfo(RuntimeEnvironment.getApplication());
        MainActivity main = open(CONFIG);
        assertEquals(1, page(main, 0).getNumColumns());

        // +land swaps width and height. The change is delivered through the controller kept by
        // open(), and settle() lets the grids lay out again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        settle();
        // At the landscape width ScreenUtil's helper gives 3 with a 2.0 argument, matching both
        // grids.
        assertEquals(3, ScreenUtil.getMaximumPossibleTotalColumn(main, 2.0));
        assertEquals(3, page(main, 0).getNumColumns());
        assertEquals(3, page(main, 1).getNumColumns());
    }

    @Test
    public void searchShowsResultsPerOperatorAndMenuSwitchesViews() throws Exception {
        // Starting from the launcher makes SplashActivity fetch the config first. The server
        // therefore logs the home request as request 0, the first search becomes request 1, and
        // best-number mode has the server's three operators.
        launch();
        MainActivity main = nextActivity(MainActivity.class);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        View progress = main.findViewById(R.id.pb_main_loading);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        homeButton(main).performClick();
        slide(drawer);
        // Search closes the drawer and shows the progress bar before the server answers. waitFor
        // then runs the looper until the title carries the total.
        search(main, "12-34");
        assertEquals(View.VISIBLE, progress.getVisibility());
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        waitFor(() -> toolbar.getTitle().toString().equals("Hasil pencarian: 2"));
        // The dash in 12-34 is dropped from the query, and the default position selection adds
        // posisi=1, which the server reads as matching the end of the number.
        assertEquals("/api_cari_nomor.php?nomor=1234&posisi=1", server.requests.get(1));
        assertEquals(View.GONE, progress.getVisibility());
        TabLayout tabs = main.findViewById(R.id.tl_tabs);
        // Tabs list only operators with hits, each with its count in brackets; the second grid's
        // first number ends with 1234.
        assertEquals("XL [1]", tabs.getTabAt(0).getText().toString());
        assertEquals("Indosat [1]", tabs.getTabAt(1).getText().toString());
        assertEquals("085612341234", firstNumber(page(main, 1)));

        Menu menu = menu(main);
        // In search mode only the best-number item is offered. Choosing it restores the three tabs
        // and the title, and swaps which item is visible.
        assertTrue(menu.findItem(R.id.action_show_best_number).isVisible());
        assertFalse(menu.findItem(R.id.action_show_search_result).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.action_show_best_number));
        assertEquals("Best Number", toolbar.getTitle().toString());
        assertEquals(3, tabs.getTabCount());
        assertTrue(menu.findItem(R.id.action_show_search_result).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.action_show_search_result));
        assertEquals("Hasil pencarian: 2", toolbar.getTitle().toString());

        ((Spinner) main.findViewById(R.id.spinner_search_position)).setSelection(0);
        ((Spinner) main.findViewById(R.id.spinner_operator)).setSelection(1);
        ((Spinner) main.findViewById(R.id.spinner_category)).setSelection(2);
        // With position 0, operator index 1 and category index 2 selected, the request has no
        // posisi and carries operator=1 and category=2.
        search(main, "7777");
        waitFor(() -> toolbar.getTitle().toString().equals("Hasil pencarian: 1"));
        assertEquals("/api_cari_nomor.php?nomor=7777&operator=1&category=2", server.requests.get(2));
        assertEquals("Telkomsel [1]", tabs.getTabAt(0).getText().toString());

        // A number with no match gives a total of 0 and the no-numbers message.
        search(main, "999999999");
        waitFor(() -> toolbar.getTitle().toString().equals("Hasil pencarian: 0"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_nomor_list).getVisibility());
    }

    @Test
    public void searchErrorsShowDialogs() throws Exception {
        MainActivity main = open(CONFIG);
        // Trimmed, " 1 " has one digit, below the two needed, so the dialog appears without a
        // request. open() sent none either, so the request list stays empty.
        search(main, " 1 ");
        assertEquals("Maaf, tidak bisa melakukan pencarian tanpa ada nomor yang dicari setidaknya 2 angka",
                dialogMessage());
        assertEquals(Collections.emptyList(), server.requests);

        // A 500 status and then an errNo of 3 in a 200 body each raise their own dialog; the count
        // of 2 shows both reached the server.
        server.overrideStatus = 500;
        search(main, "0812");
        waitFor(() -> dialogMessage().startsWith("Server ada masalah"));

        server.overrideStatus = 200;
        server.overrideBody = "{\"errNo\": 3}";
        search(main, "0812");
        waitFor(() -> dialogMessage().startsWith("response error number: 3"));
        assertEquals(2, server.requests.size());
    }

    private static void search(MainActivity main, String number) {
        ((EditText) main.findViewById(R.id.et_cari_number)).setText(number);
        main.findViewById(R.id.ib_left_menu_search).performClick();
    }

    /**
     * setCurrentItem without smoothing moves the pager at once. The pager also keeps neighbouring
     * pages as children, so the shown page is the child whose left edge equals the scroll offset.
     */
    private static GridView page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.vp_main);
        pager.setCurrentItem(position, false);
        settle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (GridView) pager.getChildAt(i);
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * A null convertView makes the adapter build row 0 itself, so this works whether or not the
     * grid has laid out children.
     */
    private static String firstNumber(GridView grid) {
        View row = grid.getAdapter().getView(0, null, grid);
        return ((TextView) row.findViewById(R.id.tv_nomor_perdana)).getText().toString();
    }

    /**
     * Settles first so any menu update posted to the main looper has run before items are read.
     */
    private static Menu menu(MainActivity main) {
        settle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The toolbar's navigation icon is an ImageButton child; the first such child is taken.
     */
    private static View homeButton(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no home button");
    }

    /** Runs the drawer's slide, which Robolectric's frames don't draw. */
    private static void slide(DrawerLayout drawer) {
        // 50 rounds of 20 ms advance the looper by one second in all, each after computeScroll
        // moves the drawer a step.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * One second of looper time runs posted work and short delays, such as layout after a page
     * change.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
