/*
 * Command-line walkthrough of OpenClientService, taking the server URL, MIS id and MIS password as
 * args[0], args[1] and args[2]. It lists the domains and stops if there are none. Then, in the
 * first domain, it adds a top-level group and a user whose primary group that is, prints the
 * domain's group tree depth-first and sends that user a message. The results of the add and send
 * calls are printed, not checked.
 */
package com.zennotec.com.open.example;

import com.zennotec.com.open.commons.OpenDomain;
import com.zennotec.com.open.commons.OpenGroup;
import com.zennotec.com.open.commons.OpenMisMessage;
import com.zennotec.com.open.commons.OpenTreeDomain;
import com.zennotec.com.open.commons.OpenTreeGroup;
import com.zennotec.com.open.commons.OpenUser;
import com.zennotec.com.open.service.OpenClientService;

import java.util.List;

/**
 * 示例: 参数为 ccServerUrl misId misPwd
 */
public class OpenClientExample {

	public static void main(String[] args) {
		// The arguments are reordered: the service takes MIS id, password, then URL, while the
		// command line gives the URL first.
		OpenClientService service = new OpenClientService(args[1], args[2], args[0]);

		List<OpenDomain> domains = service.queryDomains();
		// With a wrong MIS password queryDomains gives null, as OpenClientServiceTest checks, so
		// null ends the run just as an empty list does.
		if (domains == null || domains.isEmpty()) {
			System.out.println("no domains: check the URL, misId and misPwd");
			return;
		}
		for (OpenDomain domain : domains) {
			System.out.println("domain " + domain.getDid() + ": " + domain.getName());
		}
		int did = domains.get(0).getDid();

		// A null parent id makes sales a top-level group.
		System.out.println("add group sales: " + service.addGroup(new OpenGroup("sales", "Sales", "sales@example.com"), did, null));
		OpenUser user = new OpenUser();
		user.setName("zhangsan");
		user.setNick("张三");
		user.setSpell("zhangsan");
		user.setPrimaryDid(did);
		// The primary group must already exist in the primary domain, so this relies on the group
		// added just above.
		user.setPrimaryGid("sales");
		// false sends the password as plain text. The printed uid is null when the add fails, for
		// example when the name is already taken.
		System.out.println("add user zhangsan: uid " + service.addUser(user, "secret123", false));

		OpenTreeDomain tree = service.queryDomainTree(did);
		for (OpenTreeGroup group : tree.getGroups()) {
			print(group, "");
		}

		OpenMisMessage msg = new OpenMisMessage();
		msg.setTitle("Welcome");
		msg.setText("Welcome to the sales group");
		msg.setSenderName("example");
		msg.addReceiver("zhangsan", "zhangsan");
		System.out.println("send message: " + service.sendMisMessage(msg));
	}

	/**
	 * Prints the group, then its members, then its sub-groups, each level indented two more
	 * spaces. For example, sales holding zhangsan prints "sales Sales" and then "  - zhangsan 张三".
	 */
	private static void print(OpenTreeGroup group, String indent) {
		System.out.println(indent + group.getGid() + " " + group.getNick());
		for (OpenUser user : group.getU()) {
			System.out.println(indent + "  - " + user.getName() + " " + user.getNick());
		}
		for (OpenTreeGroup sub : group.getG()) {
			print(sub, indent + "  ");
		}
	}
}
