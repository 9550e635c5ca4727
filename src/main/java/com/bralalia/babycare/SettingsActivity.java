/*
 * Shows the app's settings screen: a preference list built from three XML resources plus one entry
 * per stored Account, with a toolbar placed above it and summaries kept current by one shared
 * static listener. Tapping the "app_versoin" entry asks a remote endpoint, through the Volley
 * queue made in onCreate, for the newest version code; if it beats the installed one, a dialog
 * offers the download. On Honeycomb and later the download goes through DownloadManager, tracked
 * by the id saved under "baby_check_id" and re-read by a broadcast receiver and a content
 * observer; earlier versions stream it over HTTP into a file. Both paths drive one shared
 * ProgressDialog and end by starting the package installer.
 */
package com.bralalia.babycare;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.UpdataInfo;
import com.bralalia.babycare.utils.L;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Static because the static summaryListener reads it; onCreate fills it before onPostCreate
     * binds the version preference, so the summary is ready by then.
     */
    static String versionSummary;
    private Toolbar toolbar;
    /**
     * Set when an account screen reports a removal; leaving through back or the home item then
     * returns RESULT_FIRST_USER so the caller can react.
     */
    private boolean accountRemoved = false;
    private RequestQueue requestQueue;

    /**
     * Shared by both download paths and null until the user accepts an update; each acceptance
     * replaces it with a fresh dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Target file of the HTTP download path, later handed to the installer by installApk.
     */
    File apkFile;
    /**
     * Created empty by checkUpdate and filled from the server response; the dialog, both download
     * paths and the handler all read it.
     */
    UpdataInfo updateInfo;
    DownloadManager downloadManager;
    private int downloadedBytes;
    public static final Uri downloadsUri = Uri.parse("content://downloads/my_downloads");
    /**
     * Non-null only after startDownload has registered both the receiver and this observer, so
     * onDestroy uses it as the sign that there is something to unregister.
     */
    DownloadChangeObserver downloadObserver;
    /**
     * Installed version code from onCreate; checkUpdate offers an update only when the server's
     * code is strictly greater.
     */
    int versionCode;

    /**
     * Fires on DownloadManager's completion broadcast and re-reads the stored download's status,
     * which installs or cleans up the download.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            queryDownloadStatus();
        }
    };

    /**
     * Built during activity construction on the main thread, so with no explicit Looper it runs
     * there; worker threads send message 1 instead of setting the dialog text themselves.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                progressDialog.setMessage(updateInfo.getFeature());
            }
        }
    };

    /**
     * Turns a raw stored value into readable summary text; returning true lets the preference
     * system save the new value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String actualValue = value.toString();
            if (preference instanceof ListPreference) {
                final ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(actualValue);
                CharSequence[] entries = listPreference.getEntries();
                // A list entry's value is mapped back to its label, e.g. the value at index 2
                // shows entries[2]; a value not in the list gives -1 and clears the summary.
                preference.setSummary((index >= 0) ? entries[index] : null);
            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone value means no sound was chosen, so the silent label is shown.
                if (TextUtils.isEmpty(actualValue))
                    preference.setSummary(R.string.pref_ringtone_silent);
                else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(actualValue));
                    // If the stored URI no longer resolves to a ringtone, the summary is left
                    // blank.
                    if (ringtone == null)
                        preference.setSummary(null);
                    else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else if (preference.getKey().equals("app_versoin")) {
                preference.setSummary(SettingsActivity.versionSummary);
            } else {
                preference.setSummary(actualValue);
            }
            return true;
        }
    };

    /**
     * Attaches the listener and calls it once right away with the stored string (empty if unset),
     * so summaries are correct before the user changes anything.
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Runs on a tap of the version entry; Volley delivers the response on the main thread, so the
     * dialog and toast can be shown directly.
     */
    private void checkUpdate() {
        updateInfo = new UpdataInfo();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                "https://fir.im/api/v2/app/version/YOUR_FIR_APP_ID",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        L.d("checkNewAppVer response : " + response.toString());
                        JSONObject resp = (JSONObject) response;
                        try {
                            // Example: server version 12 against installed 11 stores the URL, name
                            // and changelog and shows the dialog; 11 or lower only shows the
                            // up-to-date toast.
                            if (resp.getInt("version") > versionCode) {
                                String verName = resp.getString("versionShort");
                                String log = resp.getString("changelog");
                                String apkUrl = resp.getString("installUrl");
                                updateInfo.setUrl(apkUrl);
                                updateInfo.setNewVerName(verName);
                                updateInfo.setFeature(log);
                                showUpdateDialog();
                            } else {
                                Toast.makeText(SettingsActivity.this, R.string.alert_update_latest, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are only logged, with no message shown to the user.
                        L.d("checkNewAppVer onErrorResponse" + error.toString());

                    }
                });

        // Volley.newRequestQueue has started the queue; restarting it would interrupt a dispatcher
        // that may already be handling this request.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Download path for systems older than Honeycomb: streams the file itself and reports progress
     * in KiB.
     */
    final void downloadApk() {
        String url = updateInfo.getUrl();
        // The file name is the last path segment of the URL, e.g. "files/app.apk" gives "app.apk".
        String appName = url.substring(url.lastIndexOf("/") + 1);

        // Saves to external storage when it is mounted, otherwise to the app's cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            apkFile = new File(Environment.getExternalStorageDirectory(), appName);
        } else {
            apkFile = new File(getCacheDir(), appName);
        }
        // Blocking network and file I/O runs on its own thread so the progress dialog stays
        // responsive.
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();

                HttpGet get = new HttpGet(updateInfo.getUrl());

                HttpResponse response;
                FileOutputStream fos = null;

                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    // Content length is -1 when the server does not send it; then the dialog keeps
                    // its earlier max. Otherwise, e.g. 5,242,880 bytes >> 10 gives a max of 5120
                    // KiB.
                    if (entity.getContentLength() > 0) {
                        progressDialog.setMax((int) (entity.getContentLength() >> 10));
                    }
                    if (is != null) {
                        // 改变apk权限
                        String command = "chmod 777 " + apkFile.getAbsolutePath();
                        Runtime runtime = Runtime.getRuntime();
                        runtime.exec(command);
                        // An older file with the same name is removed first so the new download
                        // does not append to or mix with it.
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        try {
                            apkFile.createNewFile();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        fos = new FileOutputStream(apkFile);
                        byte[] b = new byte[1024 * 50];
                        int j = 0;
                        int readed = 0;
                        while ((j = is.read(b)) != -1) {
                            fos.write(b, 0, j);
                            readed += j;
                            // Progress is counted in KiB like the max: after 1,048,576 bytes read,
                            // 1,048,576 >> 10 = 1024.
                            progressDialog.setProgress(readed >> 10);
                            // The message is a view: the handler sets it on the main thread.
                            handler.sendEmptyMessage(1);

                        }
                    }
                    fos.flush();
                    if (fos != null) {
                        fos.close();
                    }

                    // Reached only after the whole stream was written; install is then handed to
                    // the main thread.
                    finishDownload();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();

    }

    /**
     * Posts to the main-thread handler because dismissing the dialog and starting an activity must
     * happen there, while the caller is the download thread.
     */
    final void finishDownload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                installApk();
            }
        });


    }

    final void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses the package-archive MIME type so the system package installer handles the file.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    final void queryDownloadStatus() {

        DownloadManager.Query query = new DownloadManager.Query();
        // 0 is the value written once a download has ended, so notifications after that no longer
        // look up the finished download's id.
        query.setFilterById(App.preferences.getLong("baby_check_id", 0l));
        Cursor c = downloadManager.query(query);
        // An empty cursor, such as when the id has been cleared, leaves everything unchanged apart
        // from closing the cursor.
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            downloadedBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int totalBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (progressDialog != null && progressDialog.isShowing()) {
                if (totalBytes > 0) {
                    progressDialog.setMax(totalBytes >> 10);
                }
                // Same KiB scale as the HTTP path, e.g. 3,145,728 bytes downloaded shows 3072 of
                // the max.
                progressDialog.setProgress((int) downloadedBytes >> 10);
                handler.sendEmptyMessage(1);
            }
            // Paused and pending only log and then continue into the running case, which just ends
            // the switch; the dialog was already refreshed above.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    L.v("下载暂停");

                case DownloadManager.STATUS_PENDING:
                    L.v("STATUS_PENDING");
                case DownloadManager.STATUS_RUNNING:

                    break;
                // On success the dialog is closed and the installer opened with the local file URI
                // and the MIME type DownloadManager recorded.
                case DownloadManager.STATUS_SUCCESSFUL:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String localUrl = c
                            .getString(c
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    final String mimeString = c.getString(c
                            .getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    L.v("下载完成 localUrl = " + localUrl);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.parse(localUrl), mimeString);
                    startActivity(install);
                    // The id is cleared once the installer starts, so later change notifications
                    // do not start it again.
                    App.preferences.edit().putLong("baby_check_id", 0l).commit();
                    break;
                // A failed download is removed from DownloadManager and its id cleared, so the
                // next update attempt starts from nothing.
                case DownloadManager.STATUS_FAILED:
                    L.v("下载失败");
                    downloadManager.remove(App.preferences.getLong("baby_check_id", 0l));
                    App.preferences.edit().putLong("baby_check_id", 0l).commit();
                    break;
            }

        }
        // The cursor is closed on every path, including when it had no rows.
        if (c != null) {
            c.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void showUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_update_title);
        builder.setMessage(updateInfo.getFeature());
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A dialog left from an earlier attempt is dismissed before the shared field is
                // replaced.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(SettingsActivity.this);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle(R.string.alert_update_downloading);
                progressDialog.setMessage(updateInfo.getFeature());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // This max is overwritten with the real size in KiB as soon as either download
                // path learns it; the format shows, for example, "512K/2039K".
                progressDialog.setMax(2039);
                progressDialog.setProgressNumberFormat("%1dK/%2dK");
                progressDialog.show();

                // Honeycomb and later use DownloadManager, which also shows a system notification;
                // older systems use the HTTP stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    startDownload();
                } else {
                    downloadApk();
                }

            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Any change under the observed downloads URI makes the activity re-read its download's
     * status, which is how progress reaches the dialog while running.
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            queryDownloadStatus();
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void startDownload() {

        new Thread() {
            public void run() {
                final String url = updateInfo.getUrl();
                String appName = url.substring(url.lastIndexOf("/") + 1);

                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The MIME type comes from the URL's extension, e.g. "apk" maps to the
                // package-archive type the installer expects.
                request.setMimeType(MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                                MimeTypeMap
                                        .getFileExtensionFromUrl(url)));
                // Allows mobile and Wi-Fi networks but not roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setShowRunningNotification(true);
                request.setVisibleInDownloadsUi(true);
                // The file goes to the public Downloads folder under the same last-segment name as
                // the HTTP path uses.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, appName);
                request.setTitle(getString(R.string.app_name));
                DecimalFormat df = new DecimalFormat("##0.0");

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                long account_id = downloadManager.enqueue(request);

                // Saved in shared preferences so queryDownloadStatus can filter by this id; commit
                // writes it before the listeners below can fire.
                App.preferences.edit().putLong("baby_check_id", account_id).commit();
                registerReceiver(downloadReceiver, new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));


                // With a null handler the observer's callbacks are not posted to any particular
                // looper.
                downloadObserver = new DownloadChangeObserver(null);
                // Passing true also reports changes to every child URI, i.e. each individual
                // download row.
                getContentResolver().registerContentObserver(downloadsUri,
                        true, downloadObserver);
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003) {
            if (resultCode == 1001) {
                accountRemoved = true;
                String account_id = data.getStringExtra("account_id");
                getPreferenceScreen().removePreference(findPreference(account_id));
            } else {
                List<Account> accounts = App.database.findAll(Account.class);
                if (accounts != null && accounts.size() > 0) {
                    int i = 0;
                    for (Account bodyInfo : accounts) {
                        // Each old entry is removed by its id before a new one with the same key,
                        // title and order is added, so an account never appears twice.
                        getPreferenceScreen().removePreference(findPreference(bodyInfo.getId()));
                        Preference preference = new Preference(SettingsActivity.this);
                        preference.setKey(bodyInfo.getId());
                        preference.setTitle(bodyInfo.getName());
                        // Orders start at 100 and count up, e.g. the third account gets 102,
                        // keeping accounts in database order.
                        preference.setOrder(i++ + 100);
                        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(SettingsActivity.this, HeaderOverlayConfigurationActivity.class);
                                intent.putExtra("account_id", preference.getKey());
                                startActivityForResult(intent, 1003);
                                return true;
                            }
                        });
                        getPreferenceScreen().addPreference(preference);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(this);

        final PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            versionSummary = getString(R.string.about_version_summary, version);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (accountRemoved) {
                setResult(RESULT_FIRST_USER);
            }
            onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            if (accountRemoved) {
                setResult(RESULT_FIRST_USER);
            }
            onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the MobclickAgent analytics session; onResume reports the matching
        // resume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The download goes on without this screen, which stops listening to it.
        if (downloadObserver != null) {
            unregisterReceiver(downloadReceiver);
            getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 14) {
            View rootView = findViewById(android.R.id.list);
            // From API 14 the list sits three parents below a LinearLayout; the toolbar becomes
            // that layout's first child, above the list.
            ViewGroup localView = (LinearLayout) rootView.getParent().getParent().getParent();
            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.widget_toolbar, localView, false);
            localView.addView(toolbar, 0);
        } else {
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            ListView content = (ListView) root.getChildAt(0);
            root.removeAllViews();

            toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.widget_toolbar, root, false);
            int height;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                height = toolbar.getHeight();
            }
            // On older systems the list gets top padding equal to the action bar height so its
            // first row is not under the toolbar.
            content.setPadding(0, height, 0, 0);

            root.addView(content);
            // Added after the list, so the toolbar is drawn over the padded area.
            root.addView(toolbar);
        }
        toolbar.setTitle(R.string.action_settings);
        toolbar.setTitleTextColor(Color.WHITE);
        App.applyTitleTypeface(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation button finishes without setting the account-removal
                // result, unlike back and the home item.
                finish();
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
            }
        });
        // Each XML resource is merged into the same screen, and a titled category is added after
        // it.
        addPreferencesFromResource(R.xml.pref_general);
        PreferenceCategory scCategory = new PreferenceCategory(this);
        scCategory.setTitle(R.string.pref_header_general);
        getPreferenceScreen().addPreference(scCategory);

        addPreferencesFromResource(R.xml.pref_head);
        scCategory = new PreferenceCategory(this);
        scCategory.setTitle(R.string.pref_header_head);
        getPreferenceScreen().addPreference(scCategory);

        addPreferencesFromResource(R.xml.pref_about);
        scCategory = new PreferenceCategory(this);
        scCategory.setTitle(R.string.pref_header_about);
        getPreferenceScreen().addPreference(scCategory);

        // One clickable entry per stored account, opening its configuration screen with the
        // account id and request code 1003 that onActivityResult expects.
        List<Account> accounts = App.database.findAll(Account.class);
        if (accounts != null && accounts.size() > 0) {
            int i = 0;
            for (Account bodyInfo : accounts) {
                Preference preference = new Preference(SettingsActivity.this);
                preference.setKey(bodyInfo.getId());
                preference.setTitle(bodyInfo.getName());
                preference.setOrder(i++ + 100);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(SettingsActivity.this, HeaderOverlayConfigurationActivity.class);
                        intent.putExtra("account_id", preference.getKey());
                        startActivityForResult(intent, 1003);
                        return true;
                    }
                });
                getPreferenceScreen().addPreference(preference);
            }
        }

        // Binding comes last because findPreference finds these keys only once their XML has been
        // added.
        bindSummary(findPreference("language"));
        bindSummary(findPreference("temperature_format"));
        bindSummary(findPreference("app_versoin"));
        bindSummary(findPreference("high_temperature_warning_ringtone"));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean result;
        L.d("onPreferenceTreeClick");
        if ("app_versoin".equals(preference.getKey())) {
            checkUpdate();
            result = true;
        } else if ("terms_and_conditions".equals(preference.getKey())) {
            startActivity(new Intent(this, TermsAndConditionsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
            result = true;
        } else if ("about_us".equals(preference.getKey())) {
            startActivity(new Intent(this, AboutUsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
            result = true;
        } else if ("exit_service".equals(preference.getKey())) {
            // Exiting is allowed only when no measuring devices are present: the Bluetooth service
            // is unbound and RESULT_FIRST_USER returned; otherwise a toast explains why it stays.
            if (!((App) getApplication()).hasMeasuringDevices()) {
                ((App) getApplication()).unbindBluetoothService();
                setResult(RESULT_FIRST_USER);
                finish();
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
            }else {
                Toast.makeText(this, R.string.exit_service_alert, Toast.LENGTH_SHORT).show();
            }
            result = true;
        } else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Matches the MobclickAgent pause call so the analytics session covers this screen.
        MobclickAgent.onResume(this);
    }

}
