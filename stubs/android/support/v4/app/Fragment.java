// Stand-in for the support library's Fragment, as far as Guide/TabMap uses it: a view created from a layout's <fragment> tag.
package android.support.v4.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class Fragment {
    private View view;
    private boolean retainInstance;

    public Fragment() {}

    /** Creates this fragment's view; FragmentActivity calls it when it inflates the tag. */
    protected View onCreateView(Context context) { return new FrameLayout(context); }

    View createView(Context context, int id) {
        view = onCreateView(context);
        view.setId(id);
        return view;
    }

    public View getView() { return view; }
    public void setRetainInstance(boolean retain) { retainInstance = retain; }
    public boolean getRetainInstance() { return retainInstance; }
}
