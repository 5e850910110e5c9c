/*
 * Describes a section header row for a FlexibleAdapter list: the adapter takes the layout from
 * getLayoutRes and wraps each inflated view in a SectionViewHolder that finds the title TextView
 * once, then bindViewHolder copies the stored title into that view.
 */
package com.alvafen.app.device.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Model Object that represents the Section Header.
 */

public class BasicHeader extends AbstractHeaderItem {

    private String title;

    public BasicHeader(String title) {
        this.title = title;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast relies on the holder having come from createViewHolder below.
        SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
        sectionViewHolder.title.setText(title);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new SectionViewHolder(view, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.section_list_header;
    }

    /**
     * Equality rests on the title text alone, so two headers with the same title count as the same
     * item.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BasicHeader) {
            BasicHeader inItem = (BasicHeader) o;
            return inItem.title.equals(this.title);
        }
        return false;
    }

    static class SectionViewHolder extends FlexibleViewHolder {
        TextView title;

        public SectionViewHolder(View view, FlexibleAdapter adapter) {
            // The true flag marks this holder as a sticky header for FlexibleViewHolder.
            super(view, adapter, true);
            title = (TextView) view.findViewById(R.id.section_view);
        }
    }
}
