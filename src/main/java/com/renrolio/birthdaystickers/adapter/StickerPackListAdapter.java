/*
 * Binds a list of PackInfo entries into rows that show either a banner ad image or a pack card
 * with publisher, localized title, a strip of sticker thumbnails and an action button. A row's
 * look depends on StickerPackRegistry (whether the pack is loaded) and WhitelistChecker (whether
 * it is already added), so refresh redraws every row after either changes. The button sends
 * bundled or registered packs to the OnPackClickListener, opens packs that have an ad URL in a
 * browser, and opens ActivityStickerPackDetails for the rest. A tap elsewhere on the row opens
 * either the ad or the details screen. Thumbnails appear only after setStickerLayout supplies a
 * count, because maxStickers starts at 0.
 */
package com.renrolio.birthdaystickers.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renrolio.birthdaystickers.ActivityStickerPackDetails;
import com.renrolio.birthdaystickers.R;
import com.renrolio.birthdaystickers.model.PackInfo;
import com.renrolio.birthdaystickers.utils.StickerPackRegistry;
import com.renrolio.birthdaystickers.utils.WhitelistChecker;
import com.renrolio.birthdaystickers.viewholder.StickerPackViewHolder;

import java.util.List;
import java.util.Locale;

/**
 * Adapter for a list of available sticker packs.
 */
public class StickerPackListAdapter extends RecyclerView.Adapter<StickerPackViewHolder> {
    /**
     * Keeps the row's holder so it can stop that row's shimmer when the user leaves for the
     * details screen.
     */
    class AddButtonClickListener implements View.OnClickListener {
        final StickerPackViewHolder holder;
        final PackInfo pack;
        AddButtonClickListener(PackInfo packInfo, StickerPackViewHolder stickerPackViewHolder) {
            this.pack = packInfo;
            this.holder = stickerPackViewHolder;
        }

        @Override
        public void onClick(View view) {
            if (this.pack.getPackurl().contains("assets://") || StickerPackRegistry.getStickerPackById(pack.getIdentifier()) != null) {
                if (packClickListener != null) {
                    packClickListener.onPackClick(this.pack);
                }
            } else if (this.pack.getPackAd() != null) {
                StickerPackListAdapter.this.openPackAd(view, this.pack);
            } else {
                // Only the shimmer in this holder is stopped; a later rebind starts it again if
                // the pack is still missing from the registry.
                if (this.pack.isPackNew()) {
                    this.holder.shimmerContainer.stopShimmer();
                    this.holder.shimmerContainer.setVisibility(View.GONE);
                }
                Intent detailIntent = new Intent(view.getContext(), ActivityStickerPackDetails.class);
                detailIntent.putExtra("show_up_button", true);
                // The extra named "position" carries the pack identifier, not an adapter index.
                detailIntent.putExtra("position", this.pack.getIdentifier());
                view.getContext().startActivity(detailIntent);
            }
        }
    }

    public interface OnPackClickListener {
        void onPackClick(PackInfo packInfo);
    }

    /**
     * Used for packs that have an ad URL; every tap opens that URL.
     */
    class AdClickListener implements View.OnClickListener {
        final PackInfo pack;

        AdClickListener(PackInfo packInfo) {
            this.pack = packInfo;
        }

        @Override
        public void onClick(View view) {
            openPackAd(view, this.pack);
        }
    }

    /**
     * Per-thumbnail width in pixels from setStickerLayout, used to space the thumbnails apart.
     */
    private int itemWidth;
    private List<PackInfo> packs;
    /**
     * Set in onBindViewHolder when a pack's name map has the device language. It lives on the
     * adapter, not on each row.
     */
    private boolean localeFound = false;
    private OnPackClickListener packClickListener;
    /**
     * Number of thumbnails per row. It is 0 until setStickerLayout is called, and at 0 no
     * thumbnails are shown.
     */
    private int maxStickers;

