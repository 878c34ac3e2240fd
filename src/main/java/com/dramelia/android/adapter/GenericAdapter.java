/*
 * Binds a list of Generic items into rows of up to four text lines and one image, hides whichever
 * of them is empty for the item, shades every other row, and passes taps and long presses on a row
 * to optional listeners. onBindViewHolder fills a GenericVH and then runs hideEmptyViews over the
 * row's children. Each holder keeps a reference to its adapter, so its click handlers can read the
 * listeners set through setCallback and setLongCallback and look up the tapped item with getItem.
 * The adapter keeps the list it is given rather than a copy, so later changes to that list reach
 * the screen only after the usual RecyclerView notify calls.
 */
package com.dramelia.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dramelia.android.R;
import com.dramelia.android.helper.Utils;
import com.dramelia.android.model.Generic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GenericAdapter
        extends RecyclerView.Adapter<GenericAdapter.GenericVH> {

    /**
     * Both listeners are optional, and while one is null the matching gesture is ignored.
     */
    private Callback callback;
    private LongCallback longCallback;
    private ArrayList<Generic> genericList;
    private Context context;

    public GenericAdapter(Context context, ArrayList<Generic> pitems) {
        this.genericList = pitems;
        this.context = context;
    }

    public void setCallback(Callback callback) { this.callback = callback; }

    public void setLongCallback(LongCallback longCallback) { this.longCallback = longCallback; }

    @Override
    public GenericVH onCreateViewHolder(ViewGroup parent, int pViewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_generic, parent, false);
        return new GenericVH(v, this);
    }

    @Override
    public void onBindViewHolder(GenericVH pVH, int position) {

        final Generic item = genericList.get(position);

        // Every line is set, a null line as "", so a reused row keeps no text of the item it
        // showed before; hideEmptyViews treats "" as empty.
        pVH.left1TextView.setText(item.getLeftLine1());
        pVH.left2TextView.setText(item.getLeftLine2());
        pVH.right1TextView.setText(item.getRightLine1());
        pVH.right2TextView.setText(item.getRightLine2());

        if (item.getImage() != null) {
            Utils.loadImage(item.getImage(), pVH.imageView, item.isRoundedImage(), item.getPlaceholderDrawable());
            // The tag marks the image as requested, so hideEmptyViews keeps it visible even while
            // the load has not yet put a drawable in the view.
            pVH.imageView.setTag("notNull");
        } else {
            // A reused row drops the image of the item it showed before, and any load still
            // pending for it, so hideEmptyViews hides the image.
            Picasso.get().cancelRequest(pVH.imageView);
            pVH.imageView.setImageDrawable(null);
            pVH.imageView.setTag(null);
        }

        // Every Alternate row will have different color
        pVH.rootLayout.setBackgroundColor(((position % 2) != 0) ?
                ContextCompat.getColor(context, R.color.alternateRowColor): Color.WHITE);

        // Hide all Empty TextViews
        hideEmptyViews(pVH.rootLayout);
    }

    /**
     * Only direct children of the row are checked, so views nested inside another group keep
     * whatever visibility they had. Every checked view is set one way or the other, GONE or
     * VISIBLE, because a reused row may still carry a GONE from an earlier item.
     */
    private void hideEmptyViews(RelativeLayout rootLayout) {

        for (int i=0; i<rootLayout.getChildCount(); i++) {

            View v = rootLayout.getChildAt(i);

            if (v instanceof TextView) {
                if (((TextView)v).getText().toString().isEmpty()) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
            } else if (v instanceof ImageView) {
                // is image empty?
                Drawable d = ((ImageView) v).getDrawable();
                // An image stays visible if it has a drawable or has the tag set in
                // onBindViewHolder. Both being null means nothing was asked for this item.
                if (d == null && v.getTag() == null) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return genericList.size();
    }

    public Generic getItem(int position) {
        return genericList.get(position);
    }

    /**
     * Finds the row's views once, when the holder is created, and forwards clicks on the whole row
     * to the adapter's listeners.
     */
    public static class GenericVH
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        final RelativeLayout rootLayout;
        final TextView left1TextView;
        final TextView left2TextView;
        final TextView right1TextView;
        final TextView right2TextView;
        final ImageView imageView;
        final GenericAdapter adapter;

        public GenericVH(View itemView, GenericAdapter adapter) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.generic_root);
            left1TextView = itemView.findViewById(R.id.generic_left1);
            left2TextView = itemView.findViewById(R.id.generic_left2);
            right1TextView = itemView.findViewById(R.id.generic_right1);
            right2TextView = itemView.findViewById(R.id.generic_right2);
            imageView = itemView.findViewById(R.id.generic_image);

            this.adapter = adapter;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // While a row is being removed its position is unknown, and there is no item to hand
            // on.
            if (adapter.callback == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // The item is looked up by the current adapter position, not the one the row was bound
            // at, so it matches the list after inserts or moves.
            adapter.callback.onItemClicked(adapter.getItem(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {

            if (adapter.longCallback != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                adapter.longCallback.onItemLongClicked(adapter.getItem(getAdapterPosition()), getAdapterPosition());
            }

            // Returning false leaves the long press unconsumed, so the framework can still deliver
            // a click when the finger lifts, and onItemClicked may follow onItemLongClicked.
            return false;
        }
    }

    public interface Callback {
        void onItemClicked(Generic item, int position);
    }

    public interface LongCallback {
        void onItemLongClicked(Generic item, int position);
    }

}
