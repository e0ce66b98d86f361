/*
 * Runs a load test against a push-to-talk server: main parses the command line, merges it with a
 * properties file, logs in an admin client, removes users and groups left under the current
 * prefix, creates temporary groups and users, then connects one in-memory client per user and runs
 * each ClientRunner on its own thread. All state lives in static fields, so the order of calls in
 * main matters: parseArguments before loadConfiguration, groups before users, and every client
 * connected before startClients. After a time limit, or once return is pressed, each runner's
 * metrics go to metrics.csv and System.exit starts the registered CleanupThread hook. cleanup
 * shuts down the runners and deletes the current prefix's users and groups through the admin
 * client.
 */
package de.zaldevex.telco.voip.stresstest;

import com.elvirix.obfuscated.ClientRunner;
import com.elvirix.obfuscated.CleanupThread;
import com.elvirix.obfuscated.ConnectedListener;
import com.elvirix.obfuscated.StressTestCreateGroupCallback;
import com.elvirix.obfuscated.LoadTestConfig;
import com.elvirix.obfuscated.NullAudioFactory;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessRightCodes;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DataFieldFormatException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class StressTest {

	/**
	 * Name stem for every user and group this program creates or deletes; main appends "_" plus
	 * the prefix property unless cleanup mode is on, so prefix=lab1 gives STRESSTEST_lab1, users
	 * STRESSTEST_lab1_USER_0 and groups STRESSTEST_lab1_GROUP_0.
	 */
	public static String PREFIX = "STRESSTEST";

	/**
	 * Fixed pool sized by the users property in loadConfiguration; startClients creates plain
	 * threads rather than submitting to it.
	 */
	public static ExecutorService threadPool;

	/**
	 * Template load settings built from the merged properties; each ClientRunner receives
	 * stressConfig.copy() rather than this object.
	 */
	static LoadTestConfig stressConfig;
	public static String propertiesPath = "./conf/stresstest.properties";
	public static String log4jConfigPath = "./conf/log4j-stresstest.properties";
	/**
	 * Test length in minutes from -t or the timelimit property; zero or less makes main wait for a
	 * line on standard input instead.
	 */
	public static int testMinutes = -1;
	private static InMemoryClient adminClient;
	/**
	 * Holds command-line values first; loadConfiguration then merges the file's values underneath
	 * them.
	 */
	public static Properties properties = new Properties();
	public static boolean cleanupMode = false;

	/**
	 * Keyed by creation index 0..groups-1; the values are the GroupTO objects built locally,
	 * without server ids.
	 */
	static Map<Integer, GroupTO> groups = new HashMap<Integer, GroupTO>();
	/**
	 * Keyed by creation index, which is also the number in the user's login name; each value
	 * carries the id returned by createUser.
	 */
	static Map<Integer, UserTO> users = new HashMap<Integer, UserTO>();

	/**
	 * Uses the same index keys as users, not the server user id.
	 */
	static Map<Integer, ClientRunner> clientsByUserId = new HashMap<Integer, ClientRunner>();
	/**
	 * Server ids of groups whose names contain PREFIX_GROUP_, filled after creation; createUsers
	 * spreads users over them in order.
	 */
	public static Vector<Integer> groupIds = new Vector<Integer>();
	
	public static File[] waveFiles = null;

	private static final Log log = LogFactory.getLog(StressTest.class);

	/**
	 * Captured at class load so the console can be restored after the metrics redirect, both at
	 * the end of main and in cleanup.
	 */
	private static PrintStream originalOut = System.out;

	public static ClientDescriptor clientDescriptor = null;

	/**
	 * Set only after the metrics are written; it tells both cleanup paths to stop the admin client
	 * when they finish.
	 */
	private static boolean finished = false;
	private static int poolSize = -1;

	/**
	 * Count of completed group creations that createGroups waits on under groupsLock; nothing in
	 * this class increments it.
	 */
	public static int groupsCreated = 0;
	public static Object groupsLock = new Object();

	public static void main(String[] args) {
		// Commons logging is pointed at log4j, and log4j is reset and reconfigured from
		// log4jConfigPath before anything logs.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
		System.setProperty("log4j.configuration", log4jConfigPath);
		LogManager.resetConfiguration();

		// Initialize the log4j log
		PropertyConfigurator.configure(log4jConfigPath);

		adminClient = new InMemoryClient();

		// Arguments are parsed before the file is loaded so -P can change propertiesPath and
		// loadConfiguration can let argument values win.
		parseArguments(adminClient, args);
		loadConfiguration();

		// In cleanup mode PREFIX stays STRESSTEST, so cleanupPreviousRun also matches users of
		// every prefixed run.
		if (!cleanupMode && !(properties.getProperty("prefix") == null)) {
			PREFIX += "_" + properties.getProperty("prefix");
		}


		adminClient.addConnectorListener(new ConnectedListener());

		System.out.println("start client");
		adminClient.startClient();

		try {
			// Bad port text or connection setup errors are only printed; the wait below decides
			// whether to abort.
			adminClient.setAccount(
					new PTTConnectData(properties.getProperty("host"),
							Integer.parseInt(properties.getProperty("port")), false),
					new PTTLoginData(properties.getProperty("customer"), properties.getProperty("user"),
							properties.getProperty("password")));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			// Exits with code 1 if the admin login does not connect within 5 seconds; an interrupt
			// exits with 0.
			if (!adminClient.waitUntilConnected(5000)) {
				log.error("Cant connect to Server!");
				System.exit(1);
			}
		} catch (InterruptedException e) {
			System.exit(0);
		}

		Set<Integer> rights = null;
		try {
			rights = adminClient.getUserSession().getRightCodes();
		} catch (PTTRemoteException e) {
			log.error(e.getMessage());
			System.exit(1);
		}

		// Only an account whose session rights include ADMIN_USER continues, since it must create
		// and delete users and groups.
		if (rights == null || !rights.contains(new Integer(AccessRightCodes.ADMIN_USER))) {
			log.error("Error: Given user is not admin");
			System.exit(1);
		}

		// Runs whatever cleanupMode says and before anything is created, so leftovers under the
		// current PREFIX are gone before their names are reused.
		cleanupPreviousRun();

		// Registered only after the admin check, so the exits above never run the hook.
		Runtime.getRuntime().addShutdownHook(new CleanupThread());

		// look for wave files
		String properties_wavedir = properties.getProperty("wavedir", ".");

		// list() returns null when the path is missing or not a directory, which ends the program
		// with code 1.
		String[] fileNameArray = new File(properties_wavedir).list();

		if (fileNameArray == null) {
			System.out.println(" ### Specified WAV_DIR does not exist or is not a directory. ### ");
			System.exit(1);
		} else {
			List<File> tmp = new LinkedList<File>();
			for (int i = 0; i < fileNameArray.length; i++) {
				File f = new File(properties.getProperty("wavedir", ".") + "/" + fileNameArray[i]);
				
				// Keeps regular files whose name ends in wav, case-sensitively: a.wav is kept,
				// a.WAV is not.
				if (f.exists() && f.isFile() && f.getName().endsWith("wav"))
					tmp.add(f);
			}
					
			StressTest.waveFiles= new File[tmp.size()];
			StressTest.waveFiles = tmp.toArray(StressTest.waveFiles);
		}

		// With no wave file main returns without creating anything; cleanupPreviousRun has already
		// run by then.
		if (StressTest.waveFiles == null || StressTest.waveFiles.length < 1) {
			log.error(" ### ERROR no wave files loaded. aborting ### ");
			return;
		}

		// Groups must exist first because createUsers gives every user an active group id from
		// groupIds; any failure here ends main before clients start.
		try {
			createGroups();
			createUsers();
		} catch (Exception e) {
			log.error(" --- ERROR on creating group or users. Cleaning up --- ");
			e.printStackTrace();
			return;
		}

		// connectAdmin starts the admin client again for cleanup when isStarted reports false.
		adminClient.stopClient();

		System.out.println(" --- Starting " + users.size() + " Clients --- ");
		boolean exit = false;
		// Clients connect one after another, each given up to 10 seconds; the first failure or an
		// interrupt stops the loop and skips the test phase, but metrics are still written for the
		// runners already registered.
		for (int userId : users.keySet()) {
			InMemoryClient client = new InMemoryClient();
			client.setAudioFactory(new NullAudioFactory());

			// Registered before connecting, so a client that fails still appears in
			// clientsByUserId, gets a metrics row and is shut down by cleanup.
			ClientRunner clientRunner = new ClientRunner(client, stressConfig.copy());
			clientsByUserId.put(userId, clientRunner);
			client.startClient();
			try {
				// The login name PREFIX_USER_<index> matches the username createUsers gave the
				// same index; the password passed is an empty string.
				client.setAccount(
						new PTTConnectData(properties.getProperty("host"),
								Integer.parseInt(properties.getProperty("port")), false),
						new PTTLoginData(properties.getProperty("customer"), PREFIX + "_USER_" + userId, ""));
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				if (!client.waitUntilConnected(10000)) {
					System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
					System.out.println(" ### Error connecting client. Server or load generator overloaded. aborting ### ");
					System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
					exit = true;
					break;
				}
				
				// A 10 ms pause between clients spaces out the connection attempts.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				System.out.println(" ### Interupted Connection attempt. Initiating shutdown ### ");
				exit = true;
				break;
			}
		}
		if (!exit) {

			startClients();

			if (testMinutes > 0) {
				System.out.println(" --- Testing for the next " + testMinutes + " minutes --- ");

				try {
					// The product is computed in int, so 35792 minutes wraps to a negative delay;
					// sleep then throws, the trace is printed and the test ends at once.
					Thread.sleep((testMinutes * 60 * 1000));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
				System.out.println(" --- Press return to finish the test --- ");
				System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
				// Any line, even an empty one, ends the test.
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				try {
					in.readLine();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		System.out.println(" --- finishing test --- ");
		

		try {
			// Until originalOut is restored, System.out writes to metrics.csv in the working
			// directory; if the file cannot be opened, the rows go to the console instead.
			System.setOut(new PrintStream("metrics.csv"));
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}
		// Header of 31 semicolon-separated columns: name, then six counters for each of
		// connection, group, voice, pos and state.
		System.out.println(
				"name"+
				";connection"+
				";done_connection"+
				";reject_connection"+
				";fail_connection"+
				";checks_connection"+
				";wrong_connection"+
				";group"+
				";done_group"+
				";reject_group"+
				";fail_group"+
				";checks_group"+
				";wrong_group"+
				";voice"+
				";done_voice"+
				";reject_voice"+
				";fail_voice"+
				";checks_voice"+
				";wrong_voice"+
				";pos"+
				";done_pos"+
				";reject_pos"+
				";fail_pos"+
				";checks_pos"+
				";wrong_pos"+
				";state"+
				";done_state"+
				";reject_state"+
				";fail_state"+
				";checks_state"+
				";wrong_state"
				);

		// One row per registered runner, in the HashMap's iteration order of user indices.
		for (ClientRunner clientRunner : clientsByUserId.values()) {

			System.out.println(clientRunner.collectMetrics());

		}
		System.setOut(originalOut);

		finished = true;

		// Exiting starts the JVM shutdown hooks, including the CleanupThread registered above.
		System.exit(0);
	}

	/**
	 * Loads the properties file, then derives the time limit, the cleanup flag and the thread
	 * pool, and builds the shared load config; a missing or unreadable file is only printed, so
	 * the argument values stand alone.
	 */
	private static void loadConfiguration() {

		try {
			// -h -p -c -u -x, stored by parseArguments, win over the file.
			Properties given = (Properties) properties.clone();
			FileInputStream in = new FileInputStream(propertiesPath);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			// Putting the saved argument values back over the file's values makes -h, -p, -c, -u
			// and -x override the file.
			properties.putAll(given);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A timelimit in the file replaces -t, because this runs after parseArguments: -t 5 with
		// timelimit=30 tests for 30 minutes.
		if (!(properties.getProperty("timelimit") == null)) {
			testMinutes = Integer.parseInt(properties.getProperty("timelimit"));
		}
		
		if (!(properties.getProperty("cleanupModus") == null)) {
			cleanupMode = Boolean.parseBoolean(properties.getProperty("cleanupModus"));
		}

		// A non-numeric users value throws NumberFormatException here, and nothing in main catches
		// it.
		poolSize = Integer.parseInt(properties.getProperty("users", "100"));
		threadPool = Executors.newFixedThreadPool(poolSize);

		stressConfig = new LoadTestConfig(properties);

	}

	/**
	 * Reads flags with their following value; a value flag at the very end is ignored and unknown
	 * tokens are skipped. -? or --help prints usage and parsing continues.
	 */
	private static void parseArguments(J2SEClient client, String args[]) {

		for (int i = 0; i < args.length; ++i) {
			if (args[i].equals("-?") || args[i].equals("--help")) {
				System.out.println(
						"Usage: \n    java -jar pttstresstest.jar -P <properties_file> -h <host> -p <port> -c <customer> -u <admin_user> -x <admin_password> -t <minutes>\n"
								+ " All params optional. defaults:\n" + "    -P : \t" + propertiesPath + "\n"
								+ "    -h : \tptt.server.example\n" + "    -p : \t4374\n" + "    -t : \tunlimited\n"
								+ " --- \n\n");
			}
			if (args[i].equals("-P")) {
				if (args.length > i + 1) {
					propertiesPath = args[++i];
					System.out.println("Using " + args[i] + " as stresstest.properties");
				}
			}
			if (args[i].equals("-h")) {
				if (args.length > i + 1) {
					properties.setProperty("host", args[++i]);
					System.out.println("Using " + args[i] + " as PTTServer");
				}
			}
			if (args[i].equals("-p")) {
				if (args.length > i + 1) {
					properties.setProperty("port", args[++i]);
					System.out.println("Using " + args[i] + " as PTTServer port");
				}
			}
			if (args[i].equals("-c")) {
				if (args.length > i + 1) {
					properties.setProperty("customer", args[++i]);
				}
			}
			if (args[i].equals("-u")) {
				if (args.length > i + 1) {
					properties.setProperty("user", args[++i]);
				}
			}
			if (args[i].equals("-x")) {
				if (args.length > i + 1) {
					properties.setProperty("password", args[++i]);
				}
			}
			if (args[i].equals("-t")) {
				if (args.length > i + 1) {
					// A non-numeric -t value throws NumberFormatException out of main.
					testMinutes = Integer.parseInt(args[++i]);
				}
			}
		}
	}

	private static void startClients() {
		// Takes a snapshot of the keys, then starts one new thread per runner and returns without
		// waiting for any of them.
		Integer[] usersIdsArray = clientsByUserId.keySet().toArray(new Integer[0]);

		for (Integer aKey : usersIdsArray) {
			ClientRunner clientRunner = clientsByUserId.get(aKey.intValue());
			Thread runner = new Thread(clientRunner);
			runner.start();
		}
	}

	/**
	 * Requests groupCount groups asynchronously, blocks until all are reported done, then collects
	 * their server ids.
	 */
	static void createGroups() throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException {
		int groupCount = Integer.parseInt(properties.getProperty("groups", "10"));
		System.out.println("creating " + groupCount + " temproary groups");
		String groupName;

		for (int i = 0; i < groupCount; i++) {

			groupName = PREFIX + "_GROUP_" + i;

			GroupTO g = new GroupTO();
			g.setName(groupName);
			// Creation is asynchronous; the callback, not this call, signals completion.
			adminClient.getGroupListController().createNewGroup(g.getDescriptor(), new StressTestCreateGroupCallback());
			
			groups.put(i, g);

		}

		synchronized (groupsLock) {
			// The loop guards against spurious wakeups and ignores interrupts, so it waits without
			// limit until groupsCreated reaches groupCount.
			while (groupsCreated < groupCount)
				try {
					groupsLock.wait();
				} catch (InterruptedException e) {
					//ignore
				}
		
		}

		// Reads the admin's group list only after the wait; with PREFIX STRESSTEST, every group
		// whose name contains STRESSTEST_GROUP_ is added.
		for (int i = 0; i < adminClient.getGroupListController().getMyGroups().size(); i++) {
			if (adminClient.getGroupListController().getMyGroups().elementAt(i).group.getGroupName().contains(PREFIX + "_GROUP_")) {
				groupIds.add(new Integer(adminClient.getGroupListController().getMyGroups().elementAt(i).group.getGroupId()));
			}
		}

	}

	static void createUsers() throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException,
			UniqueKeyViolationException, DataFieldFormatException {
		System.out.println("creating " + properties.getProperty("users", "100") + " temporary users");
		// The users property is parsed again on each pass; its default of 100 matches the pool
		// size default.
		for (int i = 0; i < Integer.parseInt(properties.getProperty("users", "100")); ++i) {
			UserTO u = new UserTO();
			u.setUsername(PREFIX + "_USER_" + i);
			u.setAlias(PREFIX + "_USER_" + i);
			// The password stored is MD5.getMD5HexAscii of the lowercased username, for example of
			// stresstest_user_7 for STRESSTEST_USER_7.
			u.setPassword(de.zaldevex.telco.util.MD5.getMD5HexAscii(
					"" + (PREFIX + "_USER_" + i).toLowerCase()));

			// Round robin over groupIds: with 10 groups, user 23 gets groupIds[3]; an empty
			// groupIds makes the modulo throw ArithmeticException, which main catches.
			u.setActiveGroupId(groupIds.elementAt(i % groupIds.size()));
			// A blocking server call; the returned id is kept on the local UserTO.
			int id = adminClient.getUserEditor().createUser(u);
			u.setUserId(id);
			users.put(i, u);
		}
	}

	/**
	 * Deletes every user whose name starts with PREFIX_ and every admin group whose name starts
	 * with PREFIX_GROUP_; errors are printed, not rethrown.
	 */
	static void cleanupPreviousRun() {
		log.info(" --- cleanup modus --- ");
		// delete all users
		try {
			connectAdmin(10000);
			log.info("delete users");
			List<UserTO> alluserlist = adminClient.getUserEditor().getAllUsers();
			for (UserTO u : alluserlist) {
				if (u.getUsername().startsWith(PREFIX + "_")) {
					try {
						log.info("delete user: "+u.getUsername());
						// A user that is already gone is logged and skipped, so the others are
						// still deleted.
						adminClient.getUserEditor().deleteUser(u.getUserId());
					} catch (ObjectNotExistsException e) {
						log.error(" --- stresstest user cleanup error: " + u.getUsername() + " --- ");
						e.printStackTrace();
					}
				}
			}
			// wait until the server no longer lists any of the deleted users
			boolean still_users = true;
			while (still_users) {
				still_users = false;
				alluserlist = adminClient.getUserEditor().getAllUsers();

				for (UserTO u2 : alluserlist) {
					if (u2.getUsername().startsWith(PREFIX + "_")) {
						still_users = true;
						break;
					}
				}
				// Polls every 100 ms with no time limit.
				if (still_users)
					Thread.sleep(100);
			}
			log.info("users deleted");
			log.info("delete groups");

			Vector<MyGroup> allgroups = adminClient.getGroupListController().getMyGroups();
			for (MyGroup g : allgroups) {
				if (g.group.getGroupName().startsWith(PREFIX + "_GROUP_")) {
					log.info("delete group: "+g.group.getGroupName());
					// Deleted with a null callback, so this method does not wait for the server to
					// confirm.
					adminClient.getGroupListController().deleteGroup(g.group.getGroupId(), null);
				}
			}
			log.info("groups deleted");

			// During setup finished is false, so the admin client stays running for createGroups.
			if (finished)
				adminClient.stopClient();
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
	 * Does nothing if the admin client is already started; otherwise it starts it with the
	 * configured account and fails once timeout ms pass.
	 */
	static void connectAdmin(long timeout) throws InterruptedException, AccessDeniedException {
		if (!adminClient.isStarted()) {

			log.info("admin is not connected");

			if (properties.getProperty("user") != null)
				adminClient.setProperty("ptt.user", properties.getProperty("user"));

			// The stored value is MD5.getMD5HexAscii of the password followed by the user name,
			// unlike the plain password passed in PTTLoginData below.
			if (properties.getProperty("password") != null)
				adminClient.setProperty("ptt.password",
						de.zaldevex.telco.util.MD5
								.getMD5HexAscii(properties.getProperty("password") + properties.getProperty("user")));

			log.info("connect admin");
			adminClient.startClient();
			try {
				adminClient.setAccount(
						new PTTConnectData(properties.getProperty("host"),
								Integer.parseInt(properties.getProperty("port")), false),
						new PTTLoginData(properties.getProperty("customer"), properties.getProperty("user"),
								properties.getProperty("password")));
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (!adminClient.waitUntilConnected(timeout)) {
				// A timeout is reported as InterruptedException, so callers handle it in the same
				// catch as an interrupt.
				throw new InterruptedException(" --- Admin interface connect timeout --- ");
			}
		}
	}

	/**
	 * Shuts down every runner, clears the local maps, then deletes the current prefix's users and
	 * groups on the server; errors are printed and not rethrown.
	 */
	public static void cleanup() {
		// Restores the console first, in case this runs while System.out still points at
		// metrics.csv.
		System.setOut(originalOut);
		log.info(" --- cleaning up... --- ");

		for (ClientRunner ir : clientsByUserId.values()) {
			if (ir != null)
				ir.shutdown();
		}

		// The local maps are cleared before the server calls, so they are empty even if the
		// deletion below fails.
		users.clear();
		groups.clear();
		
		try {
			connectAdmin(10000);
			log.info("delete users");
			List<UserTO> alluserlist = adminClient.getUserEditor().getAllUsers();
			for (UserTO u : alluserlist) {
				// Only _USER_ names of the current PREFIX are removed here, unlike
				// cleanupPreviousRun, which removes every PREFIX_ user.
				if (u.getUsername().startsWith(PREFIX + "_USER_")) {
					try {
						log.info("delete user: "+u.getUsername());
						adminClient.getUserEditor().deleteUser(u.getUserId());
					} catch (ObjectNotExistsException e) {
						log.error(" --- stresstest user cleanup error: " + u.getUsername() + " --- ");
						e.printStackTrace();
					}
				}
			}
			// wait until the server no longer lists any of the deleted users
			boolean still_users = true;
			while (still_users) {
				still_users = false;
				alluserlist = adminClient.getUserEditor().getAllUsers();

				for (UserTO u2 : alluserlist) {
					if (u2.getUsername().startsWith(PREFIX + "_USER_")) {
						still_users = true;
						break;
					}
				}
				if (still_users)
					Thread.sleep(100);
			}
			log.info("users deleted");
			log.info("delete groups");
			Vector<MyGroup> allgroups = adminClient.getGroupListController().getMyGroups();
			for (MyGroup g : allgroups) {
				if (g.group.getGroupName().startsWith(PREFIX + "_GROUP_")) {
					log.info("delete group: "+g.group.getGroupName());
					adminClient.getGroupListController().deleteGroup(g.group.getGroupId(), null);
				}
			}
			log.info("groups deleted");
			log.info("wait a sec until disconnect...");
			// A two-second pause after the group deletes, before the admin client may be stopped.
			Thread.sleep(2000);

			if (finished)
				adminClient.stopClient();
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
	 * Maps an int key to an int value; each key appears once, holding the last value written.
	 */
	private static HashMap<Integer, Integer> keyValues = new HashMap<Integer, Integer>();

	/**
	 * A repeated key overwrites its earlier value.
	 */
	public static void addMapping(int key, int value) {
		keyValues.put(key, value);
	}

	/**
	 * Scans every entry and returns a new Vector of the keys mapped to value, in HashMap order; it
	 * is empty when none match.
	 */
	public static Vector<Integer> getKeysWithValue(int value) {
		Vector<Integer> keys = new Vector<Integer>();
		for(int k : keyValues.keySet()) {
			// keyValues.get(k) is unboxed for the comparison and is never null here, because k
			// comes from the key set and every stored value is a boxed int.
			if(value == keyValues.get(k))
				keys.add(k);
		}
		return keys;
	}

}
