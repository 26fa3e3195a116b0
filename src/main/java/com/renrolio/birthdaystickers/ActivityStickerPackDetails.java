package com.renrolio.birthdaystickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renrolio.birthdaystickers.adapter.StickerImageAdapter;
import com.renrolio.birthdaystickers.customview.CTextView;
import com.renrolio.birthdaystickers.model.PackInfo;
import com.renrolio.birthdaystickers.model.StickerPack;
import com.renrolio.birthdaystickers.utils.AppRater;
import com.renrolio.birthdaystickers.utils.AppUtils;
import com.renrolio.birthdaystickers.utils.DownloadTask;
import com.renrolio.birthdaystickers.utils.FileUtils;
import com.renrolio.birthdaystickers.utils.StickerBookWriter;
import com.renrolio.birthdaystickers.utils.StickerPackRegistry;
import com.renrolio.birthdaystickers.utils.WhitelistChecker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the grid, the add flow and the ad calls; most fields are set in onCreate
 * before the posted loadStickers runs.
 */
public class ActivityStickerPackDetails extends AppCompatActivity {
    private Activity activity;
    private LottieAnimationView progressView;
    private StickerImageAdapter adapter;
    private StickerPack stickerPack;
    private RecyclerView stickerList;
    private GridLayoutManager layoutManager;
    /**
     * Last column count applied to the grid; it starts at 0, so the first layout pass always
     * applies a real count.
     */
    private int spanCount;
    private View scrollShadow;

    private AppUtils appUtils;
    PackInfo currentCategory;
    private ArrayList<String> stickerFileNames;
    private ImageView trayImage;
    private LinearLayout adLayout;
    private MyApp app;
    private View addToWhatsAppButton;
    private View alreadyAddedText;
    private TextView tapToPreviewText;
    private CTextView loadingText;
    /**
     * Request code that onActivityResult matches to recognise the result of the add-pack intent.
     */
    private static final int ADD_PACK = 200;

    private Gson gson = new Gson();
    private boolean languageMatched = false;
    /**
     * Localized pack name chosen in onCreate and used as the name of the pack that
     * importStickerPack builds.
     */
    private String packName = null;
    private WhitelistTask whitelistTask;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            updateScrollShadow(recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateScrollShadow(recyclerView);
        }

        // The shadow shows only once the list is scrolled away from the top; at offset 0 it
        // becomes INVISIBLE, so it still keeps its layout space.
        private void updateScrollShadow(RecyclerView recyclerView) {
            boolean canScrollVertically = recyclerView.computeVerticalScrollOffset() > 0;
            if (scrollShadow != null) {
                scrollShadow.setVisibility(canScrollVertically ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Columns are the grid width divided by the image size, using integer division; for
            // example, 1080 px over 270 px gives 4 columns.
            updateSpanCount(stickerList.getWidth() / stickerList.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size));
        }
    };


    /**
     * Binds the screen to a pack that is already in StickerPackRegistry; if the lookup returns
     * null, only the layout listener is added and nothing else is bound.
     */
    private void bindCategory(PackInfo packInfo) {
        stickerList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        stickerPack = StickerPackRegistry.getStickerPackById(packInfo.getIdentifier());

        SimpleDraweeView expandedStickerView = findViewById(R.id.sticker_details_expanded_sticker);
        if (stickerPack != null) {
            // The whitelist check runs off the main thread, and its result later calls
            // updateAddedState.
            whitelistTask = new WhitelistTask(this);
            whitelistTask.execute(stickerPack);
            // The adapter is created only on the first successful bind, and that is also where the
            // loading views are hidden; later binds keep the existing adapter.
            if (adapter == null) {
                adapter = new StickerImageAdapter(getLayoutInflater(), R.drawable.sticker_error, getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size), getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding), stickerPack, expandedStickerView);
                stickerList.setAdapter(adapter);
                progressView.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                stickerList.setVisibility(View.VISIBLE);
            }
            // A total size of 0 is treated as unset, so the size is summed from the folder holding
            // the tray image. Bytes are divided by 1000, so 25400 bytes shows as 25.4 KB. A known
            // total size is shown in the short file size format.
            if (stickerPack.getTotalSize() == 0.0) {
                float fileSize = FileUtils.getFileFolderSize(new File(stickerPack.getTrayImageUri().getPath()).getParentFile());
                float downKB = fileSize / 1000;
                // Calculate the KB
                getSupportActionBar().setSubtitle(packInfo.getPublisher() + " \u2022 " + downKB + " KB");
            } else {
                getSupportActionBar().setSubtitle(packInfo.getPublisher() + " \u2022 " + Formatter.formatShortFileSize(this, stickerPack.getTotalSize()));
            }

