/*
 * Finds the Fresco image view once, when the holder is created, so each reused cell's image can be
 * set without searching the view again.
 */
package com.renrolio.birthdaystickers.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrolio.birthdaystickers.R;

/**
 * One cell of the details screen's sticker grid, from sticker_image.
 */
public class StickerPreviewViewHolder extends RecyclerView.ViewHolder {
    public final SimpleDraweeView previewImage;

    public StickerPreviewViewHolder(View itemView) {
        super(itemView);
        previewImage = itemView.findViewById(R.id.sticker_preview);
    }
}
