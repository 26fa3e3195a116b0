/*
 * Shows every sticker of one pack in a RecyclerView and, on a tap, enlarges that sticker in a
 * separate popup view placed over the list. onAttachedToRecyclerView stores the list and registers
 * a scroll listener, and positionPreview and hidePreview both use that stored list, so previews
 * work only while the adapter is attached. A tap on a cell calls showPreview, which centres the
 * popup on the cell, loads the sticker with animation on and dims the list. Tapping the popup,
 * tapping any cell while the popup shows, or scrolling calls hidePreview, which restores full
 * opacity.
 */
package com.renrolio.birthdaystickers.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renrolio.birthdaystickers.R;
import com.renrolio.birthdaystickers.model.StickerPack;
import com.renrolio.birthdaystickers.viewholder.StickerPreviewViewHolder;

/**
 * Adapter for the sticker images of a single sticker pack.
 */
public class StickerImageAdapter extends RecyclerView.Adapter<StickerPreviewViewHolder> {
    /**
     * The coordinates last given to the popup by positionPreview.
     */
    float popupX;
    float popupY;
    private RecyclerView recyclerView;
    /**
     * Any real scroll closes the preview, because the popup keeps the coordinates it was given and
     * would no longer sit over its cell.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // RecyclerView can report a scroll with zero deltas, for example after a layout pass,
            // so only actual movement closes the preview.
            if (dx != 0 || dy != 0) {
                hidePreview();
            }
        }
    };
    /**
     * The item view of the sticker last previewed; hidePreview makes it visible again.
     */
    private View selectedView;
    private final StickerPack stickerPack;
    private final LayoutInflater inflater;
    private final int maxCount;
    private final SimpleDraweeView popupView;
    private final int placeholderRes;
    private final int imageSize;
    private final int imagePadding;

