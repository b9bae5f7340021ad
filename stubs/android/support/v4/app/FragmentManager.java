// Stand-in for the support library's FragmentManager: the fragments of an activity, found by id.
package android.support.v4.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {
    private final Map<Integer, Fragment> byId = new HashMap<Integer, Fragment>();

    void add(int id, Fragment fragment) { byId.put(id, fragment); }
    public Fragment findFragmentById(int id) { return byId.get(id); }
}
