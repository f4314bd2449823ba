/*
 * Inflates the store layout and, once the view exists, fills its recycler view with a vertical
 * list of four fixed entries, passed to an adapter along with a click listener that receives this
 * fragment. View lookups go through findCachedView, which memoizes views by id in viewCache.
 * onDestroyView empties that map so a recreated view never gets views from the previous hierarchy.
 */
package com.fendavo.xapkinstaller.fragment.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavo.xapkinstaller.R;

import java.util.ArrayList;
import java.util.HashMap;

import mobile.xapk.app.pages.store.StoreItemClickListener;
import mobile.xapk.app.pages.store.adapter.AppItemAdapter;
import mobile.xapk.app.pages.store.model.AppItem;

/**
 * Fragment showing a fixed list of store entries. Views looked up by id are memoized in viewCache
 * until onDestroyView() clears it.
 */
public final class OurStore extends Fragment {
    /**
     * Created lazily on first lookup and tied to the current view hierarchy, so it must be emptied
     * whenever that view is destroyed.
     */
    public HashMap<Integer, View> viewCache;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_store, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Still null if no lookup happened during this view's lifetime.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // getView() is set by now, so this finds the view unless the layout lacks the id, in which
        // case setLayoutManager below throws.
        RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        ArrayList<AppItem> appItems = new ArrayList<>();
        appItems.add(new AppItem("Xapk Installer PRO", "Paid version of Xapk Installer without an AD", "https://play-lh.googleusercontent.com/V8No9rHXAuYQm2PTuDW2KkOuH_Crw5sZuhO6gATk0J4-WBp0us64aSr-UqX_kTsvKw=s360-rw", "com.app.android.xapkinstallerpro"));
        appItems.add(new AppItem("Apkm Installer", "Help to install applications with .apkm extensions to your device", "https://play-lh.googleusercontent.com/VA1rqqN7NnZY4Mc91FAAg_XlCETGad-SqP_fjY3RtMtOq58QGupL78hYCARK05K97HM=s360-rw", "com.mtv.apkm"));
        appItems.add(new AppItem("Apk Installer", "Help to install applications with .apk extensions to your device", "https://play-lh.googleusercontent.com/k12ufw9yNxcU_WbwtsuAuhFWFe0y801g-r3wsoMGwrS5s0unfz25bPMZr35m1U3KhoM=s360-rw", "com.apkinstaller"));
        appItems.add(new AppItem("Easy Squeezy", "Application designed to help people do Kegel exercises (for men's and women's)", "https://play-lh.googleusercontent.com/p0ctdeTNeoBYaOnrS6xBNs7qIc4Veabp27NwyShW7JwZAg7a1OcGb3MWdMVSRdAAwhC-=s360-rw", "devsample.com.prostatitis"));
        recyclerView.setAdapter(new AppItemAdapter(appItems, new StoreItemClickListener(this)));
    }

    // Finds a view in the fragment's root view, caching lookups by id.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        // A stored null (id not found) looks the same as a miss, so such ids are searched again on
        // every call.
        View view = this.viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            // With no root view, null is returned and nothing is cached.
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }
}
