/*
 * Runs a text search screen. The search button or the keyboard's search action reads the input
 * field, shows a progress overlay and asks DataHelper for results, passing along the section item
 * if the launching intent names one. Results come back through searchResultListener, which fills
 * the list, toggles the overlay off again, retitles the header with the searched term and, for an
 * empty list, offers a dialog that relaunches this screen. The overlay is toggled rather than set,
 * so each performSearch must be matched by exactly one completion. Leaving the screen calls
 * DataHelper.cancelSearch.
 */
package com.renravel.parenting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravel.parenting.adapters.SearchListAdapter;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.data.SearchTask;
import com.renravel.parenting.utilities.SearchLayout;
import com.renravel.woven.ContentItem;

import java.util.ArrayList;

public class SearchActivity extends BaseParentingActivity {
    private static final String TAG = "SearchActivity";
    
    private Context mContext;
    private EditText mInputField;
    // the term of the search last started, for the title and highlighting of its results
    private String mSearchTerm;
    
    /**
     * Called once per search with its result list. Because the overlay is flipped rather than
     * hidden, a completion without a matching performSearch would show it instead.
     */
    private SearchTask.SearchTaskListener searchResultListener = new SearchTask.SearchTaskListener() {
        @Override
        public void searchComplete(ArrayList<ContentItem> searchResults) {
            populateResultsView(searchResults);
            toggleProgressOverlay();
            updateMainOverlay();
            initNoResultsDialog(searchResults);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // When checkForUpdateFromDeath returns true, nothing below runs: no title, button listener
        // or input field is set up.
        if(!checkForUpdateFromDeath()) {
            sectionName = "Search";
            mContext = this;
            ContentItem sectionItem = getSectionContentItem();
            initOverlay(sectionItem);
    
            initSearchButton();
            initInputField();
        }
    }

    @Override
    protected void onDestroy() {
        // A search still running would deliver its results, and maybe a dialog, to this dead screen.
        DataHelper.cancelSearch();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DataHelper.cancelSearch();
        
        hideKeyboard();
        super.onBackPressed();
    }
    
    private void initSearchButton() {
        ImageButton button = (ImageButton) findViewById(R.id.searchButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
    }
    
    private void initInputField() {
        mInputField = (EditText) findViewById(R.id.searchInput);
        
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Opens the soft keyboard as the screen starts so the user can type at once; hideKeyboard
    	// closes it after each search and on back.
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        
        mInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {    
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; returning false for any other action leaves
                // it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });
        
        // Give the layout a reference to this activity
        SearchLayout.setSearchActivity(this);
    }
    
    private void performSearch() {
        // Shown before the request and hidden again by searchComplete. If the call below throws,
        // the search ends as one with no results, which hides the overlay again.
        toggleProgressOverlay();
        
        // The field's text is taken as typed, so an empty string is sent as a search too.
        mSearchTerm = getSearchTerms();
        try {
            DataHelper.getInstance(this)
                .getSearchResultsByTerm(mSearchTerm, getSectionContentItem(), searchResultListener);
        } catch(Exception e) {
        	// A failure is reported as an empty result through the same listener, so the progress
        	// overlay is toggled off and the no-results dialog appears.
        	searchResultListener.searchComplete(new ArrayList<ContentItem>());
        }
        
        hideKeyboard();
    }
    
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
     	imm.hideSoftInputFromWindow(mInputField.getWindowToken(), 0);
    }
    
    private void toggleProgressOverlay() {
        RelativeLayout overlay = (RelativeLayout)findViewById(R.id.searchProgressOverlay);
        // isShown also requires every ancestor to be visible and the view to be attached, so this
        // tests whether the overlay is on screen, not only its own visibility flag.
        if(overlay.isShown())
            overlay.setVisibility(View.GONE);
        else
            overlay.setVisibility(View.VISIBLE);
    }
    
    private String getSearchTerms() {
        EditText searchInput = (EditText)findViewById(R.id.searchInput);
        return searchInput.getEditableText().toString();
    }
    
    private void initNoResultsDialog(ArrayList<ContentItem> results) {
        // An empty list is the only case that shows the dialog; a non-empty list shows nothing
        // extra.
        if(results.size() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.search_no_results));
            
            builder.setPositiveButton(getString(R.string.search_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // With FLAG_ACTIVITY_CLEAR_TOP and a standard launch mode, the running
                    // instance is finished and a new one started, giving an empty field and list.
                    Intent intent = new Intent(mContext,com.renravel.parenting.SearchActivity.class);
                    ContentItem section = getSectionContentItem();
                    if( section != null ) {
                        // The section id is carried over so the new screen searches the same
                        // section; without a section the new screen searches everything.
                        intent.putExtra("INTENT_RQST_SECTION_ID", section.getPrimaryKey());
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    private void updateMainOverlay() {
        RelativeLayout overlay = (RelativeLayout)findViewById(R.id.overlay);
        TextView text = (TextView)overlay.findViewById(R.id.overlayTitle);
        // The title shows the term that was searched, not any later text of the input field.
        text.setText(String.format(getString(R.string.articles_relating_to), mSearchTerm));
    }
    
    private void populateResultsView(ArrayList<ContentItem> results) {
        // A new adapter is built for each search, so the previous results are replaced rather than
        // appended.
        SearchListAdapter adapter = new SearchListAdapter(this, R.layout.stages_row_recent, results, mSearchTerm);
        ListView listView = (ListView) findViewById(R.id.searchResultsList);
        
        // The footer is added with the first result set only, so repeated searches keep one.
        if (listView.getFooterViewsCount() == 0) {
            initFooterForListView(listView);
        }
        
        // The adapter also handles row clicks.
        listView.setOnItemClickListener(adapter);
        listView.setAdapter(adapter);
    }
    
    private ContentItem getSectionContentItem() {
        // The section is looked up again on each call, from onCreate, performSearch and the
        // dialog. For example, an extra of 12 gives getContentItemByKey(12); no extras or no key
        // gives null.
        Bundle extras = getIntent().getExtras();
        ContentItem item = null;
        if((extras != null) && extras.containsKey("INTENT_RQST_SECTION_ID")) {
            int sectionID = extras.getInt("INTENT_RQST_SECTION_ID");
            item = DataHelper.getInstance(this).getContentItemByKey(sectionID);
        }
        
        return item;
    }
    
    private void initOverlay(ContentItem sectionItem) {
        TextView title = (TextView)findViewById(R.id.overlayTitle);
        
        
        // A null section means a search across all content, so the title is the search_all string;
        // otherwise it is the search string, a space and the section's title.
        if(sectionItem == null)
            title.setText(getString(R.string.search_all));
        else
            title.setText(getString(R.string.search) + " " + sectionItem.getTitle());
        
    }
    
    private void initFooterForListView(ListView view) {
        // Inflated with a null parent, so layout parameters on the footer's root element are not
        // applied.
        View footer = LayoutInflater.from(this).inflate(R.layout.stages_row_faux,null);
        view.addFooterView(footer);
    }
}
