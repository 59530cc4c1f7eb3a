package de.valritec.deptsomat.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.IGroupUser;

/***
 * Switches between tabs showing {@link de.valritec.deptsomat.app.FragmentAddRecipient} combined with a {@link android.support.design.widget.TabLayout}
 */
public class ActivityRecipientChooser extends ActivityABS {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient_chooser);
        mainView = findViewById(R.id.activity_recipient_chooser);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The page order follows the order of the addFrag calls: users first, then groups. The tab
        // titles follow that same order.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        FragmentAddRecipient user = new FragmentAddRecipient();
        Bundle bUser = new Bundle();
        // FOCUSED_CAT selects which category each FragmentAddRecipient instance shows: DESCR_USER
        // for the users page, DESCR_GROUP for the groups page.
        bUser.putInt("FOCUSED_CAT", IGroupUser.DESCR_USER);
        user.setArguments(bUser);
        FragmentAddRecipient groups = new FragmentAddRecipient();
        Bundle bGroup = new Bundle();
        bGroup.putInt("FOCUSED_CAT", IGroupUser.DESCR_GROUP);
        groups.setArguments(bGroup);

        adapter.addFrag(user, getString(R.string.prompt_users));
        adapter.addFrag(groups, getString(R.string.prompt_groups));
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // Any exception from setting up the tabs is only printed. The pager still works, just
        // without tabs.
        try {
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recipient_chooser, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_done:
                // Done simply closes the chooser and sets no result here.
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


}
