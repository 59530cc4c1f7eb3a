package de.valritec.deptsomat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.valritec.deptsomat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
}
