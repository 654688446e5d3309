/*
 * Hosts a four-tab bottom navigation bar with a centre button. Each tab tap creates a new fragment
 * and passes it to showFragment, which puts it into the fragment_dash container and sets the
 * action bar title to the given tag. Home is shown as soon as the view is built. The centre button
 * opens OfflineMusicActivity. showFragment stacks a fragment tagged with the search string over
 * the current one on the back stack and replaces the current one for every other tag.
 */
package app.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.irfaan008.irbottomnavigation.SpaceItem;
import com.irfaan008.irbottomnavigation.SpaceNavigationView;
import com.irfaan008.irbottomnavigation.SpaceOnClickListener;
import com.melvario.music.MainActivity;
import com.melvario.music.OfflineMusicActivity;
import com.melvario.music.R;
import com.melvario.utils.AppHelper;

public class DashboardFragment extends Fragment {
    AppHelper helper;
    private FragmentManager fragmentManager;
    /**
     * Static, so it holds the navigation view of the most recently created dashboard and is shared
     * by all instances.
     */
    static SpaceNavigationView navigationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
        this.setHasOptionsMenu(true);
        fragmentManager = getParentFragmentManager();
        helper = new AppHelper(getActivity());
        navigationView = v.findViewById(R.id.space);
        navigationView.initWithSaveInstanceState(savedInstanceState);
        navigationView.addSpaceItem(new SpaceItem(getString(R.string.home), R.mipmap.ic_home_bottom));
        navigationView.addSpaceItem(new SpaceItem(getString(R.string.recent), R.mipmap.ic_recent));
        navigationView.addSpaceItem(new SpaceItem(getString(R.string.categories), R.mipmap.ic_categories));
        navigationView.addSpaceItem(new SpaceItem(getString(R.string.latest), R.mipmap.ic_latest));
        // The view1 element is hidden whenever the helper says it should be hidden.
        if (helper.shouldHideView()) {
            v.findViewById(R.id.view1).setVisibility(View.GONE);
        }
        // This runs each time the view is built, so a rebuilt dashboard starts again on a new Home
        // screen.
        showFragment(new HomeFragment(), getString(R.string.home));
        navigationView.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onItemClick(int i, String title) {
                Fragment fragment;
                String method = null;
                // The index follows the order of the addSpaceItem calls above, from 0 for Home to
                // 3 for Latest. Tab 1 is labelled with the recent string, but its title uses
                // recently_played.
                switch (i) {
                    case 0:
                        method = getString(R.string.home);
                        fragment = new HomeFragment();
                        showFragment(fragment, method);
                        break;
                    case 1:
                        method = getString(R.string.recently_played);
                        fragment = new RecentFragment();
                        showFragment(fragment, method);
                        break;
                    case 2:
                        method = getString(R.string.categories);
                        fragment = new CategoryFragment();
                        showFragment(fragment, method);
                        break;
                    case 3:
                        method = getString(R.string.latest);
                        fragment = new LatestFragment();
                        showFragment(fragment, method);
                        break;
                }
            }

            @Override
            public void onCentreButtonClick() {
                Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                startActivity(intent);
            }

            // Tapping the tab that is already selected does nothing, so the current screen is not
            // rebuilt.
            @Override
            public void onItemReselected(int i, String s) {
            }
        });
        return v;
    }

    public void showFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction =  fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (tag.equals(getString(R.string.search))) {
            // the search screen is stacked over the current one so back returns to it
            fragmentTransaction.hide(fragmentManager.findFragmentById(R.id.fragment_dash));
            fragmentTransaction.add(R.id.fragment_dash, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
        } else {
            // Replace adds no back stack entry, so the back button does not return to the
            // previously selected tab.
            fragmentTransaction.replace(R.id.fragment_dash, fragment, tag);
        }
        fragmentTransaction.commit();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(tag);
    }

}
