/*
 * Admin session that sets up and removes test data on a server. connectAdmin must come first: it
 * logs in and ends the process unless the account has admin rights. createTempGroups returns group
 * ids, which createTempUsers then spreads across new users. cleanup deletes the users and groups
 * again. Every name it creates starts with the prefix plus _GROUP_ or _USER_, and lookup and
 * cleanup pick objects only by that text. Group creation is asynchronous: callbacks must raise
 * completedGroups and notify groupLock.
 */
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

public class StressAdminClient extends InMemoryClient {

	/**
	 * Read under groupLock by createTempGroups until it reaches the requested count. It is never
	 * reset, so it counts across calls.
	 */
	int completedGroups = 0;

	Object groupLock = new Object();

	private String prefix;

	public StressAdminClient(String url, Properties memoryProps, String prefix) {
		this.memoryProps = memoryProps;
		// memoryProps also supplies the users count read by createTempUsers.
		this.prefix = prefix;
	}

	/**
	 * create user groups
	 */
	public Vector<Integer> createTempGroups(int groupcount) throws PTTRemoteException, AccessDeniedException,
			UniqueKeyViolationException {
		System.out.println("creating " + groupcount + " temproary groups");

		Vector<Integer> grouids = new Vector<Integer>();

		// Groups are named prefix_GROUP_0 up to groupcount - 1, and each creation request is sent
		// without waiting for its result.
		for (int i = 0; i < groupcount; i++) {
			String gn = prefix + "_GROUP_" + i;
			GroupTO g = new GroupTO();
			g.setName(gn);
			getGroupListController().createNewGroup(g.getDescriptor(), new StressGroupUpdateCallback(this));
		}

		// Interrupts are swallowed and waiting resumes; the method does not return until enough
		// completions are counted.
		synchronized (groupLock) {
			while (completedGroups < groupcount) {
				try {
					groupLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		// Names are matched with contains, so any of this session's groups with the text,
		// including ones left by an earlier run, are returned.
		for (int i = 0; i < getGroupListController().getMyGroups().size(); i++) {
			if (getGroupListController().getMyGroups().elementAt(i).group.getGroupName().contains(prefix + "_GROUP_")) {
				grouids.add(new Integer(getGroupListController().getMyGroups().elementAt(i).group.getGroupId()));
			}
		}

		return grouids;
	}

	public void cleanup() {
		System.out.println(" --- cleaning up... --- ");
		try {
			// Delete users
			System.out.println("delete users");
			// Users are deleted and confirmed gone before any group is deleted.
			for (UserTO usersTO : getUserEditor().getAllUsers()) {
				if (usersTO.getUsername().startsWith(prefix + "_USER_")) {
					// A user that no longer exists is logged, and the rest are still processed.
					try {
						System.out.println("delete user: " + usersTO.getUsername());
						getUserEditor().deleteUser(usersTO.getUserId());
					} catch (ObjectNotExistsException e) {
						System.out.println(" --- stresstest user cleanup error: " + usersTO.getUsername() + " --- ");
						e.printStackTrace();
					}
				}
			}

			// wait until no temporary user is left on the server
			boolean waitFor = true;
			// Fetches the full user list again every 100 ms until no name starts with the user
			// prefix; it loops for as long as any such user remains.
			while (waitFor) {
				waitFor = false;

				ListIterator<UserTO> listIt = getUserEditor().getAllUsers().listIterator();
				while (listIt.hasNext()) {
					UserTO user = listIt.next();
					if (user.getUsername().startsWith(prefix + "_USER_")) {
						waitFor = true;
						Thread.sleep(100);

						break;
					}
				}
			}
			System.out.println("users deleted");

			// delete groups
			System.out.println("delete groups");
			for (MyGroup gr : getGroupListController().getMyGroups()) {
				if (gr.group.getGroupName().startsWith(prefix + "_GROUP_")) {
					System.out.println("delete group: " + gr.group.getGroupName());
					getGroupListController().deleteGroup(gr.group.getGroupId(), null);
				}
			}
			System.out.println("groups deleted");

		} catch (InterruptedException e) {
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
	 * connect admin account
	 */
	public void connectAdmin(long timeout) {
		System.out.println("connect admin");
		// Parse and I/O errors while setting the account are only printed, and the connection wait
		// still follows.
		startClient();

		PTTConnectData connectData = null;
		try {
			connectData = new PTTConnectData(getProperty("host"), Integer.parseInt(getProperty("port")), false);

			setAccount(connectData, new PTTLoginData(getProperty("customer"), getProperty("user"),
					getProperty("password")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			boolean connected = waitUntilConnected(timeout);
			if (!connected) {
				System.out.println("Cant connect to Server!");
				// A failed connect, missing rights or an error reading them ends the process with
				// status 1, while an interrupted wait exits with 0.
				System.exit(1);
			}
		} catch (InterruptedException e) {
			System.exit(0);
		}

		Set<Integer> set = null;
		try {
			set = getUserSession().getRightCodes();
		} catch (PTTRemoteException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
		// A null rights set counts as not admin.
		boolean hasAdmin = set != null && set.contains(AccessRightCodes.ADMIN_USER);
		if (!hasAdmin) {
			System.out.println("Error: Given user is not admin");
			System.exit(1);
		}
		System.out.println("admin connected");
	}

	/**
	 * create temporary users
	 */
	public Vector<UserTO> createTempUsers(Vector<Integer> grouids) throws PTTRemoteException, AccessDeniedException,
			ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException {

		Vector<UserTO> users = new Vector<UserTO>();

		// create users
		System.out.println("creating " + (memoryProps.getProperty("users", "100")) + " temporary users");
		// The count comes from the users property, default 100, and is parsed again on each pass;
		// a non-numeric value throws NumberFormatException.
		for (int i = 0; i < Integer.parseInt(memoryProps.getProperty("users", "100")); i++) {
			UserTO usersTO = new UserTO();
			usersTO.setUsername(prefix + "_USER_" + i);
			usersTO.setAlias(prefix + "_USER_" + i);
			// The password is the MD5 hex text of the lower-cased user name.
			usersTO.setPassword(MD5.getMD5HexAscii("" + (prefix + "_USER_" + i).toLowerCase()));
			// Users get groups in turn, e.g. 5 users over 2 groups get 0, 1, 0, 1, 0. An empty
			// list throws ArithmeticException from the modulo by zero.
			usersTO.setActiveGroupId(grouids.elementAt(i % grouids.size()));
			usersTO.setUserId(getUserEditor().createUser(usersTO));
			users.add(i, usersTO);
		}

		return users;
	}

	/**
	 * stop client
	 */
	public void stop() {
		System.out.println("stop admin");
		// Stops the client only while it is connected.
		if (isConnected()) stopClient();
	}
}