            trayImage.setImageURI(stickerPack.getTrayImageUri());
            addToWhatsAppButton.setOnClickListener(view -> {
                // Taps do nothing unless the pack holds at least three stickers.
                if (stickerPack.getStickers().size() >= 3) {
                    addToWhatsApp(stickerPack);
                }
            });

        }
    }

    /**
     * Turns the staged folder for a pack into a registered StickerPack. It must run after the
     * sticker files and tray image are in place, and it ends by calling bindCategory, which then
     * finds the pack in the registry.
     */
    private void importStickerPack(PackInfo packInfo, File trayFile, boolean isAnimatedPack) {


        final StickerPack pack = new StickerPack(
                packInfo.getIdentifier(),
                packName,
                packInfo.getPublisher(),
                trayFile,
                null,
                null,
                null,
                "",
                activity,
                true,
                isAnimatedPack);


        // The folder name is the identifier lowercased with spaces removed, so "Happy Birthday"
        // becomes "happybirthday". loadStickers builds its zip, tray and folder paths the same
        // way, so these derivations must stay identical.
        String folderPath = AppUtils.getInternalPath(activity) + File.separator + packInfo.getIdentifier().toLowerCase().replace(" ", "");
        File folder = new File(folderPath);
        if (folder.exists()) {


            // The size is measured before the loop below deletes the files; a nonzero total lets
            // bindCategory show it through formatShortFileSize.
            pack.setTotalSize(FileUtils.getFileFolderSize(folder));

            File[] stickerFiles = folder.listFiles();
            // Each staged file is passed to addSticker and then deleted right away, so the folder
            // is emptied as the pack is built.
            for (File stickerFile : stickerFiles) {
                pack.addSticker(stickerFile, activity); //get Record locally

                if (stickerFile.exists()) {
                    stickerFile.delete();
                }
            }

            String link = getString(R.string.play_url) + activity.getPackageName();

            pack.setAndroidPlayStoreLink(link);
            // After registration, the whole sticker book JSON is rewritten from every registered
            // pack, so the saved list includes this one.
            StickerPackRegistry.addStickerPackExisting(pack);

            List<StickerPack> packs = StickerPackRegistry.getAllStickerPacks();
            StickerBookWriter.writeStickerBookJSON(packs, activity);
        }

        // Removes the staging folder, which the loop above has emptied.
        if (folder.exists()) {
            folder.delete();
        }

        bindCategory(packInfo);

    }


    /**
     * Receives the whitelist result from WhitelistTask. The add button and the already-added text
     * are mutually exclusive, and the preview hint is shown in both cases.
     */
    private void updateAddedState(Boolean isWhitelisted) {
        if (isWhitelisted) {
            addToWhatsAppButton.setVisibility(View.GONE);
            alreadyAddedText.setVisibility(View.VISIBLE);
        } else {
            addToWhatsAppButton.setVisibility(View.VISIBLE);
            alreadyAddedText.setVisibility(View.GONE);
        }
        tapToPreviewText.setVisibility(View.VISIBLE);
    }


    // updates the number of columns in the grid
    private void updateSpanCount(int spanCount) {
        // Applying the count only when it changes avoids a full adapter refresh on every global
        // layout pass.
        if (this.spanCount != spanCount) {
            layoutManager.setSpanCount(spanCount);
            this.spanCount = spanCount;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Chooses how to get the pack's files. A registered pack is bound directly; otherwise the
     * files are staged and imported. The remote path finishes asynchronously through callbacks,
     * while the asset path runs synchronously on the main thread.
     */
    private void loadStickers(final PackInfo packInfo) throws IOException {

        if (!packInfo.getPackurl().contains("assets://")) {
            if (StickerPackRegistry.getStickerPackById(packInfo.getIdentifier()) != null) {
                bindCategory(packInfo);
            } else {
                // When offline, the spinner is hidden but the loading text stays and shows the
                // no-internet message.
                if (!AppUtils.isOnline(activity)) {
                    progressView.setVisibility(View.GONE);
                    loadingText.setText(R.string.internetnotavailablemessage);
                } else {
                    // An interstitial is requested only when a real download is about to start.
                    app.showInterstitialForScreen(activity, "stickers");

                    progressView.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.VISIBLE);
                    // The zip is saved as <internal>/<normalized id>.zip, and the callback
                    // receives whether the download succeeded.
                    new DownloadTask(activity, packInfo.getPackurl(), AppUtils.getInternalPath(activity) + File.separator + packInfo.getIdentifier().toLowerCase().replace(" ", "") + ".zip", loadingText, downloaded -> {
                        if (downloaded) {
                            // Unzips into the internal path; the code below then expects
                            // tray_<id>.png and the <id> folder to sit beside the zip.
                            AppUtils.unpackZip(AppUtils.getInternalPath(activity), packInfo.getIdentifier().toLowerCase().replace(" ", "") + ".zip", unzipped -> {
                                if (unzipped) {
                                    progressView.setVisibility(View.GONE);
                                    loadingText.setVisibility(View.GONE);
                                    String trayPath = AppUtils.getInternalPath(activity) + File.separator + "tray_" + packInfo.getIdentifier().toLowerCase().replace(" ", "") + ".png";
                                    importStickerPack(packInfo, new File(trayPath), packInfo.isAnimatedStickerPack());


                                    // The tray file is deleted only after importStickerPack
                                    // returns, because the import reads it synchronously.
                                    File tray = new File(trayPath);
                                    if (tray.exists()) {
                                        tray.delete();
                                    }
                                } else {
                                    progressView.setVisibility(View.GONE);
                                    loadingText.setText(R.string.download_failed);
                                }
                            });
                        } else {
                            progressView.setVisibility(View.GONE);
                            loadingText.setText(R.string.download_failed);
                        }
                    }).execute();
                }
            }
        } else {
            if (StickerPackRegistry.getStickerPackById(packInfo.getIdentifier()) != null) {
                bindCategory(packInfo);
            } else {
                // The asset tray is Stickers/<raw identifier>/96_96.png, while the internal copy
                // uses the normalized identifier, so the two names can differ.
                String trayPath = AppUtils.getInternalPath(this.activity) + File.separator + "tray_" + packInfo.getIdentifier().toLowerCase().replace(" ", "") + ".png";
                copyAssetToFile(this.activity, "Stickers/" + packInfo.getIdentifier() + "/96_96.png", trayPath);

                String folderPath = AppUtils.getInternalPath(activity) + File.separator + packInfo.getIdentifier().toLowerCase().replace(" ", "");
                AssetManager assetManager = getAssets();
                try {
                    stickerFileNames = new ArrayList<>(Arrays.asList(assetManager.list("Stickers/" + packInfo.getIdentifier())));
                    // The tray image shares the asset folder with the stickers, so it is removed
                    // here to keep it from being copied and imported as a sticker.
                    stickerFileNames.remove("96_96.png");
                } catch (Exception e) {
                }

                File folder = new File(folderPath);
                folder.mkdir();
                if (folder.exists()) {
                    for (int i = 0; i < stickerFileNames.size(); i++) {

                        copyAssetToFile(this.activity, "Stickers/" + packInfo.getIdentifier() + "/" + stickerFileNames.get(i), folder.toString() + "/" + stickerFileNames.get(i));
                    }

                }


                // Uses the same import step as the download path, with the freshly copied folder
                // and tray.
                importStickerPack(packInfo, new File(trayPath), packInfo.isAnimatedStickerPack());


                File tray = new File(trayPath);
                if (tray.exists()) {
                    tray.delete();
                }

                if (folder.exists()) {
                    folder.delete();
                }


            }

        }
    }

    /**
     * Stamps the pack with the store link built from play_url and this package name, then asks an
     * external app to enable the pack. The result comes back in onActivityResult under ADD_PACK,
     * and a toast is shown if no app handles the action.
     */
    protected void addToWhatsApp(StickerPack stickerPackInfo) {

        String link = getString(R.string.play_url) + getPackageName();

        stickerPackInfo.setAndroidPlayStoreLink(link);

        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", stickerPackInfo.getIdentifier());
        // The authority tells the receiving app which content provider serves this pack's data.
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", stickerPackInfo.getName());
        try {
            startActivityForResult(intent, ADD_PACK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Copies one asset to a file path in 4 KB chunks; try-with-resources closes both streams. It
     * either returns true or throws IOException, so it never returns false.
     */
    public boolean copyAssetToFile(Context context, String assetName, String outFileName) throws IOException {
        try (OutputStream out = new FileOutputStream(outFileName);
             InputStream in = context.getAssets().open(assetName)) {
            // Transfer bytes from in to out
            byte[] buffer = new byte[4096];
            int len = in.read(buffer);
            // read returns -1 at end of stream, which ends the loop; the loop also stops on a
            // 0-length read.
            while (len > 0) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
            out.flush();
        }

        return true;
    }

    /**
     * Requests a banner with false and, if none is loaded yet, requests again with true; otherwise
     * it shows the loaded banner at once. The listener shows the banner on any later state change.
     */
    void loadAds() {

        app.loadBannerAd(this.getApplicationContext(), false);
        if (!app.bannerLoaded) {
            app.loadBannerAd(this.getApplicationContext(), true);
        } else {
            app.showBanner(this, findViewById(R.id.adLayout), "stickers");
        }
        app.setBannerListener(new MyApp.BannerListener() {
            @Override
            public void onBannerStateChanged(boolean isLoaded) {
                app.showBanner(activity, findViewById(R.id.adLayout), "stickers");
            }
        });
    }


    /**
     * Holds the activity only through a WeakReference, so a pending check does not keep a finished
     * screen alive.
     */
    private static class WhitelistTask extends AsyncTask<StickerPack, Void, Boolean> {
        private final WeakReference<ActivityStickerPackDetails> activityRef;

        WhitelistTask(ActivityStickerPackDetails activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(StickerPack... stickerPack) {
            StickerPack pack = stickerPack[0];
            ActivityStickerPackDetails activity = activityRef.get();
            if (activity == null) {
                // If the activity is already gone, the task reports "not whitelisted" and skips
                // the check.
                return false;
            }
            return WhitelistChecker.isWhitelisted(activity, pack.identifier);
        }

        @Override
        protected void onPostExecute(Boolean isWhitelisted) {
            ActivityStickerPackDetails activity = activityRef.get();
            // The result is dropped when the activity has been collected before the task finishes.
            if (activity != null) {
                activity.updateAddedState(isWhitelisted);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_PACK:
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (data != null) {
                        final String validationError = data.getStringExtra("validation_error");
                        if (validationError != null) {
                            Toast.makeText(this, validationError, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (resultCode == Activity.RESULT_OK) {
                        addToWhatsAppButton.setVisibility(View.GONE);
                        alreadyAddedText.setVisibility(View.VISIBLE);

                        app.showInterstitialForScreen(activity, "addpack");

                    }

                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_pack_details);
        app = (MyApp) getApplication();
        activity = this;

        AppRater.app_launched(this);
        new AppRater().setOnShowRateListener(editor -> {

            app.requestAppReview(activity, editor);
        });

        appUtils = new AppUtils(this);
        trayImage = findViewById(R.id.tray_image);
        adLayout = findViewById(R.id.adLayout);
        addToWhatsAppButton = findViewById(R.id.add_to_whatsapp_button);
        progressView = findViewById(R.id.progress);
        loadingText = findViewById(R.id.cTextViewLoading);
        alreadyAddedText = findViewById(R.id.already_added_text);
        tapToPreviewText = findViewById(R.id.sticker_pack_details_tap_to_preview);
        layoutManager = new GridLayoutManager(this, 1);
        stickerList = findViewById(R.id.sticker_list);
        stickerList.setLayoutManager(layoutManager);
        // The "position" extra holds a pack identifier, which is matched against the PackInfo
        // identifiers below.
        String identifier = getIntent().getStringExtra("position");

        Type type = new TypeToken<List<PackInfo>>() {
        }.getType();

        // The cached list is stored as JSON under the "CategoryData6" preference; the bundled
        // Category.json is used when that cache parses to null or to an empty list.
        List<PackInfo> categoryList = gson.fromJson(appUtils.readPrefString("CategoryData6"), type);
        if (categoryList == null || categoryList.isEmpty() || categoryList.equals("")) {
            String jsonFileString = app.readAsset("Category.json");
            categoryList = gson.fromJson(jsonFileString, type);
        }
        currentCategory = null;

        // The loop does not break, so if identifiers repeat, the last matching entry wins.
        for (PackInfo item : categoryList) {
            if (item.getIdentifier().equals(identifier)) {
                currentCategory = item;
            }
        }

        String deviceLanguage = Locale.getDefault().getLanguage();
        String finalLanguage = deviceLanguage;

        // The name map is keyed by language code. A device language of "es" with keys {"en","es"}
        // picks "es"; "fr" matches nothing, so "en" is used.
        for (String language : currentCategory.getName().keySet()) {
            if (language.equals(deviceLanguage)) {
                languageMatched = true;
                finalLanguage = language;
            }
        }
        String languageToLoad = languageMatched ? finalLanguage : "en";
        packName = currentCategory.getName().get(languageToLoad);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(packName);
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        setSupportActionBar(toolbar);

        // Posting to this thread's looper runs loadStickers after onCreate returns. An IOException
        // from copying assets is only logged.
        Handler mainHandler = new Handler(Looper.myLooper());

        mainHandler.post(() -> {
            try {
                loadStickers(currentCategory);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home item goes back, and the event is still passed on to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ads are set up again on every resume, which also registers a fresh banner listener.
        loadAds();
    }
}
