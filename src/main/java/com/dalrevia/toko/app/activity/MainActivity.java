/*
 * Shows phone-number listings grouped by operator, as tabs in a ViewPager with one grid per page.
 * It starts with the home data's best numbers, then shows the results of searches run from a left
 * drawer. setupLeftMenu fills the filter spinners from HomeDataManager, and its search button
 * starts a SearchTask. That task builds a query URL, fetches JSON on a worker thread, stores the
 * parsed OperatorListResponse in the shared searchResult field, then on the UI thread shows either
 * an error dialog or the results. Options items switch between best numbers and the last search
 * result. Grid column counts come from the screen width and are reapplied to every grid the pager
 * adapter reports through gridListener.
 */
package com.dalrevia.toko.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalrevia.toko.app.R;
import com.dalrevia.toko.app.adapter.OperatorPagerAdapter;
import com.dalrevia.toko.app.model.AppConfig;
import com.dalrevia.toko.app.model.HomeDataManager;
import com.dalrevia.toko.app.model.Operator;
import com.dalrevia.toko.app.model.OperatorListResponse;
import com.dalrevia.toko.app.network.AppUtil;
import com.dalrevia.toko.app.network.HttpHelper;
import com.dalrevia.toko.app.network.Logger;
import com.dalrevia.toko.app.network.ScreenUtil;

