package de.valritec.deptsomat.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.valritec.deptsomat.application.Model;

import deptsmanager.DeptsManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the DeptsManager stand-in, started once in-process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String PW = "geheim123";
	private static final AtomicInteger USERS = new AtomicInteger();
	static DeptsManager service;

	Controller controller;

	@Before
	public void startService() throws Exception {
		// The service is static, so it starts once and is shared by every test in the run. That is
		// why each test builds fresh users and groups. Its URL must be in the system property
		// before the app first reads it.
		if (service == null) {
			service = new DeptsManager(1);
			System.setProperty("deptsmanager.url", service.start(0));
		}
		this.controller = (Controller) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, as network answers arrive. */
	static void waitFor(BooleanSupplier condition) {
		// Each round idles the looper 20 ms, then sleeps 20 ms so answers from other threads can
		// arrive. 500 rounds give about 10 s of each before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("condition not met in time");
	}

	/** Registers a new user on the service directly and returns the username. */
	static String newUser(String firstName) {
		String username = firstName.toLowerCase() + USERS.incrementAndGet() + "@example.org";
		// The password is sent as its digest, the same form the app stores.
		as(null, "REGISTER", "username", username, "password", Model.digest(PW), "first_name", firstName,
				"name", "Muster", "mobile_number", "0170 123");
		return username;
	}

	/** Runs a use case on the service as that user (another party than the app's). */
	static String as(String username, String usecase, String... keysAndValues) {
		Map<String, String> params = new HashMap<>();
		params.put("DeptsManagerUsecase", usecase);
		// Keys and values must come in pairs; an odd count throws out of bounds. A repeated key
		// keeps its last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return service.request(username, params);
	}

	/** A group of the admin whose members have joined; returns its name. */
	static String group(String admin, String... members) {
		String name = "Gruppe " + USERS.incrementAndGet();
		as(admin, "CREATE_GROUP", "schuldomat_group", name);
		// Adding members is followed by each member joining, so the group really has joined
		// members as its doc says.
		as(admin, "EDIT_GROUP", "schuldomat_group", name, "usernames_add", usernames(members), "usernames_delete", "[]", "user_left", "0");
		for (String member : members) {
			as(member, "JOIN_GROUP", "schuldomat_group", name, "join", "1");
		}
		return name;
	}

	/** The donor lends each recipient the amount. */
	static void entry(String donor, String amount, String purpose, String... recipients) {
		// The amount is both the divided and the undivided amount, so each recipient is owed the
		// full amount.
		as(donor, "INSERT_DEPTS", "username_donor", donor, "username_recipient", usernames(recipients), "amount", amount,
				"amount_undivided", amount, "loan", "1", "purpose", purpose);
	}

	private static String usernames(String... usernames) {
		// Builds a JSON array text, e.g. ("a", "b") gives ["a","b"] and no names give []. Names
		// are not escaped, so they must hold no quotes.
		return usernames.length == 0 ? "[]" : "[\"" + String.join("\",\"", usernames) + "\"]";
	}

	/** Starts an activity and lets its first frame build the options menu. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	/** Stores the login as ActivityLogin does and starts the app, logged in. */
	ActivityController<ActivityMain> startLoggedIn(String username) {
		this.controller.setStoredPrefs(Controller.STORED_USERNAME, username);
		this.controller.setStoredPrefs(Controller.STORED_PW, Model.digest(PW));
		ActivityController<ActivityMain> main = startMain(null);
		// Logged in alone is not enough: the overview is filled only once the progress is gone.
		waitFor(() -> this.controller.getModel().isLoggedIn() && !main.get().isShowingProgress());
		return main;
	}

	/** Starts the overview; answers come in whatever order the host gives. */
	static ActivityController<ActivityMain> startMain(Intent intent) {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return main;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row from the current data, not from a
		// row the list already shows.
		return list.getAdapter().getView(position, null, list);
	}

	/** Long-presses a row and picks an action of its context bar. */
	static void pickAction(ActivityABS activity, ListView list, int position, int actionId) throws Exception {
		// The clicked view is null and the id is 0, so the listener must get by on the position
		// alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		((ActionMode) field(activity.getDelegate(), "mActionMode")).getMenu().performIdentifierAction(actionId, 0);
	}

	static Object field(Object object, String name) throws Exception {
		// getDeclaredField sees only fields of that one class, so the search walks up the
		// superclasses until the field is found.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