    /**
     * Works as a toggle: while the popup is shown, a tap on any cell closes it instead of opening
     * another preview. With a null popupView only selectedView is recorded and nothing appears.
     */
    private void showPreview(int position, View imageView) {
        if (isPreviewVisible()) {
            hidePreview();
        } else {
            selectedView = imageView;

            if (popupView != null) {
                positionPreview(position);

                // The popup plays animations, unlike the grid cells, which bindStickerView builds
                // with autoplay off.
                Uri uri = stickerPack.getStickers().get(position).getUri();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
                // The placeholder shows until Fresco delivers the sticker image.
                popupView.setImageResource(placeholderRes);
                popupView.setController(controller);
                popupView.setVisibility(View.VISIBLE);
                // Dims the list to 20% opacity so the preview stands out; hidePreview puts it back
                // to 1.0.
                recyclerView.setAlpha(0.2f);

                popupView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        hidePreview();
                    }
                });
            }
        }
    }

    /**
     * Centres the popup on the cell at position and then pulls it back inside the list's bounds.
     * This requires recyclerView to be set, that is, the adapter attached.
     */
    private void positionPreview(int position) {
        if (popupView != null) {

            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();

            int startMargin = margin.leftMargin;
            int endMargin = margin.rightMargin;
            int maxWidth = recyclerView.getWidth();
            int maxHeight = recyclerView.getHeight();

            StickerPreviewViewHolder holder = (StickerPreviewViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            // A cell that is scrolled off screen has no view holder, so the preview closes instead
            // of being placed.
            if (holder == null) {
                hidePreview();
            } else {
                selectedView = holder.itemView;
                // The list's left margin is added to x but no top margin is added to y. For
                // example, a cell at x=100 with width 80 and a 16 px left margin gives a centre of
                // 156, and a 200 px wide popup then gets popupX = 56.
                float x = selectedView.getX() + startMargin + (selectedView.getWidth() / 2.0f);
                float y = selectedView.getY() + (selectedView.getHeight() / 2.0f);
                popupX = x - (popupView.getWidth() / 2.0f);
                popupY = y - (popupView.getHeight() / 2.0f);

                // Make sure the view isn't off the left/top
                popupX = Math.max(popupX, 0.0f);
                popupY = Math.max(popupY, 0.0f);

                // Make sure the view isn't off the right/bottom
                float right = Math.max(popupX + popupView.getWidth() - maxWidth - endMargin, 0.0f);
                float bottom = Math.max(popupY + popupView.getHeight() - maxHeight, 0.0f);
                popupX -= right;
                popupY -= bottom;

                popupView.setX(popupX);
                popupView.setY(popupY);
            }
        }
    }

    private boolean isPreviewVisible() {
        return popupView != null && popupView.getVisibility() == View.VISIBLE;
    }

    /**
     * The cap applies only when maxCount is positive. The constructor sets maxCount to 0, so every
     * sticker of the pack is counted.
     */
    @Override
    public int getItemCount() {
        int count = stickerPack.getStickers().size();
        if (maxCount > 0 ) {
            count = Math.min(count, maxCount);
        }
        return count;
    }

    /**
     *
     * @param stickerPack The sticker pack to display.
     * @param popupView A view that will be used to show a preview of the clicked sticker.
     */
    public StickerImageAdapter(LayoutInflater inflater, int placeholderRes, int imageSize, int imagePadding, StickerPack stickerPack, SimpleDraweeView popupView) {
        this.imageSize = imageSize;
        this.imagePadding = imagePadding;
        this.maxCount = 0;
        this.inflater = inflater;
        this.placeholderRes = placeholderRes;
        this.stickerPack = stickerPack;
        this.popupView = popupView;
    }

    @Override
    public StickerPreviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createStickerViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(StickerPreviewViewHolder stickerPreviewViewHolder, int position) {
        bindStickerView(stickerPreviewViewHolder, position);
    }

    /**
     * Stores the list for positioning and dimming and starts listening for scrolls;
     * onDetachedFromRecyclerView undoes both.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     *
     * @param holder The previously created sticker preview view holder.
     * @param position The index of the sticker this view needs to represent.
     */
    public void bindStickerView(final StickerPreviewViewHolder holder, final int position) {
        // Grid cells load with autoplay off, so animated stickers show as still images here. The
        // click listener keeps the position passed to this bind.
        holder.previewImage.setImageResource(placeholderRes);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(stickerPack.getStickers().get(position).getUri())
                .setAutoPlayAnimations(false)
                .build();
        holder.previewImage.setImageURI(stickerPack.getStickers().get(position).getUri());
        holder.previewImage.setController(controller);
        holder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPreview(position, holder.previewImage);
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Removing the listener and clearing the field means the adapter no longer holds the
        // detached list.
        recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = null;
    }

    /**
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View
     */
    public StickerPreviewViewHolder createStickerViewHolder(ViewGroup parent, int viewType) {
        // Each cell is made a square of imageSize with equal padding on all sides. This happens
        // once per holder, since binding never changes sizes.
        final View v = this.inflater.inflate(R.layout.sticker_image, parent, false);
        final StickerPreviewViewHolder holder = new StickerPreviewViewHolder(v);

        ViewGroup.LayoutParams layoutParams = holder.previewImage.getLayoutParams();
        layoutParams.height = this.imageSize;
        layoutParams.width = this.imageSize;
        holder.previewImage.setLayoutParams(layoutParams);
        holder.previewImage.setPadding(this.imagePadding, this.imagePadding, this.imagePadding, this.imagePadding);

        return holder;
    }

    /**
     * Does nothing when there is no popup or it is already hidden. It touches recyclerView, so it
     * needs the adapter to be attached.
     */
    public void hidePreview() {
        if (isPreviewVisible() && popupView != null) {
            selectedView.setVisibility(View.VISIBLE);
            popupView.setVisibility(View.INVISIBLE);
            recyclerView.setAlpha(1.0f);
        }
    }
}
