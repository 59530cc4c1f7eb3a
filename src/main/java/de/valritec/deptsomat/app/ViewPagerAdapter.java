/*
 * Keeps fragments and their titles in two parallel lists. addFrag adds to both, so they stay the
 * same length and one position indexes both.
 */
package de.valritec.deptsomat.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of fragments with their tab titles, in the order they are added.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFrag(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        // Counts what addFrag has added so far.
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside the added range throws IndexOutOfBoundsException.
        return this.titles.get(position);
    }
}
