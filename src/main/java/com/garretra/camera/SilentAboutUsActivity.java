/*
 * Shows an about screen with a list of actions and the app's version name. onCreate fills
 * menuItems in display order, each MenuItem holding a name and its own click listener. MenuAdapter
 * renders only the names, and the ListView's item listener takes the item at the tapped position
 * and runs that item's listener. The rate entry is added only while the "rating_key" preference is
 * false, which shifts every later position by one. That stays consistent because the adapter and
 * the click handler read the same list.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.ui.MenuItem;
import com.garretra.middletier.ui.RatingDialog;
import com.garretra.middletier.utility.ShareHelper;
import com.garretra.timestampcamera.trial.R;

import java.util.ArrayList;

public class SilentAboutUsActivity extends AppCompatActivity  {

    private TextView versionText;
    private ListView menuList;
    /**
     * Filled once in onCreate before the adapter is set; its order is both what is displayed and
     * what item clicks index into.
     */
    private ArrayList<MenuItem> menuItems;

    /**
     * The layout is inflated with no parent view, so the layout params on its root element are not
     * applied when the view is set.
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(layoutResID,null);
        super.setContentView(view);

    }

    private void setupMenuAdapter()
    {
        MenuAdapter menuAdapter = new MenuAdapter();
        menuList.setAdapter(menuAdapter);

    }
    /**
     * Each call inflates a new row without reusing convertView and hides the icon view, so the
     * icon ids stored on the MenuItems are not shown.
     */
    public class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {

            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {

            // Returns the position itself; item clicks read menuItems directly rather than going
            // through getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            View menuItemView = inflater.inflate(R.layout.about_menu_item, null);

            ImageView imageView = (ImageView) menuItemView.findViewById(R.id.imageMenu);
            TextView textView = (TextView) menuItemView.findViewById(R.id.textViewName);

            textView.setText(menuItems.get(position).getName());
            imageView.setVisibility(View.GONE);

            return menuItemView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which the platform enforces, so
        // this order matters.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_silent_about);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().hide();

        menuItems = new ArrayList<MenuItem>();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as false, so the rate entry shows until something stores true under
        // "rating_key"; RatingDialog is given a package id string and the same key name.
        boolean alreadyRated = sp.getBoolean("rating_key", false);
        if(!alreadyRated)
        {
            MenuItem menuItem = new MenuItem();
            menuItem.setIconId(R.drawable.ic_star);
            String title = ResourceStrings.getString(R.string.rate);
            menuItem.setName(title);

            View.OnClickListener clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    new RatingDialog(
                            SilentAboutUsActivity.this,"com.examplestudio.bestsilentcamera","rating_key").show();
                }
            };
            menuItem.setOnClickListener(clickListener);
            menuItems.add(menuItem);
        }
        MenuItem likeItem = new MenuItem();
        likeItem.setIconId(R.drawable.ic_like);
        String likeTitle = ResourceStrings.getString(R.string.like);
        likeItem.setName(likeTitle);

        likeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the publisher's social page in any app that handles the web link.
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.facebook.com/examplestudio"));
                startActivity(facebookIntent);
            }
        });
        menuItems.add(likeItem);

        MenuItem contactItem = new MenuItem();
        contactItem.setIconId(R.drawable.ic_email);
        String contactTitle = ResourceStrings.getString(R.string.contact);
        contactItem.setName(contactTitle);
        contactItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                // The message/rfc822 type limits the chooser to apps that handle email messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(
                        android.content.Intent.EXTRA_EMAIL,
                        new String[]{"admin@examplestudio.example"});
                PackageInfo pInfo = null;
                // If the package lookup fails, the mail goes out with no subject; otherwise the
                // subject is the app name, a space and the version name.
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                    emailIntent.putExtra(
                            android.content.Intent.EXTRA_SUBJECT,
                            ResourceStrings.getString(R.string.app_name_silent_camera) + " " + pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }


                try {
                    startActivity(Intent.createChooser(emailIntent,
                            ResourceStrings.getString(R.string.email) + "..."));

                } catch (android.content.ActivityNotFoundException ex) {

                    // Reached when no app can take the email intent.
                    Toast.makeText(SilentAboutUsActivity.this,
                            ResourceStrings.getString(R.string.email_not_available), Toast.LENGTH_SHORT).show();

                }
            }
        });
        menuItems.add(contactItem);

        MenuItem menuMoreApps = new MenuItem();
        menuMoreApps.setIconId(R.drawable.ic_other_apps);
        String otherAppsTitle = ResourceStrings.getString(R.string.otherApps);
        menuMoreApps.setName(otherAppsTitle);
        menuMoreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A market: link needs a store app; when none is installed startActivity throws
                // ActivityNotFoundException, and the same publisher search opens as a Play Store
                // web page instead.
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:ExampleStudio"));
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Intent marketWebIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"));
                    startActivity(marketWebIntent);
                }
            }
        });

        menuItems.add(menuMoreApps);

        MenuItem menuWebsite = new MenuItem();
        menuWebsite.setIconId(R.drawable.ic_ascend_apps);
        // The domain text itself is the label, so unlike the other entries it is not taken from
        // ResourceStrings.
        String titleWebsite = "examplestudio.example";
        menuWebsite.setName(titleWebsite);

        menuWebsite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent websiteIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.examplestudio.example"));
                startActivity(websiteIntent);
            }
        });
        menuItems.add(menuWebsite);

        MenuItem shareItem = new MenuItem();
        shareItem.setIconId(R.drawable.ic_share);
        String shareAppTitle = ResourceStrings.getString(R.string.share_app);
        shareItem.setName(shareAppTitle);
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShareHelper is given the package id string of the app to share.
                ShareHelper.shareApp(SilentAboutUsActivity.this,"com.examplestudio.bestsilentcamera");
            }
        });
        menuItems.add(shareItem);


        menuList = (ListView)this.findViewById(R.id.listViewMenus);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes menuItems directly, so this list and the adapter's
                // rows must keep the same order.
                menuItems.get(position).getOnClickListener().onClick(view);
            }
        });
        setupMenuAdapter();


        versionText = (TextView)this.findViewById(R.id.versionName);
        // Same lookup as the contact entry; if it fails, the version text keeps whatever the
        // layout set.
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            String version = ResourceStrings.getString(R.string.app_name_silent_camera) + " " + pInfo.versionName ;
            versionText.setText(version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

}
