/*
 * Shows the accounts held in App.accounts as a single-choice list inside a navigation drawer and
 * reports the chosen account to the host activity. Every selection goes through selectItem, which
 * stores the address on App, checks the row, may close the drawer, tells the callbacks whether the
 * position changed and then records selectedPosition. The host must call setUp once the views
 * exist, because drawerLayout, drawerView and drawerToggle stay null until then. The adapter pairs
 * accountNames with App.accounts by index, so reloadAccountList must run whenever App.accounts
 * changes.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.utils.ImageUtil;
import com.bralalia.babycare.utils.L;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer listing the user's accounts.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Shared preference that tracks whether the user has opened the drawer at
     * least once.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    ActionBarDrawerToggle drawerToggle;

    /**
     * Both stay null until setUp runs, so the drawer helpers either check them or require setUp to
     * have run first.
     */
    private DrawerLayout drawerLayout;
    private View drawerView;

    /**
     * Index into App.accounts of the selected row, -1 while none is selected; the adapter reads it
     * on each redraw to style the chosen row.
     */
    protected int selectedPosition = -1;
    private boolean hasSavedState;
    /**
     * Read from preferences in onCreate and set by onDrawerOpened; while false, setUp opens the
     * drawer automatically.
     */
    boolean drawerLearned;

    @InjectView(R.id.btn_add_account)
    protected View mBtnAddAccount;
    @InjectView(R.id.title_accounts_list)
    protected TextView accountListTitle;
    @InjectView(R.id.account_listview)
    protected ListView mAccountListView;
    /**
     * Names built from App.accounts in the same order, so row N of the list shows account N.
     */
    ArrayList<String> accountNames;
    private AccountListAdapter accountAdapter;
    public Account currentAccount;

    /**
     * Bound by ButterKnife.inject in onCreateView; request code 1004 brings the result back to
     * onActivityResult, which selects the new account.
     */
    @OnClick(R.id.btn_add_account)
    void addAccount() {
        Intent intent = new Intent(getActivity(), AddAccountActivity.class);
        startActivityForResult(intent, 1004);
        getActivity().overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
    }

    /**
     * addr is stored on App before anything else, so code reacting to the callback already sees
     * the new address. caller is only logged. The null checks are needed because onCreate calls
     * this before the list view exists and before setUp.
     */
    final void selectItem(int position, String addr, boolean updateServiceAddress, String caller) {
        L.d("caller = " + caller);
        ((App) getActivity().getApplication()).setSelectedAddress(addr);

        if (mAccountListView != null) {
            mAccountListView.setItemChecked(position, true);
        }

        // When updateServiceAddress is false, as from updateAccountList, the drawer is left as it
        // is.
        if (drawerLayout != null && updateServiceAddress) {
            closeDrawer();
        }

        // The changed flag is true on the first selection or a move to another row; for example, a
        // restored selectedPosition of 1 selected again as 1 reports false, while 3 followed by 0
        // reports true.
        if (callbacks != null) {
            L.d("position = " + position + ", accountId = " + addr + ", mCurrentSelectedPosition = " + selectedPosition + ", selectionChanged = " + (selectedPosition == -1 || position != selectedPosition));
            callbacks.onNavigationDrawerItemSelected(position, addr, selectedPosition == -1 || position != selectedPosition);
        }
        // Updated only after the callback, so the comparison above uses the previous position.
        selectedPosition = position;
    }

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, String accountId, boolean addrChanged);
    }

    /**
     * Enables onCreateOptionsMenu and onOptionsItemSelected for this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Request codes: 1001 returns from the system Bluetooth enable prompt, 1004 from
     * AddAccountActivity and 1005 from SettingsActivity; 1002 is started here but not handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d("onActivityResult");
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // If Bluetooth is still off after an OK result, the dialog asks again, which can lead
            // back here with 1001.
            if (((App) getActivity().getApplication()).bluetoothService.isBluetoothEnabled()) {
                Intent intent = new Intent(getActivity(), RippleDeviceScanActivity.class);
                startActivityForResult(intent, 1002);
            } else {
                showEnableBluetoothDialog();
            }
        } else if (requestCode == 1005) {
            // RESULT_FIRST_USER from settings closes the host activity; any other result reloads
            // the accounts, which settings may have changed.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                ((PopActivity) getActivity()).finish();
            } else {
                updateAccountList();
            }
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            // The new account's id arrives in the "new_account_id" extra.
            String accountId = data.getStringExtra("new_account_id");
            selectNewAccount(accountId);
        }
    }

    /**
     * Only the positive button does anything: it starts the system request-enable action with code
     * 1001 so the answer returns to onActivityResult. The negative button just dismisses.
     */
    private void showEnableBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.enable_bluetooth_dialog_title);
        builder.setMessage(R.string.enable_bluetooth_dialog_message);
        builder.setPositiveButton(R.string.enable_bluetooth_dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(i, 1001);
            }
        });
        builder.setNegativeButton(R.string.enable_bluetooth_dialog_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs before onCreate, so the callbacks are already set when onCreate selects the first item.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the host has to implement.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in the flag indicating whether or not the user has demonstrated
        // awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // The position is restored under the same key that onSaveInstanceState writes;
        // hasSavedState also stops setUp from opening the drawer automatically.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            hasSavedState = true;
        }

        // Select either the default item (0) or the last selected item.
        if (App.accounts != null && App.accounts.size() > 0) {
            if (hasSavedState && selectedPosition >= 0 && selectedPosition < App.accounts.size()) {
                // The restored position indexes App.accounts directly, so it is used only while
                // it is within the current list; otherwise the first account is selected.
                currentAccount = App.accounts.get(selectedPosition);
                // With a saved position of 2 and three accounts, account 2 is selected again; with
                // the same saved position but only two accounts, the else branch picks account 0.
                selectItem(selectedPosition, currentAccount.getId(), true, "onCreate 1");
            } else {
                currentAccount = App.accounts.get(0);
                selectItem(0, currentAccount.getId(), true, "onCreate 2");
            }
        } else {
            // can't get the pre-selected account
            selectItem(-1, "", true, "onCreate 3");
        }
    }

    /**
     * Set up the drawer's list view with items and click listener
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Binds the annotated views and the add-account click handler to this inflated layout.
        ButterKnife.inject(this, view);

        accountListTitle.setTypeface(App.mediumTypeface);

        mAccountListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row indexes App.accounts directly, which only holds while the list
                // was built from the current App.accounts.
                selectItem(position, App.accounts.get(position).getId(), true, "setOnItemClickListener");
            }
        });
        // Re-check the selected item once the adapter has been rebuilt
        reloadAccountList();
        // selectItem ran in onCreate before this list existed, so the selected row is checked here
        // once the adapter is in place.
        mAccountListView.setItemChecked(selectedPosition, true);

        return view;
    }

    /**
     * Builds a new names list and a new adapter each time, so the list always shows App.accounts
     * as it is now.
     */
    protected void reloadAccountList() {
        accountNames = new ArrayList<String>();
        for (Account acc : App.accounts) {
            accountNames.add(acc.getName());
        }
        // If the adapter constructor throws, the exception is only printed and the adapter held
        // before is set again.
        try {
            accountAdapter = new AccountListAdapter(getActivity(), R.layout.navigation_listitem_layout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAccountListView.setAdapter(accountAdapter);
    }

    /**
     * The last row is selected, so the new account is expected to be the final entry of
     * App.accounts.
     */
    protected void selectNewAccount(String id) {
        currentAccount = App.findAccountById(id);
        reloadAccountList();
        int selectedPos = accountNames.size() - 1;
        selectItem(selectedPos, id, true, "onActivityResult");
    }

    /**
     * Returns false before setUp because drawerLayout is still null.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Rebuilds the list and returns true only if the current account's id is still in
     * App.accounts; false means there is no current account or it is no longer listed.
     */
    protected boolean refreshCurrentAccount(boolean updateDrawerList) {
        if (currentAccount != null) {
            for (Account account : App.accounts) {
                if (currentAccount.getId().equals(account.getId())) {
                    reloadAccountList();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both drawer helpers need setUp to have set drawerLayout and drawerView.
     */
    protected void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }

    protected void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar the drawer toggle is attached to.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // drawerView is the fragment's own container in the activity layout, which all open, close
        // and isOpen calls refer to.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer
        // opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The home button is enabled so its taps reach onOptionsItemSelected, where the toggle
        // handles them.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
                NavigationDrawerFragment.this.drawerLayout, /* DrawerLayout object */
                toolbar, R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close /* "close drawer" description for accessibility */
                ) {
            // syncState updates the toggle icon. The isAdded checks stop the work that needs
            // getActivity once the fragment is detached.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                syncState();
                if (!isAdded()) {
                    return;
                }

                // Invalidating the menu reruns onCreateOptionsMenu, which inflates the global menu
                // only while the drawer is open.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                syncState();
                if (!isAdded()) {
                    return;
                }

                // The flag is written once, on the first open, so the drawer stops opening itself
                // on later launches.
                if (!drawerLearned) {
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu();
            }
        };

        // Open the drawer until the user has learned about it, unless the
        // fragment is being restored
        if (!drawerLearned && !hasSavedState) {
            // The first launch shows the drawer open, but a restored fragment keeps the state it
            // had.
            openDrawer();
        }

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the toggle syncs after the drawer has been laid out and its restored
                // open or closed state is known.
                drawerToggle.syncState();
            }
        });

        // Registers the toggle so the open and close overrides above run.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Called only while the drawer is open, to show the drawer title in place of the screen's own.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(0);
        actionBar.setTitle(R.string.title_navigation_selected_item);
    }

    /**
     * Requires the host to be an AppCompatActivity, or the cast fails.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            // The settings icon is drawn from the Iconify cog glyph in white at action-bar size.
            inflater.inflate(R.menu.menu_global, menu);
            menu.findItem(R.id.action_settings).setIcon(new IconDrawable(getActivity(), Iconify.IconValue.fa_cog).colorRes(android.R.color.white).actionBarSize());
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button tap first and opens or closes the drawer itself.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Code 1005 sends the settings result to onActivityResult, which either finishes
                // the host or refreshes the accounts.
                startActivityForResult(intent, 1005);
                getActivity().overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once callbacks is cleared, selectItem stops notifying a detached activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    /**
     * Keeps the old selection where it can, clamping it into range; with four accounts selected at
     * index 3 and only two left, index 1 is selected. The drawer is not closed because false is
     * passed.
     */
    protected void updateAccountList() {
        int selectedPos = selectedPosition;
        if (App.accounts != null && App.accounts.size() > 0) {
            if (selectedPos >= App.accounts.size()) {
                selectedPos = App.accounts.size() - 1;
            } else if (selectedPos < 0) {
                // Nothing was selected while the list was empty: the first account is.
                selectedPos = 0;
            }
            currentAccount = App.accounts.get(selectedPos);
            selectItem(selectedPos, currentAccount.getId(), false, "updateAccountList 1");
        } else {
            // With no accounts, the selection is cleared and the user is told with a toast.
            selectItem(-1, "", false, "updateAccountList 2");
            Toast.makeText(getActivity(), R.string.toast_no_account_in_user_account, Toast.LENGTH_LONG).show();
        }

        // Runs after selectItem, so the rebuilt rows already see the new selectedPosition.
        reloadAccountList();
    }

    /**
     * Draws each account row: a name from accountNames, plus an avatar and a state taken from
     * App.accounts at the same index.
     */
    class AccountListAdapter extends ArrayAdapter<String> {

        private int layoutResId;
        LayoutInflater inflater;

        AccountListAdapter(Context context, int resId) {
            // The adapter gets the fragment's accountNames list; getCount is overridden to read
            // that field directly.
            super(context, resId, accountNames);
            inflater = getActivity().getLayoutInflater();
            layoutResId = resId;
        }

        @Override
        public int getCount() {
            return accountNames == null ? 0 : accountNames.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows and recycled rows without a tag both get their views looked up with
            // findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                }
            }
            holder.title.setTypeface(App.bookTypeface);
            Account account = App.accounts.get(position);
            // The avatar is read from App.avatarDir under the account id with a .jpg suffix; a
            // missing or unreadable file leaves the bitmap null.
            File avatarFile = new File(App.avatarDir, account.getId() + ".jpg");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath(), options);
            if (avatarBitmap == null) {
                avatarBitmap = ImageUtil.drawableToBitmap(getResources().getDrawable(R.drawable.default_profile));
            }
            // Accounts whose state is not 2 get a grayscale avatar and black text; state 2 uses
            // the normal text colour.
            if (account.getState() != 2) {
                avatarBitmap = ImageUtil.toGrayscale(avatarBitmap);
                holder.title.setTextColor(Color.BLACK);
            } else {
                holder.title.setTextColor(getResources().getColor(R.color.text_color_primary));
            }

            holder.icon.setImageBitmap(avatarBitmap);
            // The grey background and bold title follow selectedPosition at draw time, so they
            // change only when the list redraws.
            if (position == selectedPosition) {
                convertView.setBackgroundResource(R.color.rec_selected_grey_background);
            } else {
                convertView.setBackgroundResource(android.R.color.transparent);
            }

            bindHolder(holder, position);
            return convertView;
        }

        /**
         * The selected row's title is drawn with fake bold.
         */
        private void bindHolder(ViewHolder holder, int pos) {
            holder.title.setText(accountNames.get(pos));
            holder.title.getPaint().setFakeBoldText(selectedPosition == pos);
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
        }
    }
}
