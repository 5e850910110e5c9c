/*
 * List adapter for phone codes that keeps two copies of the data: a full list used as the search
 * source and a display list that the filter replaces. setData and setIndexer must both run before
 * the list asks for rows, because getCount, getItem and getView read these fields. Typing runs the
 * filter, whose results swap in a new display list and set a flag that hides section headers while
 * a subset is shown.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.alvafen.domain.PhoneCode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class PhoneCodeAdapter
        extends BaseAdapter
        implements Filterable {

    @RootContext
    Context context;
    private boolean filtered = false;
    private AlphabetIndexer indexer;

    private ArrayList<PhoneCode> codesListForSearch;
    private List<PhoneCode> phoneCodeList;
    /**
     * performFiltering runs on the filter's worker thread and only reads codesListForSearch;
     * publishResults runs on the UI thread and, apart from setData, is the only place that
     * replaces phoneCodeList.
     */
    Filter myFilter = new Filter() {

        @Override
        public Filter.FilterResults performFiltering(CharSequence inputText) {
            Filter.FilterResults returnFilterResult = new Filter.FilterResults();

            ArrayList<PhoneCode> filteredList = Lists.newArrayList();
            // A null query leaves values null, so publishResults returns without touching the
            // list; a query with no characters matches every country and brings back the full
            // list.
            if ((inputText != null) && (codesListForSearch != null)) {
                for (final PhoneCode code : codesListForSearch) {
                    final String currentNameLowerCase =
                            code.getCountry().toLowerCase();
                    final String inputTextLowerCase =
                            inputText.toString().toLowerCase();
                    // Case-insensitive substring match on the country name: query "an" matches
                    // both "France" and "Japan".
                    if (currentNameLowerCase.contains(inputTextLowerCase)) {
                        filteredList.add(code);
                    }
                }
                returnFilterResult.values = filteredList;
                returnFilterResult.count = filteredList.size();
            }
            return returnFilterResult;
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public void publishResults(
                CharSequence filterText, Filter.FilterResults results) {
            if (results.values == null) {
                return;
            }
            phoneCodeList = (ArrayList<PhoneCode>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            // The flag is true only when the result differs in size from the full list, so a query
            // matching every country still shows section headers.
            filtered = codesListForSearch.size() != phoneCodeList.size();
        }

    };

    public PhoneCodeAdapter() {}

    public int getCount() {
        return phoneCodeList.size();
    }

    public PhoneCode getItem(int position) {
        return phoneCodeList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Filter getFilter() {
        return myFilter;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneCodeItemView view;
        if (convertView == null) {
            view = PhoneCodeItemView_.build(context);
        } else {
            view = (PhoneCodeItemView) convertView;
        }
        // Show the sort key only for the first item of each section, and not while the list is filtered
        boolean showSortKey = (position == indexer.getPositionForSection(
                indexer.getSectionForPosition(position))) && !filtered;
        view.bind(getItem(position), showSortKey);
        return view;
    }

    public void setData(final List<PhoneCode> phoneCodeList) {
        // Both lists are fresh copies, so filtering never changes the caller's list; the PhoneCode
        // objects themselves are shared.
        this.phoneCodeList = Lists.newArrayList(phoneCodeList);
        this.codesListForSearch = Lists.newArrayList(phoneCodeList);
    }

    public void setIndexer(final AlphabetIndexer indexer) {
        this.indexer = indexer;
    }
}
