/*
 * Tests Model directly, with no screen involved. The checks cover the order of register
 * validation, how a person's entries net into one sum, and shared User instances across groups,
 * sums and entries. They also cover caching of the debt inserter, that a stored backup is used
 * only for its own user, and that an answer that cannot be read becomes a return error. Most tests
 * log in through the app against the shared service. The last one gives Model a stub consumer that
 * answers every request at once.
 */
package de.valritec.deptsomat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.valritec.deptsomat.application.DataToSend;
import de.valritec.deptsomat.application.DeptEntry;
import de.valritec.deptsomat.application.DeptsEntriesSum;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.IModelConsumer;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.application.Model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ModelTest extends AppTestBase {

	/**
	 * Model gets a null consumer, and the inputs passed in are expected to fail validation. The
	 * message number of the DeptsomatException is returned, and fail marks a case where no error
	 * was thrown.
	 */
	private static int registerError(String... fields) {
		try {
			new Model(null).register(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], 1, null);
		} catch (DeptsomatException e) {
			return e.getDeptsomatMessage().getMessageNr();
		}
		fail("no error");
		return 0;
	}

	@Test
	public void registerChecksEachFieldInTurn() {
		// Each call breaks one field while all earlier ones are valid, so the sequence pins down
		// the check order. For example, "1234567" is seven characters, one short, and a leading
		// space makes the password invalid rather than too short.
		String u = "a@example.org";
		assertEquals(Message.errorUsernameProvide, registerError("", u, PW, PW, "A", "B", "1"));
		assertEquals(Message.errorUsernameInvalid, registerError("a@", "a@", PW, PW, "A", "B", "1"));
		assertEquals(Message.errorUsernameNotConfirmed, registerError(u, "b@example.org", PW, PW, "A", "B", "1"));
		assertEquals(Message.errorPasswordProvide, registerError(u, u, "", "", "A", "B", "1"));
		assertEquals(Message.errorPasswordTooShort, registerError(u, u, "1234567", "1234567", "A", "B", "1"));
		assertEquals(Message.errorPasswordInvalid, registerError(u, u, " " + PW, " " + PW, "A", "B", "1"));
		assertEquals(Message.errorPasswordNotConfirmed, registerError(u, u, PW, PW + "x", "A", "B", "1"));
		assertEquals(Message.errorFirstNameProvide, registerError(u, u, PW, PW, "", "B", "1"));
		assertEquals(Message.errorNameProvide, registerError(u, u, PW, PW, "A", "", "1"));
		assertEquals(Message.errorMobileProvide, registerError(u, u, PW, PW, "A", "B", ""));
	}

	@Test
	public void sumsNetEachPersonsEntriesAndShareOneUserInstance() {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		String carl = newUser("Carl");
		String group = group(anna, bert);
		// A third user is added to the group but never joins.
		as(anna, "EDIT_GROUP", "schuldomat_group", group, "usernames_add", "[\"" + carl + "\"]", "usernames_delete", "[]", "user_left", "0");
		entry(anna, "10.00", "Kino", bert);
		entry(bert, "4.00", "Eis", anna);
		startLoggedIn(anna);
		Model model = this.controller.getModel();

		List<DeptsEntriesSum> sums = model.getSortedDeptsEntriesSum();
		assertEquals(1, sums.size());
		// The logged-in user lent 10.00 and owes 4.00, so the one sum is 10.00 - 4.00 = 6.00, an
		// asset. Its IDs hold both entries, joined by ", ".
		assertEquals("6.00", sums.get(0).getAmount().toString());
		assertTrue(sums.get(0).isOverallAsset());
		assertEquals(2, sums.get(0).getIDs().split(", ").length);
		assertEquals("6.00", model.getGets().toString());
		// The same User object appears in the group's member list, in the sum and in every entry,
		// and the logged-in user is the group's admin object.
		assertSame(model.getGroup(group).getSortedUserAllExAdmin().get(0), sums.get(0).getUserInvolved());
		assertSame(model.getUserLogged(), model.getGroup(group).getUserAdmin());
		for (DeptEntry each : model.getSortedDeptEntries(null)) {
			assertSame(sums.get(0).getUserInvolved(), each.getUserInvolved());
		}
	}

	@Test
	public void theInserterTakesTheJoinedMembersAndIsSharedUntilKilled() throws Exception {
		String anna = newUser("Anna");
		String group = group(anna, newUser("Bert"));
		as(anna, "EDIT_GROUP", "schuldomat_group", group, "usernames_add", "[\"" + newUser("Carl") + "\"]", "usernames_delete", "[]", "user_left", "0");
		startLoggedIn(anna);
		Model model = this.controller.getModel();
		// Only the admin and the joined member count as valid. The added but not joined user is
		// left out.
		assertEquals(2, model.getDeptsInserter().getSortedValidUser().size());
		assertSame(model.getDeptsInserter(), model.getDeptsInserter());
		Object shared = model.getDeptsInserter();
		// The inserter is the same object on every call until killDonorRecipientChooser, after
		// which a new one is built.
		model.killDonorRecipientChooser();
		assertNotSame(shared, model.getDeptsInserter());
	}

	@Test
	public void theBackupIsAppliedOnlyForItsOwnUser() throws Exception {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		group(anna, bert);
		entry(anna, "2.00", "Bus", bert);
		startLoggedIn(anna);
		// A new Model logging in as the other member gets false. A login as the backup's own user
		// returns true and shows its 2.00 claim, while isLoggedIn stays false.
		synchronized (service) {
			assertFalse(new Model(this.controller).login(false, 1, bert, Model.digest(PW), null));
			Model again = new Model(this.controller);
			assertTrue(again.login(false, 1, anna, Model.digest(PW), null));
			assertEquals("2.00", again.getGets().toString());
			assertFalse(again.isLoggedIn());
		}
	}

	@Test
	public void dataThatCantBeTakenInIsAReturnError() {
		List<Message> answers = new ArrayList<>();
		Model model = new Model(new IModelConsumer() {
			@Override
			public void executeNetworkTask(DataToSend data, INetworkCallback networkCallback) {
				try {
					networkCallback.onTaskReceived(new Message(new JSONObject()
							.put("TYPE", 1).put("MESSAGE_NR", 0).put("RESPONSE", "{\"user_groups_depts\":{},\"timestamp_last_ugd_change\":\"1\"}")));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void storeUserLoggedBackup(JSONObject jsonObjectUserLogged) {
			}

			@Override
			public JSONObject retrieveUserLoggedBackup() {
				return null;
			}

			@Override
			public void storeUGDBackup(JSONObject jsonObjectUGD, String timestampUGD) {
			}

			@Override
			public JSONObject retrieveUGDBackup() {
				return null;
			}

			@Override
			public String retrieveUGDBackupTimestamp() {
				return null;
			}
		});
		model.executeUserGroupsDeptsRefresh(answers::add);
		// The refresh callback receives a return error with errorRefreshUGD instead of failing
		// inside Model.
		assertTrue(answers.get(0).isReturnError());
		assertEquals(Message.errorRefreshUGD, answers.get(0).getMessageNr());
	}
}
