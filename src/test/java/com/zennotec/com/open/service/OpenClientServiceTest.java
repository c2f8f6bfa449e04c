/*
 * JUnit tests for OpenClientService against a fresh OpenServerStub per test, which holds domains 1
 * and 2 and one MIS account. Helpers build users in domain 1 with an upper-cased nick, add them
 * with password secret1, build a calendar entry for alice and collect user names. Most tests add
 * groups and users, then read them back through queryDomainTree. Its full form returns the tree
 * with a timestamp; its delta form, given that timestamp, returns only what changed after it.
 * Every route is reached through a base URL that ends with a slash.
 */
package com.zennotec.com.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.com.open.commons.OpenDomain;
import com.zennotec.com.open.commons.OpenGroup;
import com.zennotec.com.open.commons.OpenGroupDelta;
import com.zennotec.com.open.commons.OpenMisCalendar;
import com.zennotec.com.open.commons.OpenMisMessage;
import com.zennotec.com.open.commons.OpenTreeDelta;
import com.zennotec.com.open.commons.OpenTreeDomain;
import com.zennotec.com.open.commons.OpenTreeGroup;
import com.zennotec.com.open.commons.OpenUser;
import com.zennotec.com.open.commons.OpenUserInfo;
import com.zennotec.com.open.stub.OpenServerStub;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OpenClientServiceTest {

	private static final int DID = 1;
	private OpenServerStub server;
	private String url;
	private OpenClientService service;

	@Before
	public void start() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("misId", "mis");
		settings.setProperty("misPwd", "mis-secret");
		settings.setProperty("domains", "1:Head office,2:Branch");
		server = new OpenServerStub(settings);
		url = server.start();
		// The trailing slash checks that the service accepts a base URL ending with a slash.
		service = new OpenClientService("mis", "mis-secret", url + "/");
	}

	@After
	public void stop() {
		server.stop();
	}

	private static OpenUser user(String name, String gid) {
		OpenUser user = new OpenUser();
		user.setName(name);
		user.setNick(name.toUpperCase());
		user.setSpell(name);
		user.setPrimaryDid(DID);
		user.setPrimaryGid(gid);
		return user;
	}

	private Integer addUser(String name, String gid) {
		// Returns null when the add fails; callers that unbox the result to int depend on it
		// succeeding.
		return service.addUser(user(name, gid), "secret1", false);
	}

	private static OpenMisCalendar calendar() {
		OpenMisCalendar cal = new OpenMisCalendar();
		cal.setCreator("mis");
		cal.setTitle("Review");
		cal.setContent("Weekly review");
		cal.addReceiver("alice");
		return cal;
	}

	private static List<String> names(List<OpenUser> users) {
		List<String> names = new ArrayList<>();
		for (OpenUser u : users) {
			names.add(u.getName());
		}
		return names;
	}

	@Test
	public void queryDomainsListsTheConfiguredDomains() {
		List<OpenDomain> domains = service.queryDomains();
		// Domains come back in the order of the domains setting, so index 1 is Branch.
		assertEquals(2, domains.size());
		assertEquals(Integer.valueOf(2), domains.get(1).getDid());
		assertEquals("Branch", domains.get(1).getName());
	}

	@Test
	public void membersKeepTheirOrderAndTheDeltaShowsADetach() {
		assertTrue(service.addGroup(new OpenGroup("dev", "Development", null), DID, null));
		assertTrue(service.addGroup(new OpenGroup("qa", "Quality", "qa@example.com"), DID, "dev"));
		// A group id already used in the domain is refused even under another parent, and so is a
		// parent that does not exist.
		assertFalse(service.addGroup(new OpenGroup("qa", "Again", null), DID, null));
		assertFalse(service.addGroup(new OpenGroup("ops", "Ops", null), DID, "nowhere"));
		int alice = addUser("alice", "dev");
		int bob = addUser("bob", "dev");
		// A null ordinal appends the member after the group's highest ordinal, so alice gets 0 and
		// bob 1 in qa.
		assertTrue(service.attachGroupUser(DID, "qa", alice, null));
		assertTrue(service.attachGroupUser(DID, "qa", bob, null));
		// Shifting bob to -1 puts him before alice's 0. Members are listed by ordinal, so qa reads
		// bob, alice, while dev keeps alice, bob.
		assertTrue(service.shiftGroupUser(DID, "qa", bob, -1));
		// Shifting fails for anyone who is not a member of the group; uid 99 is not a user at all.
		assertFalse(service.shiftGroupUser(DID, "dev", 99, 0));

		OpenTreeDomain tree = service.queryDomainTree(DID);
		// Only dev is top level, and qa is nested under it.
		assertEquals(1, tree.getGroups().size());
		OpenTreeGroup dev = tree.getGroups().get(0);
		assertEquals(Arrays.asList("alice", "bob"), names(dev.getU()));
		OpenTreeGroup qa = dev.getG().get(0);
		assertEquals("qa@example.com", qa.getEmail());
		assertEquals(Arrays.asList("bob", "alice"), names(qa.getU()));

		// The second detach finds no membership and returns false.
		assertTrue(service.dettachGroupUser(DID, "qa", alice));
		assertFalse(service.dettachGroupUser(DID, "qa", alice));
		// No group itself changed after ts, so the delta's info part holds no groups. The detach
		// is recorded as a loss of its parent group qa, which lists alice's uid.
		OpenTreeDelta delta = service.queryDomainTree(DID, tree.getTs());
		assertTrue(delta.getInfo().getG().isEmpty());
		assertEquals(1, delta.getGroup().size());
		OpenGroupDelta lost = delta.getGroup().get(0);
		assertEquals("qa", lost.getGid());
		assertEquals(Collections.singletonList(alice), lost.getU());
		// An unknown domain id gives null.
		assertNull(service.queryDomainTree(9));
	}

	@Test
	public void groupsAreRenamedReorderedMovedAndDeleted() {
		service.addGroup(new OpenGroup("a", "A", null), DID, null);
		service.addGroup(new OpenGroup("b", "B", null), DID, "a");
		service.addGroup(new OpenGroup("c", "C", null), DID, null);
		// Ordinal -1 moves c ahead of a, which has ordinal 0, so c becomes the first top-level
		// group.
		assertTrue(service.updateGroup(new OpenGroup("c", "C2", null), DID, null, -1));
		// Taking ts here limits the delta below to the move of b.
		long ts = service.queryDomainTree(DID).getTs();
		// Moving b from a to c records a's loss of b and gives b the next ordinal under c.
		assertTrue(service.updateGroup(new OpenGroup("b", "B", null), DID, "c", null));
		assertFalse(service.updateGroup(new OpenGroup("b", "B", null), DID, "nowhere", null));

		OpenTreeDomain tree = service.queryDomainTree(DID);
		assertEquals("C2", tree.getGroups().get(0).getNick());
		assertEquals("b", tree.getGroups().get(0).getG().get(0).getGid());
		// a, now second, has no sub-groups left.
		assertTrue(tree.getGroups().get(1).getG().isEmpty());
		OpenTreeDelta delta = service.queryDomainTree(DID, ts);
		// b changed after ts, so it appears in the info part, and the sub-group that a lost is
		// reported under a.
		assertEquals("b", delta.getInfo().getG().get(0).getGid());
		assertEquals("a", delta.getGroup().get(0).getGid());
		assertEquals(Collections.singletonList("b"), delta.getGroup().get(0).getG());

		// Deleting c also removes its sub-group b, so deleting b afterwards fails and only a
		// remains.
		assertTrue(service.delGroup(DID, "c"));
		assertFalse(service.delGroup(DID, "b"));
		assertEquals(1, service.queryDomainTree(DID).getGroups().size());
	}

	@Test
	public void usersAreReadChangedSignedOffAndDeleted() {
		service.addGroup(new OpenGroup("dev", "Development", null), DID, null);
		service.addGroup(new OpenGroup("qa", "Quality", null), DID, null);
		int alice = addUser("alice", "dev");
		// A duplicate name and a missing primary group both give null.
		assertNull(addUser("alice", "dev"));
		assertNull(addUser("carol", "nowhere"));

		OpenUser user = service.getUser("alice");
		assertEquals(Integer.valueOf(alice), user.getUid());
		user.setNick("Alice Li");
		assertTrue(service.updateUser(user));
		// Reading back by uid shows that the name and uid lookups reach the same record.
		assertEquals("Alice Li", service.getUser(alice).getNick());
		OpenUserInfo info = new OpenUserInfo();
		info.setUid(alice);
		info.setDuty("tester");
		// The user whose info changes is chosen by the uid set on the info object.
		assertTrue(service.updateUserInfo(info));
		assertEquals("tester", service.getUserInfo("alice").getDuty());
		assertEquals("tester", service.getUserInfo(alice).getDuty());
		// Alice never signed in through OAuth2, so her status is 0.
		assertEquals(Integer.valueOf(0), service.getUserStatus("alice").getStatus());
		assertEquals(Integer.valueOf(alice), service.getUserStatus(alice).getUid());

		assertTrue(service.validUser("alice", "secret1"));
		// After the change only the new password validates.
		assertTrue(service.updateUserPwd(alice, "secret2"));
		assertFalse(service.validUser("alice", "secret1"));
		assertTrue(service.validUser("alice", "secret2"));
		assertNotNull(service.requestToken("alice").getToken());
		// A known user gets a token object and an unknown one gets null.
		assertNull(service.requestToken("nobody"));

		// Changing the primary group also makes alice a member of qa, the second top-level group,
		// which then lists her.
		assertTrue(service.updatePriDGroup(DID, "qa", alice));
		assertEquals("qa", service.getUser(alice).getPrimaryGid());
		assertEquals(Collections.singletonList("alice"), names(service.queryDomainTree(DID).getGroups().get(1).getU()));

		// The test expects this digest, sent with true, to validate against the plain password
		// secret.
		int dave = service.addUser(user("dave", "dev"), "5ebe2294ecd0e0f08eab7690d2a6ee69", true);
		assertTrue(service.validUser("dave", "secret"));

		// Users can be deleted by name or by uid, and deleting removes them from every group, so
		// dev ends with no members. A second delete of dave returns false.
		assertTrue(service.delUser("alice"));
		assertNull(service.getUser("alice"));
		assertTrue(service.delUser(dave));
		assertFalse(service.delUser(dave));
		assertTrue(service.queryDomainTree(DID).getGroups().get(0).getU().isEmpty());
	}

	@Test
	public void subscriptionsMessagesAndCalendarsReachExistingUsers() {
		service.addGroup(new OpenGroup("dev", "Development", null), DID, null);
		addUser("alice", "dev");
		// A subscription update succeeds only when every named account exists; the all-users form
		// names no account.
		assertTrue(service.imformUserStatus(Collections.singletonMap("alice", 1)));
		assertFalse(service.imformUserStatus(Collections.singletonMap("nobody", 1)));
		assertTrue(service.imformAllStatus(1));

		OpenMisMessage msg = new OpenMisMessage();
		msg.setTitle("Hello");
		msg.setText("Hello alice");
		msg.addReceiver("nobody", "nobody");
		// A message whose only receivers are unknown fails, and one known receiver is enough for
		// it to succeed.
		assertFalse(service.sendMisMessage(msg));
		msg.addReceiver("alice", "a.li");
		assertTrue(service.sendMisMessage(msg));

		assertTrue(service.sendMisCalendar(calendar()));
	}

	@Test
	public void theClientRefusesBadInputBeforeSending() {
		service.addGroup(new OpenGroup("dev", "Development", null), DID, null);
		// OpenServerStub's add-user route does not check password length, so this null for a
		// five-character password is expected to come from the client.
		assertNull(service.addUser(user("erin", "dev"), "12345", false));
		assertFalse(service.addGroup(new OpenGroup("dev", "Development", null), DID, "dev"));
		// The server would accept making dev its own parent, so this false is expected from the
		// client's own check. The add above fails on the server anyway, because dev already
		// exists.
		assertFalse(service.updateGroup(new OpenGroup("dev", "Development", null), DID, "dev", null));
		addUser("alice", "dev");

		OpenMisMessage msg = new OpenMisMessage();
		msg.setTitle("Approve");
		msg.setText("Please approve");
		msg.setType(OpenMisMessage.TYPE_OPER);
		msg.addReceiver("alice", "a.li");
		// OpenServerStub delivers a message whatever its type, so this refusal of an
		// operation-type message is expected from the client.
		assertFalse(service.sendMisMessage(msg));

		OpenMisCalendar cal = calendar();
		cal.setStartTime(cal.getEndTime() + 1);
		// A start time after the end time is refused, although the server would have delivered the
		// entry to alice.
		assertFalse(service.sendMisCalendar(cal));
	}

	@Test
	public void aWrongMisPasswordIsRefused() {
		// The server answers 403 with no body when misId or misPwd do not match, and these calls
		// are expected to give null and false.
		OpenClientService wrong = new OpenClientService("mis", "wrong", url);
		assertNull(wrong.queryDomains());
		assertFalse(wrong.addGroup(new OpenGroup("dev", "Development", null), DID, null));
		// The correctly authenticated service sees no groups, so the refused add changed nothing.
		assertTrue(service.queryDomainTree(DID).getGroups().isEmpty());
	}

	@Test(expected = IllegalStateException.class)
	public void anUnreadableKeystoreFailsTheConstruction() {
		// Three arbitrary bytes are not a keystore, so construction must fail at once with
		// IllegalStateException.
		new OpenClientService("mis", "mis-secret", url, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
	}
}