    /**
     * Any failure to start the view intent, such as no app being able to handle the URL, is caught
     * and only printed, so the tap does nothing.
     */
    private void openPackAd(View v, PackInfo pack) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pack.getPackAd()));
            v.getContext().startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    /**
     * Replaces the list reference without copying it and redraws all rows.
     */
    public void setPacks(List<PackInfo> packs) {
        this.packs = packs;
        notifyDataSetChanged();
    }

    /**
     * Redraws every row, so add icons and shimmers follow the registry and whitelist.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public StickerPackListAdapter(List<PackInfo> packs) {
        // The list must be non-null, since getItemCount reads its size.
        this.packs = packs;
    }

    /**
     * The width is always stored, but a redraw happens only when the count changes. For example,
     * calling (5, 120) and then (5, 140) redraws nothing, and the new width shows only on later
     * binds.
     */
    public void setStickerLayout(int maxStickers, int itemWidth) {
        this.itemWidth = itemWidth;
        if (this.maxStickers != maxStickers) {
            this.maxStickers = maxStickers;
            notifyDataSetChanged();  // Trigger a full refresh
        }
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = layoutInflater.inflate(R.layout.sticker_packs_list_item, viewGroup, false);
        return new StickerPackViewHolder(itemView);
    }

    public void setPackClickListener(OnPackClickListener listener) {
        this.packClickListener = listener;
    }

    @Override
    public void onBindViewHolder(StickerPackViewHolder stickerPackViewHolder, int position) {
        // Rows are recycled, so each branch sets visibility, shimmer and click handling
        // explicitly, and the thumbnails are removed and inflated again on every bind.
        String languageCode;
        String matchedLocale = "en";
        final PackInfo pack = this.packs.get(position);
        Context context = stickerPackViewHolder.rowContainer.getContext();

        // Handle ad pack
        if (pack.getAdSize() != null) {
            stickerPackViewHolder.adBadge.setVisibility(View.VISIBLE);
            stickerPackViewHolder.stickersLayout.setVisibility(View.GONE);

            stickerPackViewHolder.adImage.setVisibility(View.VISIBLE);
            stickerPackViewHolder.adImage.setImageURI(pack.getAdImage());
            // The layout gives the image the row's width and a wrapped height, which keeps the
            // ad's aspect ratio once the row is measured, even in a holder not laid out yet.
            // adSize holds width at index 0 and height at index 1. For example, a 320x50 ad in a
            // 1080 px row gets 1080/6.4 = 168 px.
            stickerPackViewHolder.adImage.setAspectRatio((float) pack.getAdSize().get(0) / pack.getAdSize().get(1));
        } else {
            stickerPackViewHolder.adBadge.setVisibility(View.GONE);
            stickerPackViewHolder.adImage.setVisibility(View.GONE);
            stickerPackViewHolder.stickersLayout.setVisibility(View.VISIBLE);

            stickerPackViewHolder.publisher.setText(pack.getPublisher());
            // A new pack shimmers only until the registry knows it; every other row stops and
            // hides the shimmer.
            if (pack.isPackNew()) {
                if (StickerPackRegistry.getStickerPackById(pack.getIdentifier()) == null) {
                    stickerPackViewHolder.shimmerContainer.setVisibility(View.VISIBLE);
                    stickerPackViewHolder.shimmerContainer.startShimmer();
                } else {
                    stickerPackViewHolder.shimmerContainer.stopShimmer();
                    stickerPackViewHolder.shimmerContainer.setVisibility(View.GONE);
                }
            } else {
                stickerPackViewHolder.shimmerContainer.stopShimmer();
                stickerPackViewHolder.shimmerContainer.setVisibility(View.GONE);
            }

            if (pack.getPackBackground() != null) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                // Rows without a background colour are white.
                stickerPackViewHolder.rowContainer.setCardBackgroundColor(Color.parseColor(pack.getPackBackground()));
            } else {
                stickerPackViewHolder.rowContainer.setCardBackgroundColor(Color.parseColor("#ffffff"));
            }

            // A pack with an ad URL shows the badge and an arrow, and its button opens the ad.
            if (pack.getPackAd() != null) {
                stickerPackViewHolder.adBadge.setVisibility(View.VISIBLE);
                stickerPackViewHolder.addButton.setImageResource(R.drawable.arrow_right);
                stickerPackViewHolder.addButton.setOnClickListener(new AdClickListener(pack));
            } else {
                stickerPackViewHolder.adBadge.setVisibility(View.GONE);
                // An already added pack shows the added icon and its button does nothing. The
                // listener is cleared because a recycled holder may still carry one from another
                // pack.
                if (WhitelistChecker.isWhitelisted(context, pack.getIdentifier())) {
                    stickerPackViewHolder.addButton.setImageResource(R.drawable.sticker_3rdparty_added);
                    stickerPackViewHolder.addButton.setClickable(false);
                    stickerPackViewHolder.addButton.setOnClickListener(null);
                } else {
                    stickerPackViewHolder.addButton.setVisibility(View.VISIBLE);

                    // Add click listener and icon based on sticker pack
                    if (pack.getPackurl().contains("assets://") || StickerPackRegistry.getStickerPackById(pack.getIdentifier()) != null) {
                        stickerPackViewHolder.addButton.setImageResource(R.drawable.sticker_3rdparty_add);
                    } else {
                        stickerPackViewHolder.addButton.setImageResource(R.drawable.arrow_right);
                    }

                    stickerPackViewHolder.addButton.setOnClickListener(new AddButtonClickListener(pack, stickerPackViewHolder));
                }
            }

            // Determine locale and write name
            String currentLocale = Locale.getDefault().getLanguage();
            for (final String locale : pack.getName().keySet()) {
                if (locale.equals(currentLocale)) {
                    localeFound = true;
                    matchedLocale = locale;
                }
            }
            if (!localeFound) { // Fall back to English
                languageCode = "en";
            } else {
                languageCode = matchedLocale;
            }
            stickerPackViewHolder.title.setText(pack.getName().get(languageCode));

            // Reset image list
            stickerPackViewHolder.imageList.removeAllViews();

            // Shows at most maxStickers thumbnails; with maxStickers = 5, a 12-sticker pack shows
            // 5 and a 3-sticker pack shows 3.
            final int imageCount = Math.min(maxStickers, pack.getStickers().size());
            for (int index = 0; index < imageCount; index++) {
                SimpleDraweeView imageView = (SimpleDraweeView) LayoutInflater.from(context).inflate(R.layout.sticker_packs_list_image_item, stickerPackViewHolder.imageList, false);
                DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(pack.getStickers().get(index)).setAutoPlayAnimations(true).build();
                // Entries containing "http" are loaded from the network with an animating
                // controller. Other entries resolve to the asset path
                // Stickers/<identifier>/<entry> and get no controller.
                if (pack.getStickers().get(index).contains("http")) {
                    imageView.setImageURI(pack.getStickers().get(index));
                    imageView.setController(controller);
                } else {
                    imageView.setImageURI(Uri.parse("asset:///Stickers/" + pack.getIdentifier() + "/" + pack.getStickers().get(index)));
                }

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

                // Every thumbnail except the last gets innerWidth added to its right margin. For
                // example, itemWidth 120 with left and right margins of 4 gives innerWidth 112 and
                // a right margin of 116. When itemWidth is unset, innerWidth is not positive and
                // the margins stay unchanged.
                int innerWidth = itemWidth - layoutParams.leftMargin - layoutParams.rightMargin;
                if (index != imageCount - 1 && innerWidth > 0) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, innerWidth + layoutParams.rightMargin, layoutParams.bottomMargin);
                    imageView.setLayoutParams(layoutParams);
                }

                stickerPackViewHolder.imageList.addView(imageView);
            }
        }

        // A row tap opens the ad when there is one and otherwise always opens the details screen,
        // even for registered packs, unlike the button.
        stickerPackViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pack.getPackAd() != null) {
                    StickerPackListAdapter.this.openPackAd(view, pack);
                } else {
                    if (pack.isPackNew()) {
                        stickerPackViewHolder.shimmerContainer.stopShimmer();
                        stickerPackViewHolder.shimmerContainer.setVisibility(View.GONE);
                    }
                    Intent detailIntent = new Intent(view.getContext(), ActivityStickerPackDetails.class);
                    detailIntent.putExtra("show_up_button", true);
                    detailIntent.putExtra("position", pack.getIdentifier());
                    view.getContext().startActivity(detailIntent);
                }
            }
        });
    }
}
