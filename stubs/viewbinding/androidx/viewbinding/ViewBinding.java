// Stand-in for androidx.viewbinding, which no registry here serves: only what the app calls.
package androidx.viewbinding;

import android.view.View;

/** A binding of a layout's views; the root is the layout's top view. */
public interface ViewBinding {
    View getRoot();
}
