/*
 * Full-screen dialog that lets the user search or scroll a list of countries with their phone
 * codes and pick one. After the views are bound, loadCountryData parses the country JSON asset on
 * a background thread, copies each country name into a one-column MatrixCursor and builds an
 * AlphabetIndexer over it; setUpCountryList then attaches the adapter and listeners on the UI
 * thread. The scroll listener and the index touch listener share lastSelectedPosition to track
 * which index letter is highlighted, and both use mIndexer to map between list rows and sections.
 * Picking a row posts a PhoneCodeEvent and dismisses the dialog.
 */
package com.alvafen.app.validation;

import android.app.Dialog;
import android.app.DialogFragment;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.bus.PhoneCodeEvent;
import com.alvafen.domain.PhoneCode;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AlphabetIndexView;
import com.alvafen.util.DataUtils;
import com.alvafen.utilities.misc.KeyboardUtils;
import com.alvafen.utilities.misc.SearchViewFormatter;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment( R.layout.phone_code_dialog )
public class PhoneCodeDialog extends DialogFragment
        implements Subscriber, SearchView.OnQueryTextListener {
    private static final String TAG = PhoneCodeDialog.class.getSimpleName();

    private static final String COUNTRIES_JSON = "countries.json";
    private static final String COUNTRIES_COLUMN_NAME = "display_name";

    // Section letters of the alphabet index
    private static final String indexLabels = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Built in loadCountryData; the scroll and touch listeners read it, which is why they are
     * attached only in setUpCountryList, after it exists.
     */
    private AlphabetIndexer mIndexer;

    @ViewById
    SearchView search;

    @ViewById( R.id.indexer_layout )
    AlphabetIndexView indexerLayout;

    @ViewById( R.id.section_toast_layout )
    RelativeLayout sectionToastLayout;

    @ViewById( R.id.section_toast_text )
    TextView sectionToastText;

    @ViewById( R.id.action_title )
    TextView actionTitle;

    @ViewById( R.id.info_text )
    TextView infoText;

    @ViewById
    ListView list;

    @Bean
    PhoneCodeAdapter phoneCodeAdapter;

    List<PhoneCode> phoneCodeList;

    private EventManager eventManager = new EventManager();

    @FragmentArg
    String selectedCountry;

    /**
     * Index letter currently highlighted, or -1 before any; shared by both listeners so each can
     * grey out the letter the other highlighted.
     */
    private int lastSelectedPosition = -1;

    /**
     * List row shown first: the row of selectedCountry when it is found, otherwise 0, the top.
     */
    private int initialPosition = 0;

    private AbsListView.OnScrollListener mOnScrollListener =
            new AbsListView.OnScrollListener() {

                // Lets the first-item highlight run only when the first visible row actually
                // changes, not on every scroll callback.
                private int lastFirstVisibleItem = -1;

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(
                        AbsListView view,
                        int firstVisibleItem,
                        int visibleItemCount,
                        int totalItemCount) {
                    // return the section index for the FIRST item in the list
                    int sectionForItem =
                            mIndexer.getSectionForPosition(firstVisibleItem);

                    /*
                    Additional check for an extra sections
                    */
                    // At the bottom of the list, use the section of the last visible item
                    boolean reachedBottom = visibleItemCount + firstVisibleItem == totalItemCount;
                    // Example: 100 rows with rows 90 to 99 visible gives 10 + 90 == 100, so row
                    // 99's section is used and highlighted; sections whose rows never reach the
                    // top of the list would otherwise not be highlighted.
                    if (reachedBottom) {
                        try {
                            sectionForItem =
                                    mIndexer.getSectionForPosition(firstVisibleItem + visibleItemCount - 1);
                            ((TextView) indexerLayout.getChildAt(sectionForItem)).setTextColor(
                                    getResources().getColor(R.color.main));
                        }
                        // In case the list is smaller and there is no section
                        catch (CursorIndexOutOfBoundsException e) {
                            sectionForItem =
                                    mIndexer.getSectionForPosition(firstVisibleItem + visibleItemCount);
                        }
                    }
                    if (firstVisibleItem != lastFirstVisibleItem) {
                        // Hilight the index letter of the first visible item
                        TextView currentSection =
                                (TextView) indexerLayout.getChildAt(sectionForItem);
                        currentSection.setTextColor(getResources().getColor(R.color.main));
                        lastFirstVisibleItem = firstVisibleItem;
                    }
                    // When the section changes, the old letter goes back to grey and the new one
                    // is remembered; the first change skips the grey step because -1 names no
                    // letter.
                    if (sectionForItem != lastSelectedPosition) {
                        if (lastSelectedPosition != -1) {
                            // Unhighlight the previously selected letter
                            ((TextView) indexerLayout.getChildAt(lastSelectedPosition)).setTextColor(
                                    getResources().getColor(R.color.grey_7));
                        }
                        lastSelectedPosition = sectionForItem;
                    }
                }
            };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Get height of whole our index section(#ABC...XYZ)
            int indexerHeight = indexerLayout.getHeight();
            // Get the position of our touch inside of index section layout
            float touchPositionFromTop = motionEvent.getY() / indexerHeight;
            // Get pretended index from touch position
            int estimatedAdapterIndex =
                    (int) (touchPositionFromTop / (1f / (float) indexLabels.length()));
            // Clamp the index to the range of index letters
            if (estimatedAdapterIndex < 0) {
                // Touches above the view, with negative y, end here as #. Example for an in-range
                // touch on a 540-pixel index: y = 130 gives 130 / 540 ≈ 0.24, times 27 letters ≈
                // 6.5, truncated to 6, the letter F.
                estimatedAdapterIndex = 0;
            } else if (estimatedAdapterIndex >= indexLabels.length()) {
                estimatedAdapterIndex = indexLabels.length() - 1;
            }
            if (lastSelectedPosition != estimatedAdapterIndex) {
                if (-1 != lastSelectedPosition) {
                    // Remove higlighting of the previosly selected letter
                    ((TextView) indexerLayout.getChildAt(lastSelectedPosition)).setTextColor(
                            getResources().getColor(R.color.grey_7));
                }
                // Save newly selected position
                lastSelectedPosition = estimatedAdapterIndex;
            }
            // Obtain letter at current poition from indexLabels
            String section = indexLabels.charAt(estimatedAdapterIndex) + "";
            // Using that letter, get from adapter index of that first occurance and jump there
            int position = mIndexer.getPositionForSection(estimatedAdapterIndex);
            TextView textInIndexerView = (TextView) indexerLayout.getChildAt(estimatedAdapterIndex);
            // DOWN and MOVE both highlight the letter, show the section hint and jump the list to
            // that section's first row; UP keeps the highlight but hides the hint.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Hilight displayed latter...
                    textInIndexerView.setTextColor(getResources().getColor(R.color.main));
                    // Display the hint to user which section he selected
                    sectionToastLayout.setVisibility(View.VISIBLE);
                    sectionToastText.setText(section);
                    list.smoothScrollToPositionFromTop(position, 0, 1);
                    break;
                case MotionEvent.ACTION_UP:
                    // finish clicks stuff
                    textInIndexerView.setTextColor(getResources().getColor(R.color.main));
                    sectionToastLayout.setVisibility(View.GONE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Do stuff for drag-scrolling of our adapter
                    textInIndexerView.setTextColor(getResources().getColor(R.color.main));
                    sectionToastLayout.setVisibility(View.VISIBLE);
                    sectionToastText.setText(section);
                    list.smoothScrollToPositionFromTop(position, 0, 1);
                    break;
                default:
                    // Any other action hides the section hint
                    sectionToastLayout.setVisibility(View.GONE);
                    break;
            }
            // Returning true consumes the touch, so the MOVE and UP events of the same gesture
            // keep reaching this listener.
            return true;
        }
    };

    /**
     * The search listener is wired before loading starts. loadCountryData parses the JSON off the
     * UI thread; the list and index listeners wait for it, in setUpCountryList.
     */
    @AfterViews
    protected void afterViews() {
        new SearchViewFormatter()
                .setSearchBackGroundResource(R.color.white)
                .setSearchIconResource(R.drawable.search_icon, false, true)
                .setSearchTextColorResource(R.color.grey_1)
                .format(search);
        search.setOnQueryTextListener(this);
        loadCountryData();
    }

    @Click( R.id.close_button )
    protected void close() {
        // The keyboard is hidden first, while getView still returns the dialog's view.
        KeyboardUtils.dismissKeyboard(getActivity(), getView());
        dismiss();
    }

    @Background
    protected void loadCountryData() {
        String[] columnNames = {COUNTRIES_COLUMN_NAME};
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        // Runs on a background thread; the parsed list feeds both the adapter and the cursor that
        // exists only for indexing.
        String jsonObject = DataUtils.loadJSONFromAsset(getActivity(), COUNTRIES_JSON);

        Gson gson = new Gson();

        PhoneCode[] phoneCodes = gson.fromJson(jsonObject, PhoneCode[].class);

        phoneCodeList = Lists.newArrayList(phoneCodes);
        for (PhoneCode eachCode : phoneCodeList) {
            matrixCursor.newRow().add(COUNTRIES_COLUMN_NAME, eachCode.getCountry());
            // A country matches only on an exact, case-sensitive name; the row just added sits at
            // getCount() - 1, so a match on the third country gives initialPosition 2. If several
            // rows share the name, each is marked selected and the last one sets the position.
            if (selectedCountry != null
                    && !selectedCountry.isEmpty()
                    && selectedCountry.equals(eachCode.getCountry())) {
                eachCode.setSelected(true);
                initialPosition = matrixCursor.getCount() - 1;
            }
        }

        // Create AlphabetIndexer
        mIndexer = new AlphabetIndexer(matrixCursor, 0, indexLabels);
        // Adapter data and indexer are set before setUpCountryList attaches the adapter, because
        // getView needs both; sections follow indexLabels, section 0 being #.
        phoneCodeAdapter.setData(phoneCodeList);
        phoneCodeAdapter.setIndexer(mIndexer);

        // This call hands off to the UI thread; the list and its listeners are touched only there.
        setUpCountryList();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCancelable(true);
        // Keeps this fragment, with its loaded data, across configuration changes.
        setRetainInstance(true);
        return dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message stops the view teardown on a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The filter runs asynchronously, so the list updates after this method returns.
        phoneCodeAdapter.getFilter().filter(newText);

        // The index is hidden while a query is active because its sections map to rows of the full
        // list, not of the filtered one.
        if (newText.isEmpty()) {
            indexerLayout.setVisibility(View.VISIBLE);
        } else {
            indexerLayout.setVisibility(View.GONE);
        }

        return false;
    }

    @UiThread
    protected void setUpCountryList() {

        list.setItemsCanFocus(true);
        list.setAdapter(phoneCodeAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current list, so during a search it is a row of
                // the filtered results.
                PhoneCode selectedCode = phoneCodeAdapter.getItem(position);
                // Listeners for PhoneCodeEvent receive the pick before the dialog closes.
                eventManager.post(new PhoneCodeEvent(selectedCode));
                KeyboardUtils.dismissKeyboard(getActivity(), getView());
                dismiss();
            }
        });

        list.setOnScrollListener(mOnScrollListener);
        indexerLayout.setOnTouchListener(mOnTouchListener);
        // Scrolls to the preselected country's row, or stays at the top when none was given or
        // found.
        list.setSelection(initialPosition);
        list.requestFocus();

        KeyboardUtils.dismissKeyboard(getActivity(), getView());
    }

}
