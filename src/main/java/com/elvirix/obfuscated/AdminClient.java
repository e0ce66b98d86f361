package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessRightCodes;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DataFieldFormatException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.IOException;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Creates the temporary groups and users on the server
 * and removes them again.
 */
public class AdminClient extends InMemoryClient {

	int readyGroupCount = 0;
	Object countLock = new Object();
	private String prefix;
	
	/**
	 * user is not stored; the login comes from serverProps.
	 */
	public AdminClient(String user, Properties serverProps,String prefix) {

		this.memoryProps = serverProps;
		this.prefix = prefix;
	}

	public Vector<Integer> createTemporaryGroups(int count) throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException {

		System.out.println("creating " + count + " temproary groups");
		Vector<Integer> groupIds = new Vector<Integer>();
		// Creation is asynchronous. Each successful response raises readyGroupCount through
		// GroupUpdateCallback.
		for (int i = 0; i < count; i++) {
			String gName = prefix + "_GROUP_" + i;
			// Neu erzeugte Gruppen hinzufügen
			GroupTO newGroup = new GroupTO();
			newGroup.setName(gName);
			getGroupListController().createNewGroup(newGroup.getDescriptor(), new GroupUpdateCallback(AdminClient.this));
		}
		synchronized (countLock) {
			// Blocks until count responses with code 0 have arrived. Failed requests do not count,
			// and interrupts are ignored.
			while (readyGroupCount < count) {
				try {
					countLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// Ids are collected by matching the name against prefix_GROUP_ among all groups of this
		// client, not only the ones just created.
		for (int i = 0; i < getGroupListController().getMyGroups().size(); i++) {
			if (getGroupListController().getMyGroups().elementAt(i).group.getGroupName()
					.contains(prefix + "_GROUP_")) {
				groupIds.add(new Integer(getGroupListController().getMyGroups().elementAt(i).group.getGroupId()));
			}
		}
		return groupIds;
	}

	public void cleanup() {
		System.out.println(" --- cleaning up... --- ");
		try {
			System.out.println("delete users");
			// Users are deleted first. The loop below then polls every 100 ms until no user with
			// the prefix remains, and only after that are groups removed.
			for (UserTO u : getUserEditor().getAllUsers()) {
				if (u.getUsername().startsWith(prefix + "_USER_")) {
					try {
						System.out.println("delete user: " + u.getUsername());
						getUserEditor().deleteUser(u.getUserId());
					} catch (ObjectNotExistsException e) {
						System.out.println(" --- stresstest user cleanup error: " + u.getUsername() + " --- ");
						e.printStackTrace();
					}
				}
			}
			boolean stillContainsStressTestUsers = true;
			while (stillContainsStressTestUsers) {
				stillContainsStressTestUsers = false;
				ListIterator<UserTO> iterator = getUserEditor().getAllUsers().listIterator();
				while (iterator.hasNext()) {
					if (iterator.next().getUsername().startsWith(prefix + "_USER_")) {
						stillContainsStressTestUsers = true;
						Thread.sleep(100);
						break;
					}
				}
			}
			System.out.println("users deleted");
			System.out.println("delete groups");
			for (MyGroup g : getGroupListController().getMyGroups()) {
				if (g.group.getGroupName().startsWith(prefix + "_GROUP_")) {
					System.out.println("delete group: " + g.group.getGroupName());
					getGroupListController().deleteGroup(g.group.getGroupId(), null);
				}
			}
			System.out.println("groups deleted");
		} catch (InterruptedException e) {
			// The trailing number tells which exception type ended the cleanup.
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 1 ###");
			e.printStackTrace();
		} catch (PTTRemoteException e) {
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 2 ###");
			e.printStackTrace();
		} catch (AccessDeniedException e) {
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 3 ###");
			e.printStackTrace();
		}
	}

	/**
	 * Exits the process if no connection is made within timeout, if the right codes cannot be
	 * read, or if they lack code 1. An interrupt exits with status 0.
	 */
	public void connectAdmin(long timeout) {

		System.out.println("connect admin");
		this.startClient();
		try {
			// Reads host, port, customer, user and password from serverProps. Errors here are only
			// printed, and the wait below decides the outcome.
			setAccount(new PTTConnectData(getProperty("host"), Integer.parseInt(getProperty("port")), false), new PTTLoginData(
					getProperty("customer"), getProperty("user"), getProperty("password")));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			if (!waitUntilConnected(timeout)) {
				System.out.println("Cant connect to Server!");
				System.exit(1);
			}
		} catch (InterruptedException e) {
			System.exit(0);
		}

		Set<Integer> rightCodes = null;
		try {
			rightCodes = getUserSession().getRightCodes();
		} catch (PTTRemoteException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}

		if (rightCodes == null || !rightCodes.contains(AccessRightCodes.ADMIN_USER)) {
			System.out.println("Error: Given user is not admin");
			System.exit(1);
		}
		System.out.println("admin connected");

	}

	public Vector<UserTO> createTemporaryUsers(Vector<Integer> groupIds) throws PTTRemoteException, AccessDeniedException,
			ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException {
		Vector<UserTO> tempUsers = new Vector<UserTO>();
		System.out.println("creating " + getProperty("users", "100") + " temporary users");
		// The users property is parsed on every pass and defaults to 100.
		for (int i = 0; i < Integer.parseInt(getProperty("users", "100")); i++) {
			UserTO newUser = new UserTO();
			// Benutzernamen zusammensetzen
			newUser.setUsername(prefix + "_USER_" + i);
			newUser.setAlias(prefix + "_USER_" + i);
			// Default Passwort
			newUser.setPassword(MD5.getMD5HexAscii("" + (prefix + "_USER_" + i).toLowerCase()));
			// Ermittelte aktuelle Gruppe an das Nutzerobjekt übergeben
			newUser.setActiveGroupId(groupIds.elementAt(i % groupIds.size()).intValue());
			// Nutzer auf Server anlegen
			newUser.setUserId(getUserEditor().createUser(newUser));
			// Nutzer zur Liste hinzufuegen.
			tempUsers.add(i, newUser);
		}
		return tempUsers;
	}

	/**
	 * stopClient is called only while connected.
	 */
	public void stop() {
		System.out.println("stop admin");
		if (isConnected()) {
			this.stopClient();
		}
	}

}
