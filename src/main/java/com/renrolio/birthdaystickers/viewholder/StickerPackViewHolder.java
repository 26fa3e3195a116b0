/*
 * Looks up each of the row's views once, in the constructor, so code that binds a reused row can
 * use the fields without searching the view again. Besides the pack's title, publisher, image
 * strip and add button, a row holds a shimmer placeholder, an ad badge and a Fresco image.
 */
package com.renrolio.birthdaystickers.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.renrolio.birthdaystickers.R;

/**
 * One row of the home list, from sticker_packs_list_item.
 */
public class StickerPackViewHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final CardView rowContainer;
    public final TextView title;
    public final TextView publisher;
    public final LinearLayout imageList;
    public final ImageView addButton;
    public final ShimmerFrameLayout shimmerContainer;
    public final View adBadge;
    public final SimpleDraweeView adImage;
    public final View stickersLayout;

    public StickerPackViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an id that isn't in the inflated layout, so a field is
        // null if the layout drops that id.
        container = itemView.findViewById(R.id.sticker_pack_container);
        rowContainer = itemView.findViewById(R.id.sticker_pack_row);
        title = itemView.findViewById(R.id.sticker_pack_title);
        publisher = itemView.findViewById(R.id.sticker_pack_publisher);
        imageList = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
        addButton = itemView.findViewById(R.id.add_button_on_list);
        shimmerContainer = itemView.findViewById(R.id.shimmer_container);
        adBadge = itemView.findViewById(R.id.ad_badge);
        adImage = itemView.findViewById(R.id.ad_image);
        stickersLayout = itemView.findViewById(R.id.stickers_layout);
    }
}
