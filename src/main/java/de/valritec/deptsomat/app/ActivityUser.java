package de.valritec.deptsomat.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import de.valritec.deptsomat.R;

/**
 * User screen with two tabs, profile and groups, in that order.
 */
public class ActivityUser extends ActivityABS {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		this.mainView = findViewById(R.id.user_info);

		setupViewPager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on first creation, so the dialog check repeats when
		// returning to this screen.
		showConfirmGroupJoinDialog();
	}

	private void setupViewPager(AppCompatActivity parentView) {
		//Creating ViewPager object
		ViewPager viewPager = (ViewPager) parentView.findViewById(R.id.viewpager);

		//Creating an object of ViewPagerAdapter class
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

		//Creating Fragment Objects 
		Fragment profile = new FragmentUserProfile();
		Fragment groups = new FragmentUserGroups();

		//Adding fragment objects to the adapter object
		adapter.addFrag(profile, this.getString(R.string.title_activity_user_info));
		// Tab titles follow the order the fragments are added to the adapter.
		adapter.addFrag(groups, this.getString(R.string.prompt_groups));

		//Set the adapter to the viewpager
		viewPager.setAdapter(adapter); 

		//Creating TabLayout object
		TabLayout tabLayout = (TabLayout) parentView.findViewById(R.id.tablayout);

		//setup tabLayout with viewPager 
		try {
			//API method to setup TabLayout with ViewPager
			tabLayout.setupWithViewPager(viewPager);

		} catch (Exception e) {
			// A failure linking the tabs is only logged; the pager still works without tab
			// headers.
			e.printStackTrace();
		}
	}
}
