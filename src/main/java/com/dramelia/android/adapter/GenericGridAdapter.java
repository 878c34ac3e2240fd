/*
 * Shows a list of Generic items as grid cells, each with one title and one icon built from the
 * item's icon, and passes taps and long presses on a cell to optional listeners. Each holder keeps
 * a reference to its adapter. When a gesture arrives it reads the listeners set through
 * setCallback and setLongCallback and looks up the item with getItem at the cell's current
 * position. The list given to the constructor is kept as it is, not copied.
 */
package com.dramelia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dramelia.android.R;
import com.dramelia.android.model.Generic;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class GenericGridAdapter
        extends RecyclerView.Adapter<GenericGridAdapter.GenericVH> {

    private Callback callback;
    private LongCallback longCallback;
    private ArrayList<Generic> genericList;
    /**
     * onBindViewHolder needs this context to build the icon drawables.
     */
    private Context context;

    public GenericGridAdapter(Context context, ArrayList<Generic> pitems) {
        this.genericList = pitems;
        this.context = context;
    }

    public void setCallback(Callback callback) { this.callback = callback; }

    public void setLongCallback(LongCallback longCallback) { this.longCallback = longCallback; }

    @NonNull
    @Override
    public GenericVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_generic, parent, false);
        return new GenericVH(v, this);
    }

    @Override
    public void onBindViewHolder(@NonNull GenericVH pVH, int position) {

        final Generic item = genericList.get(position);

        // A null title or icon clears the cell, so a reused cell keeps nothing of the item it
        // showed before. A fresh drawable is built on every bind.
        pVH.titleTextView.setText(item.getLeftLine1());

        if (item.getIcon() != null) {
            // Every cell's icon is tinted with the primary dark color and sized to 32dp.
            pVH.imageView.setImageDrawable(new IconicsDrawable(context)
                    .icon(item.getIcon()).colorRes(R.color.primaryDarkColor).sizeDp(32));
        } else {
            pVH.imageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return genericList.size();
    }

    public Generic getItem(int position) {
        return genericList.get(position);
    }

    public static class GenericVH
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        final TextView titleTextView;
        final ImageView imageView;
        final GenericGridAdapter adapter;

        public GenericVH(View itemView, GenericGridAdapter adapter) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.item_grid_title);
            imageView = itemView.findViewById(R.id.item_grid_icon);

            this.adapter = adapter;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // While a cell is being removed its position is unknown, and there is no item to hand
            // on.
            if (adapter.callback == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // The position is read at tap time, so the item matches the list even after inserts or
            // moves since binding.
            adapter.callback.onItemClicked(adapter.getItem(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {

            if (adapter.longCallback != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                adapter.longCallback.onItemLongClicked(adapter.getItem(getAdapterPosition()), getAdapterPosition());
            }

            // Returning false leaves the long press unconsumed, so a click can follow it on
            // release and both listeners may fire.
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
