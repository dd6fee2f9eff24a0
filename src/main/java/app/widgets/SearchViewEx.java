package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;

import com.almabper.radioLithuania.R;

import bratania.android.fad7.utils.Views;

/**
 * Sub-class of {@code SearchView} exposing its auto-complete text view.
 */
public class SearchViewEx extends SearchView {
    public SearchViewEx(Context context) {
        super(context);
    }

    public SearchViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The auto-complete view, stored here to prevent us from finding it again and again. */
    private SearchViewSearchAutoCompleteEx autoCompleteView;

    /** @return the child view with the ID {@link R.id#search_src_text}, if it is a {@link SearchViewSearchAutoCompleteEx}. */
    public SearchViewSearchAutoCompleteEx getSearchViewSearchAutoCompleteEx() {
        if (autoCompleteView == null) {
            View autoCompleteViewCandidate = Views.findById(this, R.id.search_src_text);
            if (autoCompleteViewCandidate instanceof SearchViewSearchAutoCompleteEx)
                autoCompleteView = (SearchViewSearchAutoCompleteEx) autoCompleteViewCandidate;
        }
        return autoCompleteView;
    }
}
