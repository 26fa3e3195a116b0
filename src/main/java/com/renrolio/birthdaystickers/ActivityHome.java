/*
 * Shows a searchable list of sticker packs and, on a click, installs a pack into the messaging app
 * that handles the enable-sticker-pack intent. The pack list is read as JSON from a stored
 * preference, or from a bundled asset when that yields nothing. The app's category listener
 * replaces it whenever new data arrives, and packs with neither an English nor a device-language
 * name are dropped first. A click on a pack not yet in StickerPackRegistry copies its tray image
 * and stickers from assets into internal storage. importStickerPack turns those copies into a
 * registered StickerPack, rewrites the sticker book JSON and deletes the copies, then
 * addToWhatsApp sends the enable intent; onActivityResult refreshes the list when it succeeds.
 */
package com.renrolio.birthdaystickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.birthdaystickers.adapter.StickerPackListAdapter;
import com.renrolio.birthdaystickers.customview.CTextView;
import com.renrolio.birthdaystickers.model.PackInfo;
import com.renrolio.birthdaystickers.model.StickerPack;
import com.renrolio.birthdaystickers.utils.AppUtils;
import com.renrolio.birthdaystickers.utils.FileUtils;
import com.renrolio.birthdaystickers.utils.StickerBookWriter;
import com.renrolio.birthdaystickers.utils.StickerPackRegistry;
import com.renrolio.birthdaystickers.viewholder.StickerPackViewHolder;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityHome extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Gson gson = new Gson();
    /**
     * Full list the search filters over; replaced by each category callback.
     */
    private List<PackInfo> stickerPacks;
    private LinearLayoutManager layoutManager = null;
    private RecyclerView recyclerView = null;
    private StickerPackListAdapter adapter;
    private AlertDialog.Builder exitDialog;
    private MyApp app;
    /**
     * Assigned in showStickerPacks, so it is only usable after a list has been shown.
     */
    private RelativeLayout progressLayout;
    /**
     * Sticker asset names of the pack being imported, with the tray image removed.
     */
    private ArrayList<String> assetFiles;
    private CTextView loadingText;
    private AppUtils prefs;
    private Activity activity;

    /**
     * Builds a StickerPack from files already copied into the pack's import folder, registers it
     * and hands it to the messaging app. Each sticker file is deleted right after it is added, so
     * the folder is emptied as it is read.
     */
    private void importStickerPack(PackInfo pack, File assetFile, boolean animatedPack) {
        boolean stringFound = false;
        // Uses the device language if the pack has a name in it, else "en"; e.g. device "fr" with
        // keys {en, de} gives "en".
        String languageCode = Locale.getDefault().getLanguage();
        for (String key : pack.getName().keySet()) {
            if (key.equals(languageCode)) {
                languageCode = key;
                stringFound = true;
                break;
            }
        }
        if (!stringFound) languageCode = "en";

        String name = pack.getName().get(languageCode);
        String playStoreLink = getString(R.string.play_url) + getPackageName();
        StickerPack stickerPack = new StickerPack(pack.getIdentifier(),
                name,
                pack.getPublisher(), assetFile,
                null,
                null,
                null,
                "",
                this
                , true, animatedPack);
        // Must match the folder built in the click handler: identifier "Happy Bday" becomes
        // "happybday" under the internal path.
        String importFolder = AppUtils.getInternalPath(ActivityHome.this) + File.separator + pack.getIdentifier().toLowerCase().replace(" ", "");
        File folderToImport = new File(importFolder);
        if (folderToImport.exists()) {
            // Measured before the loop below deletes the files.
            stickerPack.setTotalSize(FileUtils.getFileFolderSize(folderToImport));
            for (File file : folderToImport.listFiles()) {
                // addSticker gets the file while it still exists; the delete follows straight
                // after.
                stickerPack.addSticker(file, this);
                if (file.exists()) {
                    file.delete();
                }
            }
            stickerPack.setAndroidPlayStoreLink(playStoreLink);
            StickerPackRegistry.addStickerPackExisting(stickerPack);
            // Writes every registered pack, not only this one.
            StickerBookWriter.writeStickerBookJSON(StickerPackRegistry.getAllStickerPacks(), this);
        }

        if (folderToImport.exists()) {
            // File.delete removes a directory only when it is empty, which the loop above
            // arranges.
            folderToImport.delete();
        }
        progressLayout.setVisibility(View.GONE);
        if (StickerPackRegistry.getStickerPackById(pack.getIdentifier()) == null) {

        } else {
            // Reached only when registration above succeeded.
            addToWhatsApp(StickerPackRegistry.getStickerPackById(pack.getIdentifier()));
        }
    }

    /**
     * Creates a fresh layout manager and adapter on each call, so a new list fully replaces the
     * old one on screen.
     */
    private void showStickerPacks(List<PackInfo> packs) {
        if (packs == null && packs.isEmpty()) return;
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView = findViewById(R.id.sticker_pack_list);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StickerPackListAdapter(packs);
        adapter.setPackClickListener(new StickerPackListAdapter.OnPackClickListener() {
            @Override
            public void onPackClick(PackInfo pack) {
                // Packs already registered skip the import and go straight to the messaging app.
                if (StickerPackRegistry.getStickerPackById(pack.getIdentifier()) == null) {

                    // Only packs whose URL marks them as bundled assets are imported; others do
                    // nothing on click.
                    if (pack.getPackurl().contains("assets://")) {
                        progressLayout.setVisibility(View.VISIBLE);
                        // The 50 ms delay lets the progress layout draw before the copies run on
                        // this same main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder packImportUrl = new StringBuilder();
                                // Tray path, e.g. <internal>/tray_happybday.png for identifier
                                // "Happy Bday".
                                packImportUrl.append(AppUtils.getInternalPath(ActivityHome.this)).append(File.separator).append("tray_").append(pack.getIdentifier().toLowerCase().replace(" ", "")).append(".png");
                                try {
                                    // 96_96.png in the pack's asset folder is used as the tray
                                    // image.
                                    copyAssetFile(ActivityHome.this, "Stickers/" + pack.getIdentifier() + "/96_96.png", packImportUrl.toString());
                                } catch (IOException e) {
                                    // A failed copy, such as on a full disk, ends the import with
                                    // the error message.
                                    progressLayout.setVisibility(View.GONE);
                                    Toast.makeText(ActivityHome.this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                String importFolder = AppUtils.getInternalPath(ActivityHome.this) + File.separator + pack.getIdentifier().toLowerCase().replace(" ", "");
                                AssetManager assetManager = getAssets();
                                String[] files = null;
                                try {
                                    files = assetManager.list("Stickers/" + pack.getIdentifier());
                                    assetFiles = new ArrayList<>(Arrays.asList(files));
                                    // Removed so the tray image is not also imported as a sticker.
                                    assetFiles.remove("96_96.png");
                                } catch (Exception ignored) {
                                }

                                File folderToImport = new File(importFolder);
                                // mkdir leaves an existing folder as it is; the exists check
                                // covers both cases.
                                folderToImport.mkdir();
                                if (folderToImport.exists()) {
                                    for (int i = 0; i < assetFiles.size(); i++) {
                                        try {
                                            copyAssetFile(ActivityHome.this, "Stickers/" + pack.getIdentifier() + "/" + assetFiles.get(i), folderToImport.toString() + "/" + assetFiles.get(i));
                                        } catch (IOException e) {
                                            progressLayout.setVisibility(View.GONE);
                                            Toast.makeText(ActivityHome.this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                }
                                // importStickerPack deletes the sticker copies itself; the tray
                                // copy is only read there and is removed below.
                                importStickerPack(pack, new File(packImportUrl.toString()), pack.isAnimatedStickerPack());

                                File trayFile = new File(packImportUrl.toString());
                                if (trayFile.exists()) {
                                    trayFile.delete();
                                }
                                if (folderToImport.exists()) {
                                    // Only succeeds if the import left the folder empty.
                                    folderToImport.delete();
                                }

                            }
                        }, 50);
                    }
                } else {
                    addToWhatsApp(StickerPackRegistry.getStickerPackById(pack.getIdentifier()));
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Columns can only be computed once rows are measured, so they are recalculated after
        // every layout pass.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateGridSpan();
            }
        });
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        progressLayout = findViewById(R.id.progressLayout);
        loadingText = findViewById(R.id.cTextViewLoading);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Matches the query, case-insensitively, as a substring of each pack's name in the same
     * language importStickerPack picks; e.g. "BIR" matches "Birthday Fun". An empty query matches
     * every pack, restoring the full list.
     */
    private void filterStickerPacks(String query) {
        List<PackInfo> filteredStickerPacks = new ArrayList<>();
        for (PackInfo stickerPack : this.stickerPacks) {
            boolean stringFound = false;
            String languageCode = Locale.getDefault().getLanguage();
            for (String key : stickerPack.getName().keySet()) {
                if (key.equals(languageCode)) {
                    languageCode = key;
                    stringFound = true;
                    break;
                }
            }
            if (!stringFound) languageCode = "en";
            String name = stickerPack.getName().get(languageCode);

            if (name.toLowerCase().contains(query.toLowerCase())) {
                filteredStickerPacks.add(stickerPack);
            }
        }
        // When nothing matches, the adapter keeps showing its previous list.
        if (!filteredStickerPacks.isEmpty()) {
            adapter.setPacks(filteredStickerPacks);
        }
    }

    /**
     * Fits preview images into the width of the first visible row, with at most 5 columns.
     * Example: width 1080 px and preview 200 px give 5 columns. That leaves 80 px, so spacing is
     * 80 / 4 = 20 px. A single column has no spacing.
     */
    private void updateGridSpan() {
        final int previewLayoutWidth = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        final int position = layoutManager.findFirstVisibleItemPosition();
        // Null when no row is laid out yet; the layout is then left unchanged until a later pass.
        StickerPackViewHolder viewHolder = (StickerPackViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            final int recyclerViewWidth = viewHolder.imageList.getMeasuredWidth();
            // At least one column, even when the row is narrower than one preview.
            final int noOfPreviewImages = Math.max(recyclerViewWidth / previewLayoutWidth, 1);
            int noOfGridColumns = Math.min(5, noOfPreviewImages);
            int stickerSpacingRemaining = recyclerViewWidth - (noOfGridColumns * previewLayoutWidth);
            int stickerSpacing = noOfGridColumns > 1 ? stickerSpacingRemaining / (noOfGridColumns - 1) : 0;
            adapter.setStickerLayout(noOfGridColumns, stickerSpacing);
        }

    }

    /**
     * Sends the app's store link as plain text through a chooser.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app));
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
    }

    /**
     * Only builds the dialog; onBackPressed creates and shows it. The argument is used only as the
     * dialog's context.
     */
    public void showExitDialog(Activity activity) {

        exitDialog = new AlertDialog.Builder(activity);

        exitDialog.setMessage(getResources().getString(R.string.alert_exit));

        exitDialog.setPositiveButton(getResources().getString(R.string.exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.cancel();
                    }
                });
        exitDialog.setNeutralButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openRatePage();
                dialog.cancel();
            }
        });
        exitDialog.setNegativeButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

    }

    /**
     * Request code 200 ties the reply to onActivityResult. The intent carries the pack id, the
     * content provider authority and the name.
     */
    protected void addToWhatsApp(StickerPack stickerPack) {

        String playStoreLink = getString(R.string.play_url) + getPackageName();
        stickerPack.setAndroidPlayStoreLink(playStoreLink);
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", stickerPack.getIdentifier());
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", stickerPack.getName());
        try {
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the enable action.
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any failure to open the page is only printed.
     */
    public void openDeveloperPage(String devName) {
        try {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + devName)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the asset to the destination in 4096-byte chunks, creating or overwriting the file.
     * Both streams are closed even on error. The method returns true or throws; it never returns
     * false.
     */
    public boolean copyAssetFile(Context context, String assetFilePath, String destFilePath) throws IOException {
        try (OutputStream out = new FileOutputStream(destFilePath);
             InputStream in = context.getAssets().open(assetFilePath)) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the asset, which ends the loop.
            for (int len = in.read(buf); len > 0; len = in.read(buf)) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        switch (item.getItemId()) {

            case R.id.more_apps: {
                openDeveloperPage("ExampleStudio");
                break;
            }
            case R.id.rate_this_app: {
                openRatePage();
                break;
            }

            case R.id.follow_us_on_instagram: {
                openInstagramPage("example_studio");
                break;
            }
            case R.id.share_this_app: {
                shareApp();
                break;
            }
            default:
                break;
        }

        // Every item, handled or not, closes the drawer and reports the selection as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void openInstagramPage(String instaId) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + instaId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on every resume. It asks for a banner, asks again with true when none is loaded yet,
     * and otherwise shows the loaded one. The listener shows the banner on each later state
     * change.
     */
    void loadAds() {
        app.loadBannerAd(getApplicationContext(), false);
        if (!app.bannerLoaded) {
            app.loadBannerAd(getApplicationContext(), true);
        } else {
            app.showBanner(this, findViewById(R.id.adLayout), "home");
        }
        app.setBannerListener(new MyApp.BannerListener() {
            @Override
            public void onBannerStateChanged(boolean loaded) {
                app.showBanner(ActivityHome.this, findViewById(R.id.adLayout), "home");
            }
        });
    }

    public void openRatePage() {
        try {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only replies to the enable-pack request sent by addToWhatsApp are handled.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    final String validationError = data.getStringExtra("validation_error");
                    if (validationError != null) {
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // Refreshed so the newly added pack's state shows in its row.
                adapter.refresh();
                app.showInterstitialForScreen(this, "addpack");
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back never finishes directly; a new dialog is built on each press and the user chooses
        // exit, rate or cancel.
        showExitDialog(this);
        AlertDialog alertDialog = exitDialog.create();
        alertDialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        activity = this;
        app = (MyApp) getApplication();
        prefs = new AppUtils(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                findViewById(R.id.adLayout).setVisibility(View.GONE);
            }

            // The banner is only shown while the drawer is fully closed.
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                super.onDrawerSlide(view, slideOffset);
                // An offset of 0 means fully closed.
                if (slideOffset == 0.0F) findViewById(R.id.adLayout).setVisibility(View.VISIBLE);
                else findViewById(R.id.adLayout).setVisibility(View.GONE);

            }

            @Override
            public void onDrawerClosed(View drawerView) {

                super.onDrawerClosed(drawerView);
                findViewById(R.id.adLayout).setVisibility(View.VISIBLE);
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // TypeToken keeps the generic List<PackInfo> type so Gson builds PackInfo items.
        Type type = new TypeToken<List<PackInfo>>() {
        }.getType();
        String stickerPackRaw = prefs.readPrefString("CategoryData6");
        stickerPacks = gson.fromJson(stickerPackRaw, type);

        if (stickerPacks != null) {
            // Removing in place shifts the next pack into slot i, so i-- makes it get checked too.
            // E.g. [A(en), B(de only, device fr), C(en)]: B is removed at i=1, i drops to 0, then
            // i=1 checks C.
            for (int i = 0; i < stickerPacks.size(); i++) {
                if (stickerPacks.get(i).getName().containsKey("en") || stickerPacks.get(i).getName().containsKey(Locale.getDefault().getLanguage())) {

                } else {
                    stickerPacks.remove(i);
                    i--;
                }
            }
            showStickerPacks(stickerPacks);
        }
        if (stickerPacks == null || stickerPacks.isEmpty() || stickerPacks.equals("")) {
            // The bundled Category.json is the fallback when no stored list exists or filtering
            // left it empty.
            String stickerPackRawAsset = app.readAsset("Category.json");
            stickerPacks = gson.fromJson(stickerPackRawAsset, type);
            showStickerPacks(stickerPacks);
        }
        // Later category data replaces both the field and the shown list, so search then runs over
        // the new packs.
        app.setCategoryListener(new MyApp.CategoryListener() {
            @Override
            public void onCategoriesLoaded(List<PackInfo> stickerPacks) {

                if (stickerPacks != null) {


                    for (int i = 0; i < stickerPacks.size(); i++) {
                        if (stickerPacks.get(i).getName().containsKey("en") || stickerPacks.get(i).getName().containsKey(Locale.getDefault().getLanguage())) {

                        } else {
                            stickerPacks.remove(i);
                            i--;
                        }
                    }
                    ActivityHome.this.stickerPacks = stickerPacks;
                    showStickerPacks(stickerPacks);
                }
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);


        SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Search can run before any list has loaded.
                if (stickerPacks != null) {
                    filterStickerPacks(newText);
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.destroyAds();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The banner is hidden while the options menu panel is open and restored in onPanelClosed.
        findViewById(R.id.adLayout).setVisibility(View.GONE);
        return super.onMenuOpened(featureId, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is consumed here.
        return false;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        findViewById(R.id.adLayout).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAds();
        // adapter is null until a list has been shown; the refresh makes registry changes, such as
        // a pack added elsewhere, appear.
        if (adapter != null) {
            adapter.refresh();
        }

    }


}
