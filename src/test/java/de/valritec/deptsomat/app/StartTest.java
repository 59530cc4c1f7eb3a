package de.valritec.deptsomat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.valritec.deptsomat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	@Test
	public void withoutStoredLoginTheLoginOpens() {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void withStoredLoginItLogsInByItself() {
		String user = newUser("Anna");
		ActivityMain main = startLoggedIn(user).get();
		assertEquals("Angemeldet als Anna Muster (" + user + ")",
				((TextView) main.findViewById(R.id.overview_logged_in_as)).getText().toString());
	}

	@Test
	public void theStoredBackupShowsAtOnceAndConnectionErrorsOfferRetry() throws Exception {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		group(anna, bert);
		entry(anna, "12.50", "Kino", bert);
		startLoggedIn(anna).pause().stop().destroy();
		this.controller.logout(false, null);
		waitFor(() -> !this.controller.getModel().isLoggedIn());

		ConnectivityManager connectivity = (ConnectivityManager) this.controller.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityMain main = startMain(null).get();
		assertFalse(main.isShowingProgress());
		assertEquals(1, ((ListView) main.findViewById(R.id.overview_list_get_from)).getCount());
		assertEquals("Schalte deinen Internet-Zugang ein!", ShadowToast.getTextOfLatestToast());
		View retry = (View) field(main, "retryView");
		assertEquals(View.VISIBLE, retry.getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		retry.performClick();
		waitFor(() -> this.controller.getModel().isLoggedIn());
		assertEquals(View.GONE, retry.getVisibility());
	}
}
