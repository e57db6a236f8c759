/*
 * Shows an about screen: a portrait-locked list of actions built once in onCreate, plus the app
 * name and version. onCreate fills menuItems in display order, and each MenuItem carries a name,
 * an icon id and its own click listener. MenuAdapter renders only the names, and the list's item
 * click handler looks up the MenuItem at the tapped position and runs its listener. Trial builds
 * get an upgrade entry ahead of the rate entry, and the rate entry is left out whenever the
 * "rating_key" preference is already true. Store actions prefer the store app and fall back to a
 * web URL when no app handles the market link.
 */
package com.garretra.camera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.camera.config.AppConfig;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.MenuItem;
import com.garretra.middletier.ui.RatingDialog;
import com.garretra.middletier.utility.ShareHelper;
import com.garretra.timestampcamera.trial.R;

import java.util.ArrayList;

public class AboutUsActivity extends AppCompatActivity {

    /**
     * Row positions in this list equal indexes into menuItems, and the item click handler relies
     * on that.
     */
    private ListView menuList;
    /**
     * Filled completely in onCreate before the adapter is attached; the adapter reads it directly,
     * so its order is the on-screen order.
     */
    private ArrayList<MenuItem> menuItems;
    private TextView versionText;

    /**
     * Inflating with no parent discards the root element's XML layout parameters, and
     * setContentView(View) then sizes the view to match the window.
     */
    @Override
    public void setContentView(int resId) {
        super.setContentView(getLayoutInflater().inflate(resId, null));
    }

    /**
     * Called only after menuItems is complete, since the adapter reports menuItems.size() as its
     * count and nothing here tells it of later changes.
     */
    private void setupMenuAdapter() {

        final MenuAdapter adapter = new MenuAdapter();
        menuList.setAdapter(adapter);
    }

    /**
     * Adapter over menuItems that shows only each item's name.
     */
    public class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MenuAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call and convertView is not reused. The icon view is
         * hidden, so the icon ids set in onCreate do not appear in this list.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            view = inflater.inflate(R.layout.about_menu_item, null);

            ImageView imageMenu = (ImageView) view.findViewById(R.id.imageMenu);

            TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
            textViewName.setText(menuItems.get(position).getName());

            imageMenu.setVisibility(View.GONE);
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        // setStatusBarColor exists only from API 21, and the bar color takes effect only once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            getWindow().setStatusBarColor(0xFF59D9A4);
        }
        menuItems = new ArrayList<>();

        // Trial builds list the upgrade entry first and then the rate entry; full builds start
        // with the rate entry.
        if (AppConfig.isTrialVersion) {
            MenuItem menu = new MenuItem();
            menu.setIconId(R.drawable.ic_upgrade);
            menu.setName(ResourceStrings.getString(R.string.upgrade));
            menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The false argument selects the package whose store page opens; the rate
                    // entry in this branch passes true instead.
                    String packageName = AppConfig.getStorePackageName(false);
                    try {
                        // The market scheme opens the store app; if no app handles it, the catch
                        // block opens the same details page as a web URL.
                        Intent intentRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                + packageName));

                        startActivity(intentRate);

                    } catch (ActivityNotFoundException ex) {
                        Intent intentRate = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                                + packageName));
                        startActivity(intentRate);
                    }
                }
            });
            menuItems.add(menu);

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Read only at creation, so a change to this flag shows in the list the next time the
            // activity is created.
            boolean alreadyRated = defaultSharedPreferences.getBoolean("rating_key", false);

            if (!alreadyRated) {

                menu = new MenuItem();
                menu.setIconId(R.drawable.ic_star);
                menu.setName(ResourceStrings.getString(R.string.rate));
                menu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String packageName = AppConfig.getStorePackageName(true);
                        // The same preference key read above is handed to the dialog.
                        RatingDialog rate = new RatingDialog(AboutUsActivity.this, packageName, "rating_key");

                        rate.show();
                    }
                });

                menuItems.add(menu);
            }
        } else {

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            boolean alreadyRated = defaultSharedPreferences.getBoolean("rating_key", false);

            if (!alreadyRated) {
                MenuItem menu = new MenuItem();
                menu.setIconId(R.drawable.ic_star);
                menu.setName(ResourceStrings.getString(R.string.rate));
                menu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Full builds pass false here, unlike the trial branch's rate entry, which
                        // passes true.
                        String packageName = AppConfig.getStorePackageName(false);
                        RatingDialog rate = new RatingDialog(AboutUsActivity.this, packageName, "rating_key");

                        rate.show();
                    }
                });

                menuItems.add(menu);
            }
        }

        MenuItem menu = new MenuItem();
        menu.setIconId(R.drawable.ic_email);
        menu.setName(ResourceStrings.getString(R.string.contact));
        menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ACTION_SEND with the message/rfc822 type narrows the chooser to apps that send
                // email.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"admin@samplepublisher.example"});

                try {
                    // The subject is the app name for the current build type followed by the
                    // installed version name; if the package lookup fails, the email goes without
                    // a subject.
                    PackageInfo packagInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

                    intent.putExtra(Intent.EXTRA_SUBJECT, AppConfig.getAppName(AppConfig.isTrialVersion) + " "+packagInfo.versionName);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();

                }

                try {
                    // The chooser is titled with the localized email label plus an ellipsis; when
                    // no activity can take the intent, a short toast is shown instead.
                    AboutUsActivity.this.startActivity(Intent.createChooser(intent, ResourceStrings.getString(R.string.email)+"..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(AboutUsActivity.this, ResourceStrings.getString(R.string.email_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });
        menuItems.add(menu);

        menu = new MenuItem();
        menu.setIconId(R.drawable.ic_other_apps);
        menu.setName(ResourceStrings.getString(R.string.otherApps));
        menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Publisher search follows the same store-app-first, web-fallback pattern as
                    // the upgrade entry.
                    Intent intentStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher"));
                    startActivity(intentStore);
                } catch (ActivityNotFoundException ex) {
                    Intent intentStore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SamplePublisher"));
                    startActivity(intentStore);
                }
            }
        });
        menuItems.add(menu);

        menu = new MenuItem();
        menu.setIconId(R.drawable.ic_share);
        menu.setName(ResourceStrings.getString(R.string.share_app));
        menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shares the store package chosen by true, the same one the trial rate entry uses.
                String packageName = AppConfig.getStorePackageName(true);
                ShareHelper.shareApp(AboutUsActivity.this, packageName);
            }
        });
        menuItems.add(menu);

        menu = new MenuItem();
        menu.setIconId(R.drawable.ic_ascend_apps);
        menu.setName("SamplePublisher.example");
        menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the publisher's website through whichever app handles the view intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.samplepublisher.example"));
                startActivity(browserIntent);
            }
        });
        menuItems.add(menu);


        menuList = (ListView) findViewById(R.id.listViewMenus);
        // Dispatches a tap to the listener stored on the MenuItem at the same position, passing
        // the row view along.
        menuList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> 	parent, View 	view, int 	position, long 	id) {
                MenuItem item = menuItems.get(position);
                item.getOnClickListener().onClick(view);
            }
        });

        setupMenuAdapter();

        versionText = (TextView) findViewById(R.id.versionName);
        PackageInfo packagInfo = null ;

        try {
            // Shows the same app-name-and-version string used as the email subject; on a failed
            // lookup the text view keeps its layout default.
            packagInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionText.setText(AppConfig.getAppName(AppConfig.isTrialVersion) + " "+packagInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

    }


}
