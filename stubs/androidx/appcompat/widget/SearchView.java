// Stand-in for AppCompat SearchView (SearchAutoComplete's show-keyboard flag).
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.AutoCompleteTextView;

public class SearchView {
    /**
     * Platform base here; AppCompat's extends AppCompatAutoCompleteTextView.
     */
    public static class SearchAutoComplete extends AutoCompleteTextView {
        public boolean s;

        public SearchAutoComplete(Context context) {
            super(context);
        }
    }
}