import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set true in onStart and false only in onDestroy, so it stays true while the activity is
     * stopped but not yet destroyed.
     */
    public static boolean isStarted = false;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView noNomorView;
    private ProgressBar progressBar;

    private EditText searchInput;
    private Spinner positionSpinner;
    private Spinner operatorSpinner;
    private Spinner categorySpinner;
    /**
     * Kept with operatorNames for the search button: spinner position p maps to operators.get(p -
     * 1), because entry 0 is the "all" choice.
     */
    private List<Operator> operators;
    private String[]operatorNames;

    /**
     * Kept with categoryNames, using the same offset-by-one mapping as operators.
     */
    private List<AppConfig.Category> categories;
    private String[] categoryNames;

    /**
     * Cleared when a SearchTask is built and assigned on the worker thread in fetchResults. It is
     * read on the UI thread by displaySearchResult and setBestNumberMenuVisible.
     */
    private OperatorListResponse searchResult;
    private OperatorPagerAdapter resultAdapter;

    /**
     * Both stay null until onCreateOptionsMenu runs; setBestNumberMenuVisible does nothing while
     * either is null.
     */
    private MenuItem bestNumberItem;
    private MenuItem searchResultItem;

    /**
     * The array the adapter last passed to gridListener; it is null until the first page is
     * instantiated.
     */
    private GridView[] gridViews = null;
    private boolean pending = false;
    /**
     * Starts at 0, so the first back press always falls outside the 2000 ms window and only shows
     * the toast.
     */
    private long lastBackPressTime = 0L;

    /**
     * Starts at 3 and is replaced by ScreenUtil's count whenever refreshColumnCount finds a
     * different value.
     */
    private int columnCount = 3;
    /**
     * Width per column handed to ScreenUtil.getMaximumPossibleTotalColumn when it computes how
     * many columns fit.
     */
    private final double columnWidthInches = 2.0;

    // The pager's grids are kept here, so refreshColumnCount reaches them on rotation.
    private final OperatorPagerAdapter.OnInstantiateItemListener gridListener = new OperatorPagerAdapter.OnInstantiateItemListener() {
        @Override
        public void onInstantiateItem(GridView[] grids, int position) {
            // Keeps the whole array, not just this page, so a later refreshColumnCount can update
            // every grid.
            gridViews = grids;
            // A page created after a rotation gets the current count here, because
            // refreshColumnCount only touches grids already stored.
            grids[position].setNumColumns(columnCount);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate()");
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        // Set a Toolbar to replace the ActionBar.
        if (toolbar != null) {
            Logger.logDebug(TAG, "FOUND TOOLBAR");
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            updateTitle("Numbershop", Color.BLACK);
        }else{
            Logger.logError(TAG, "NO TOOLBAR");
        }
        // setupDrawer calls getSupportActionBar(), so it must run after setSupportActionBar above.
        setupDrawer();
        // Reads operators and categories from HomeDataManager, so the spinners show whatever that
        // data holds when the activity is created.
        setupLeftMenu();

        // Walks the toolbar's views to log them and attach handlers. The ImageButton test must
        // come first because ImageButton extends ImageView. Without that order the navigation
        // button would get the logo's adjustViewBounds and click listener.
        int totalChildCount = toolbar.getChildCount();
        Logger.logDebug(TAG, "toolbar total child: "+totalChildCount);
        View child;
        for(int i=0; i<totalChildCount; i++){
            child = toolbar.getChildAt(i);
            if(child instanceof ImageButton){
                Logger.logDebug(TAG, "toolbar child "+i+" is ImageButton, id: "+child.getId());
            }else if(child instanceof ImageView){
                Logger.logDebug(TAG, "toolbar child "+i+" is ImageView, id: "+child.getId());
                ((ImageView) child).setAdjustViewBounds(true);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logDebug(TAG, "toolbar LOGO icon is clicked !!!");
                    }
                });
            }else if(child instanceof TextView){
                Logger.logDebug(TAG, "toolbar child "+i+" is TextView, id: "+child.getId());
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logDebug(TAG, "toolbar TITLE is clicked");
                    }
                });

            }else{
                Logger.logDebug(TAG, "toolbar child "+i+" is unknown type, id: "+child.getId());
            }

        }

        viewPager = findViewById(R.id.vp_main);
        tabLayout = findViewById(R.id.tl_tabs);

        // Tabs follow whatever adapter is set on the pager later, so each displayBestNumber or
        // displaySearchResult call rebuilds the tabs too.
        tabLayout.setupWithViewPager(viewPager);

        noNomorView = findViewById(R.id.tv_no_nomor_list);

        // No grids exist yet, so this call only sets columnCount, which gridListener then applies
        // to each new page.
        refreshColumnCount();
        displayProgressBar(false);

        displayBestNumber();
    }


    /**
     * With no operators it shows the empty view and leaves the title and adapter unchanged.
     * Otherwise it builds a new adapter with the flag false (search results use true) and calls
     * setBestNumberMenuVisible(false). That hides this item and shows the search-result item only
     * if a previous search found numbers.
     */
    private void displayBestNumber(){
        Logger.logDebug(TAG, "displayBestNumber()");
        List<Operator> operators = HomeDataManager.getInstance().getOperators();

        if(operators == null || operators.size() < 1){
            showNoNomorList(true);
            return;
        }
        showNoNomorList(false);
        updateTitle("Best Number", Color.RED);

        resultAdapter = new OperatorPagerAdapter(operators, false, gridListener);

        viewPager.setAdapter(resultAdapter);

        setBestNumberMenuVisible(false);
    }

    /**
     * Looks the view up lazily on first use. If the layout has no such view it only logs, so
     * callers need no null check.
     */
    private void displayProgressBar(boolean show){
        if(progressBar == null){
            progressBar = findViewById(R.id.pb_main_loading);
        }
        if(progressBar == null){
            Logger.logError(TAG, "displayProgressBar(show: "+show+"), progress bar is NOT found");

        }else{
            Logger.logDebug(TAG, "displayProgressBar(show: "+show+")");
            if(show){
                progressBar.setVisibility(View.VISIBLE);
            }else{
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    private void setupLeftMenu(){
        Logger.logDebug(TAG, "setupLeftMenu()");
        searchInput = findViewById(R.id.et_cari_number);
        positionSpinner = findViewById(R.id.spinner_search_position);
        operatorSpinner = findViewById(R.id.spinner_operator);
        categorySpinner = findViewById(R.id.spinner_category);

        searchInput.setText(null);
        String[] searchPositionNames = new String[]{
                "- Semua posisi -", "posisi belakang saja"
        };
        ArrayAdapter<String> searchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item
                , searchPositionNames);

        searchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        positionSpinner.setAdapter(searchAdapter);
        // Selects the second entry by default. SearchTask sends posisi only when the position is
        // above 0, so this default sends posisi=1, while picking entry 0 leaves the parameter out.
        positionSpinner.setSelection(1);

        // The search button indexes into this same list, so the names shown and the ids sent stay
        // aligned.
        operators = HomeDataManager.getInstance().getOperators();
        // With a null or empty list the spinner holds only the "all" entry, so its position stays
        // 0 and operators.get is never reached below.
        if(operators == null || operators.size() < 1){
            operatorNames = new String[]{"- Semua operator -"};
        }else{
            operatorNames = new String[operators.size()+1];
            operatorNames[0] = "- Semua operator -";
            for(int i=0; i<operators.size(); i++) {
                operatorNames[i+1] = operators.get(i).name;
            }
        }
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item
                , operatorNames);

        operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        operatorSpinner.setAdapter(operatorAdapter);

        categories = HomeDataManager.getInstance().getCategories();
        if(categories == null || categories.size() < 1){
            categoryNames = new String[]{"- Semua kategori -"};
        }else{
            categoryNames = new String[categories.size()+1];
            categoryNames[0] = "- Semua kategori -";
            for(int i=0; i<categories.size(); i++) {
                categoryNames[i+1] = categories.get(i).name;
            }
        }
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item
                , categoryNames);

        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        categorySpinner.setAdapter(categoryAdapter);

        View searchButton = findViewById(R.id.ib_left_menu_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                int operatorSpinnerPosition = operatorSpinner.getSelectedItemPosition();
                int operatorId;
                Operator operator;
                // Position 0 becomes id 0, which SearchTask treats as no operator filter. For
                // example, position 2 picks operators.get(1) and sends that operator's id cast to
                // int.
                if(operatorSpinnerPosition == 0){
                    operatorId = 0;
                }else{
                    operator = operators.get(operatorSpinnerPosition-1);
                    operatorId = (int) operator.id;
                }

                int categorySpinnerPosition = categorySpinner.getSelectedItemPosition();
                int categoryId;
                AppConfig.Category category;

                if(categorySpinnerPosition == 0){
                    categoryId = 0;
                }else{
                    category = categories.get(categorySpinnerPosition-1);
                    categoryId = (int) category.id;
                }
                // Checks the trimmed text, not the digits. SearchTask later strips every
                // non-digit: for example "08 12" passes and is sent as 0812, while "a-" passes
                // here but leaves no nomor parameter.
                String cariNomor = searchInput.getText().toString().trim();
                int position = positionSpinner.getSelectedItemPosition();

                if(cariNomor.length() < 2){
                    showMessageDialog("Maaf, tidak bisa melakukan pencarian tanpa ada nomor" +
                            " yang dicari setidaknya 2 angka");
                }else{
                    Logger.logDebug(TAG, "search button is clicked, " +
                            "cari nomor: "+cariNomor+
                            ", position : "+position+
                            ", operatorId: "+operatorId+
                            ", categoryId: "+categoryId
                    );
                    // Closing the drawer fires onDrawerClosed, which relocks it and hides the soft
                    // keyboard before the search starts.
                    closeLeftMenu();

                    // A new task is made on every click, because an AsyncTask instance can be
                    // executed only once.
                    SearchTask searchTask = new SearchTask(cariNomor,
                            position, operatorId, categoryId);
                    searchTask.execute();

                }

            }
        });

    }

    /**
     * Used only for the too-short search message; the OK button just logs, and the dialog
     * dismisses itself on click.
     */
    private void showMessageDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.logDebug(TAG, "can not search because no search criteria" +
                        ", clicked POSITIVE button");
            }
        });
        builder.show();
    }

    private void showErrorDialog(String error){
        // A null or blank error falls back to the failed_to_call_api string, so the dialog never
        // shows an empty message.
        if(error == null || error.trim().length() <= 0){
            error = getString(R.string.failed_to_call_api);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.logDebug(TAG, "failed to call API dialog, clicked POSITIVE button");
            }
        });
        builder.show();
    }

    private void displaySearchResult(){

        // Counts as 0 when there is no result or its operators list is null, even if the server
        // reported a positive total. For example, totalNomor 5 with null operators shows a count
        // of 0 and the empty view.
        long totalNomor = searchResult==null || searchResult.operators==null ? 0 : searchResult.totalNomor;

        // The title is set before the empty check, so an empty search still shows its count of 0.
        updateTitle("Hasil pencarian: "+totalNomor, Color.BLACK);

        if(totalNomor < 1){
            Logger.logDebug(TAG, "displaySearchResult(CariNomorJSON), result is empty");

            showNoNomorList(true);

            return;
        }

        Logger.logDebug(TAG, "displaySearchResult(CariNomorJSON), total nomor: "+totalNomor);

        showNoNomorList(false);

        resultAdapter = new OperatorPagerAdapter(searchResult.operators, true, gridListener);

        viewPager.setAdapter(resultAdapter);

        // Passing true shows the best-number item and hides the search-result item, since the
        // results are now on screen.
        setBestNumberMenuVisible(true);
    }

    /**
     * Blank titles are ignored. Any exception from the action bar or toolbar is swallowed, which
     * leaves the old title in place.
     */
    private void updateTitle(String title, int color){
        if(title == null || title.trim().length() < 1){
            return;
        }
        Logger.logDebug(TAG, "updateTitle("+title+")");

        try {
            getSupportActionBar().setTitle(title);
            toolbar.setTitleTextColor(color);
        }catch (Exception e){
            //ignore
        }
    }

    /**
     * Builds an intent that brings an existing instance forward and clears activities above it,
     * instead of stacking a new one. The caller's action is copied only if non-blank, its data
     * only if non-null, and its extras only if present.
     */
    public static void launch(Context context, Intent callerIntent){
        Logger.logDebug(TAG, "startActivity(Context, Intent)");

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if(callerIntent != null) {
            String action = callerIntent.getAction();
            if(action != null && action.trim().length() > 0){
                intent.setAction(callerIntent.getAction());
            }
            Uri data = callerIntent.getData();
            if(data != null){
                intent.setData(data);
            }
            Logger.logDebug(TAG, "extra action: "+action+", data: "+data);
            if(callerIntent.getExtras() != null){
                // with extras data
                intent.putExtras(callerIntent.getExtras());
            }
        }


        context.startActivity(intent);
    }

    /**
     * The drawer starts locked closed, so a swipe cannot open it; only the home button does,
     * through toggleLeftMenu. It unlocks while open so it can be swiped shut, then relocks and
     * hides the keyboard once closed.
     */
    private void setupDrawer(){
        Logger.logDebug(TAG, "setupDrawer()");
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                Logger.logDebug(TAG, "onDrawerOpened(View)");

                super.onDrawerOpened(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Logger.logDebug(TAG, "onDrawerClosed(View)");

                super.onDrawerClosed(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                ScreenUtil.closeSoftKeyboard(MainActivity.this);
            }
        };

        // Without this registration the toggle gets no drawer events, so the lock changes and
        // keyboard hiding above would never run.
        drawerLayout.addDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Called for the home button in onOptionsItemSelected; it picks open or close from the
     * drawer's current state.
     */
    private void toggleLeftMenu(){
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            Logger.logDebug(TAG, "toggleOpenOrCloseLeftMenu(), menu is open, so close it now");
            closeLeftMenu();
        }else{
            Logger.logDebug(TAG, "toggleOpenOrCloseLeftMenu(), menu is closed, so open it now");
            openLeftMenu();
        }
    }

    private void openLeftMenu(){
        if(drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void closeLeftMenu(){
        if(drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        isStarted = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        isStarted = true;
    }

    /**
     * Shows either the empty-list text or the tabs and pager, never both, so callers only pass
     * whether there is anything to list.
     */
    private void showNoNomorList(boolean show){
        Logger.logDebug(TAG, "showNoNomorList("+show+")");
        if(show){
            noNomorView.setVisibility(View.VISIBLE);

            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);

        }else{
            noNomorView.setVisibility(View.GONE);

            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.logDebug(TAG, "onBackPressed()");

        // An open drawer takes the back press first. Otherwise two presses within 2000 ms exit.
        // For example, a press at 10000 ms shows the toast, one at 11500 ms (diff 1500) finishes,
        // but one at 12500 ms (diff 2500) shows the toast again and resets the time.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            closeLeftMenu();
        }else{


            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastBackPressTime;
            if(diff < 2000){
                finish();
            }else{
                lastBackPressTime = currentTime;
                Toast.makeText(this, "Klik back lagi untuk keluar", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Both items are stored before the call below, which returns early while either is null.
        bestNumberItem = menu.findItem(R.id.action_show_best_number);
        searchResultItem = menu.findItem(R.id.action_show_search_result);

        // Best numbers are on screen after onCreate, so their item starts hidden; the
        // search-result item appears only if searchResult already holds numbers.
        setBestNumberMenuVisible(false);

        return true;
    }

    /**
     * visible true means results are on screen: show the best-number item and hide the
     * search-result item. false hides the best-number item and shows the search-result item only
     * when searchResult has a totalNomor above 0.
     */
    private void setBestNumberMenuVisible(boolean visible){
        if(bestNumberItem == null || searchResultItem == null){
            return;
        }
        Logger.logDebug(TAG, "showHomeMenuBestNumber("+visible+")");
        bestNumberItem.setVisible(visible);
        if(visible){
            searchResultItem.setVisible(false);
        }else{
            if(searchResult!=null && searchResult.totalNomor > 0) {
                searchResultItem.setVisible(true);
            }else{
                searchResultItem.setVisible(false);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Logger.logDebug(TAG, "onOptionsItemSelected(MenuItem), itemId: "+id);
        // The home button returns true at once; every other case breaks out and still reaches the
        // superclass call below.
        switch (id){
            case android.R.id.home:
                toggleLeftMenu();
                return true;
            case R.id.action_show_best_number:
                displayBestNumber();
                break;
            case R.id.action_show_search_result:
                displaySearchResult();
                break;
            case R.id.action_show_about:
                // The about dialog appears only for non-blank contact info, turned into plain
                // lines first. For example, "A<br /> B\r" becomes "A\n B\r", then "A\nB\r", then
                // "A\nB".
                String contactInfo = HomeDataManager.getInstance().getContactInfo();
                if(contactInfo != null && contactInfo.trim().length() >= 1){
                    contactInfo = contactInfo.replace("<br />", "\n");
                    contactInfo = contactInfo.replace("\n ", "\n");
                    contactInfo = contactInfo.replace("\r", "");
                    new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)
                            +" - "+AppUtil.getInstance().getVersionName())
                        .setMessage(contactInfo)
                        .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Logger.logDebug(TAG, "about dialog, ok button is clicked");
                            }
                        }).show();
                }


                break;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logDebug(TAG, "onConfigurationChanged(Configuration)");

        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);

        // Posting delays the recount to a later main-thread message, so ScreenUtil reads the
        // screen after this callback has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug(TAG, "onConfigurationChanged(Configuration).run(...)");
                refreshColumnCount();
            }
        });

    }

    // refresh all gridViews' column number
    private void refreshColumnCount(){
        // Acts only when the count changes, then sets it on every non-null stored grid. For
        // example, a count of 3 with ScreenUtil now returning 5 updates all grids to 5; if it
        // returns 3 again, nothing happens.
        Logger.logDebug(TAG, "refreshTotalColumnIfNecessary(), current total column: "+columnCount);
        int possibleColumnCount = ScreenUtil.getMaximumPossibleTotalColumn(this, columnWidthInches);
        if(columnCount != possibleColumnCount){
            columnCount = possibleColumnCount;

            int totalGrid = gridViews==null ? 0 : gridViews.length;
            GridView gridView;
            for(int g=0; g<totalGrid; g++){
                gridView = gridViews[g];
                if(gridView != null){
                    gridView.setNumColumns(columnCount);
                }
            }
        }
    }
    //----------------------------------- SearchTask -------------------------
    private class SearchTask extends AsyncTask<Void, Void, String> {

        private String number;
        private int position;
        private int operatorId;
        private int categoryId;

        /**
         * Runs on the UI thread when the button is clicked. It keeps only the digits, so "0812-34"
         * becomes "081234", and text with no digits becomes null so nomor is left out. It also
         * clears searchResult before the request.
         */
        public SearchTask(String cariNomor, int position, int operatorId, int categoryId){
            this.number = cariNomor==null ? null : cariNomor.replaceAll("[^\\d]", "");
            if(this.number == null || this.number.trim().length() < 1){
                this.number = null;
            }
            this.position = position;
            this.operatorId = operatorId;
            this.categoryId = categoryId;

            searchResult = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the progress bar is shown before the request
            // starts.
            displayProgressBar(true);

        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the worker thread; the String it returns is an error message, or null on
            // success.
            return fetchResults(params);
        }

        protected String fetchResults(Void... params) {
            String result = null;
            String url = "http://numbershop.example/api_cari_nomor.php";
            // Each parameter added after the first is prefixed with "&". For example, number
            // "0812", position 1, operator 0 and category 3 give
            // "?nomor=0812&posisi=1&category=3"; with nothing set, the query stays a bare "?".
            String queryParams = "?";
            if(number != null){
                if(queryParams.length() > 1){
                    queryParams += "&";
                }
                queryParams += "nomor="+number;
            }
            if(position > 0){
                if(queryParams.length() > 1){
                    queryParams += "&";
                }
                queryParams += "posisi="+position;
            }
            if(operatorId > 0){
                if(queryParams.length() > 1){
                    queryParams += "&";
                }
                queryParams += "operator="+operatorId;
            }
            if(categoryId > 0){
                if(queryParams.length() > 1){
                    queryParams += "&";
                }
                queryParams += "category="+categoryId;
            }
            String fullUrl = url + queryParams;

            Logger.logDebug(TAG, "full url: "+fullUrl);
            JSONObject jsonObject = HttpHelper.getJson(fullUrl);
            // A null from HttpHelper.getJson becomes a generic server-problem message instead of a
            // parse attempt.
            if(jsonObject == null){
                result = "Server ada masalah, silahkan coba lagi atau hubungi admin.";
            }else{
                try{
                    // Written from the worker thread; the UI thread reads it only after
                    // onPostExecute delivers the result.
                    searchResult = new Gson().fromJson(jsonObject.toString(), OperatorListResponse.class);
                    if(searchResult == null){
                        result = "Failed to convert response to JSON";
                    }else if(searchResult.errNo > 0){
                        result = "response error number: "+searchResult.errNo+", url: "+url;
                    }else{
                        int totalNomor = (int)searchResult.totalNomor;
                        int totalOperator = searchResult.operators==null ? 0 : searchResult.operators.size();
                        Logger.logDebug(TAG, "total nomor: "+totalNomor+", total operator: "+totalOperator);
                        // null tells onSearchFinished the search worked and the results should be
                        // shown.
                        result = null;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // If Gson throws, the assignment never happens, so searchResult keeps the null
                    // the constructor set.
                    result = "Failed to parse response, url: "+url;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            onSearchFinished(error);
        }

        /**
         * Hides the progress bar on both paths, then shows either the error dialog or the new
         * results.
         */
        protected void onSearchFinished(String error){
            displayProgressBar(false);
            if(error != null){
                showErrorDialog(error);
            }else{
                displaySearchResult();
            }
        }

    }// SearchTask

}
