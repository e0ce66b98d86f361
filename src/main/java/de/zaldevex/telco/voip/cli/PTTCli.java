/*
 * Runs a text console front end for a push-to-talk client. A loop reads lines from a ConsoleIO,
 * and each line starting with a slash or backslash is split into tokens and sent by handleCommand
 * to one of the do* helpers. Those helpers call the J2SEClient and its group, client, message and
 * call controllers. Most server actions are asynchronous: the helpers pass callback or printer
 * objects that report results back through this instance. The shared io, client and props fields
 * are set up by init from every constructor. readArgs fills the client properties from
 * command-line options before run starts the client, and run ends the process when its loop stops.
 */
package de.zaldevex.telco.voip.cli;

import com.elvirix.obfuscated.ConsoleCli;
import com.elvirix.obfuscated.GroupSearchPrinter;
import com.elvirix.obfuscated.LeaveGroupCallback;
import com.elvirix.obfuscated.FavouriteGroupCallback;
import com.elvirix.obfuscated.GroupEditCallback;
import com.elvirix.obfuscated.UserSearchPrinter;
import com.elvirix.obfuscated.JoinNullGroupCallback;
import com.elvirix.obfuscated.JoinGroupCallback;
import com.elvirix.obfuscated.RequestGroupAccessCallback;
import com.elvirix.obfuscated.GroupJoinOrCreateHandler;
import com.elvirix.obfuscated.CreateGroupCallback;
import com.elvirix.obfuscated.StreamConsole;
import com.elvirix.obfuscated.CliClient;
import com.elvirix.obfuscated.ConnectorEventListener;
import com.elvirix.obfuscated.ClientListPrinter;
import com.elvirix.obfuscated.GroupListPrinter;
import com.elvirix.obfuscated.MessagePrinter;
import com.elvirix.obfuscated.CallPrinter;
import com.elvirix.obfuscated.AcceptMemberCallback;
import com.elvirix.obfuscated.RejectMemberCallback;
import com.elvirix.obfuscated.ConsoleIO;
import com.elvirix.obfuscated.LocaleManager;
import com.elvirix.obfuscated.TextUtils;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.groups.UpdateGroupMemberCallback;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClientProperties;
import de.zaldevex.telco.voip.protocol.PTTGroupTypeConstants;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * this is the console (stdin/stdout) based command line interface example client.
 * uses {@see J2SEClient} classes.
 */
public class PTTCli implements NoObfuscate, Runnable {
    /**
     * Shared logger, also used by startCli and by the anonymous rights callback in doRights.
     */
    public static final Log log = LogFactory.getLog(PTTCli.class);

    /**
     * Loop flag that run checks before each readLine; stopCli and the exit command set it, so the
     * loop ends only after the current read returns.
     */
    public boolean stopped = false;
    /**
     * Console used for all output and, in run, for input; each constructor picks its
     * implementation.
     */
    public ConsoleIO io = null;
    /**
     * Created in init around this instance; the listeners registered there print the client's
     * events.
     */
    public J2SEClient client = null;
    /**
     * Taken from the client in init, so values written by readArgs and doConnect go straight into
     * the client's own properties.
     */
    private J2SEClientProperties props = null;
    /**
     * Thread running the loop, set by startCli or by main (to the calling thread); this class
     * never clears it.
     */
    private Thread runner = null;

    /**
     * Charset the console text is assumed to use; doSendMessage re-decodes recipients and body
     * from it as UTF-8.
     */
    public static String consoleEncoding = "UTF-8";

    // command handling stuff
    private static final int CMD_ID_HELP = 0;
    /**
     * Each CMD_ID_* value, starting with CMD_ID_HELP at 0, is the position of its entry in
     * commands, because handleCommand uses the loop index of the matching entry as the id;
     * reordering one list requires reordering the other.
     */
    private static final int CMD_ID_CONNECT = 1;
    private static final int CMD_ID_DISCONNECT = 2;
    private static final int CMD_ID_EXIT = 3;
    private static final int CMD_ID_STATUS = 4;
    private static final int CMD_ID_CALL = 5;
    private static final int CMD_ID_START = 6;
    private static final int CMD_ID_STOP = 7;
    private static final int CMD_ID_NAMES = 8;
    private static final int CMD_ID_LIST = 9;
    private static final int CMD_ID_CREATE = 10;
    private static final int CMD_ID_JOIN = 11;
    private static final int CMD_ID_LEAVE = 12;
    private static final int CMD_ID_FAV = 13;
    private static final int CMD_ID_GROUP = 14;
    private static final int CMD_ID_RIGHT = 15;
    private static final int CMD_ID_SEARCH = 16;
    private static final int CMD_ID_MESSAGE = 17;
    private static final int CMD_ID_GRANT = 18;
    private static final int CMD_ID_DENY = 19;
    /**
     * Parameter descriptors are pairs of {name, description}.
     */
    private static String[] PARAM_HOST = new String[]{"host:port", "hostname or ip and port number"};
    private static String[] PARAM_CUSTOMER = new String[]{"customer", "name of the customer (tenant)"};
    private static String[] PARAM_USER = new String[]{"username", "username for login"};
    private static String[] PARAM_PASSWORD = new String[]{"password", "password for login"};
    private static String[] PARAM_STORE = new String[]{"store", "wether to store credentials for later use"};
    private static String[] PARAM_SESSION = new String[]{"session", "id or topic (if unique) of a session"};
    private static String[] PARAM_GROUP = new String[]{"group", "id or name of a group"};
    private static String[] PARAM_CONTACT = new String[]{"contact", "username, alias (if unique) or id of a user"};
    private static String[] PARAM_PATTERN = new String[]{"pattern", "any string"};
    private static String[] PARAM_STATUS = new String[]{"status", "name or id of a status"};
    private static String[] PARAM_COMMAND = new String[]{"command", "name of a command"};

    /**
     * Command descriptors are {aliases, {description}}; aliases are compared with the lowercased
     * first token, so they must be written in lowercase.
     */
    private static String[][] CMD_HELP = new String[][]{{"help", "?", "man", "how", "howto"}, {"show this help"}};
    private static String[][] CMD_CONNECT = new String[][]{{"connect"}, {"Connect to a PTT server with given credentials"}};
    private static String[][] CMD_DISCONNECT = new String[][]{{"disconnect"}, {"Disconnects from a server if connected"}};
    private static String[][] CMD_EXIT = new String[][]{{"exit", "quit", "bye"}, {"Exit the program"}};
    private static String[][] CMD_STATUS = new String[][]{{"status"}, {"Lists avaiable status (no arg) or changes status"}};
    private static String[][] CMD_CALL = new String[][]{{"call", "session"}, {"Starts a calling session to given users"}};
    private static String[][] CMD_START = new String[][]{{"ptt", "start"}, {"Start a group call, direct call or session call"}};
    private static String[][] CMD_STOP = new String[][]{{"pts", "stop"}, {"Stop the current call"}};
    private static String[][] CMD_NAMES = new String[][]{{"names"}, {"Lists all users of the current channel"}};
    private static String[][] CMD_LIST = new String[][]{{"list"}, {"Lists or searches available channels"}};
    private static String[][] CMD_CREATE = new String[][]{{"create"}, {"Creates a channel (temporary and public)"}};
    private static String[][] CMD_JOIN = new String[][]{{"join", "j", "enter", "go"}, {"Switch the current channel"}};
    private static String[][] CMD_LEAVE = new String[][]{{"leave", "part", "wc"}, {"Leaves the current, or the specified channel"}};
    private static String[][] CMD_FAV = new String[][]{{"fav"}, {"Toggles favorites on current, or the specified channel"}};
    private static String[][] CMD_GROUP = new String[][]{{"group"}, {"Shows or changes one or several current group settings"}};
    private static String[][] CMD_RIGHT = new String[][]{{"rights"}, {"Shows or changes user rights (of current group)"}};
    private static String[][] CMD_SEARCH = new String[][]{{"search"}, {"Performs a Usersearch on the servers database"}};
    private static String[][] CMD_MESSAGE = new String[][]{{"text", "message"}, {"Send a text message to current group or given users"}};
    private static String[][] CMD_GRANT = new String[][]{{"grant", "accept"}, {"Accept a group join request and grant access"}};
    private static String[][] CMD_DENY = new String[][]{{"deny", "reject"}, {"Reject a group join request and deny access"}};
    /**
     * Entry i is {command descriptor, parameter descriptors}; handleCommand reads only
     * commands[i][0][0], the alias list.
     */
    private String[][][][] commands = {{CMD_HELP, {PARAM_COMMAND}}, {CMD_CONNECT, {PARAM_HOST, PARAM_CUSTOMER, PARAM_USER, PARAM_PASSWORD, PARAM_STORE}}, {CMD_DISCONNECT, {}},
            {CMD_EXIT, {}}, {CMD_STATUS, {PARAM_STATUS}}, {CMD_CALL, {PARAM_CONTACT}},

            {CMD_START, {PARAM_CONTACT, PARAM_SESSION}}, // for direct call, group call, session call with optional params
            {CMD_STOP, {}},

            {CMD_NAMES, {}}, {CMD_LIST, {PARAM_PATTERN}}, {CMD_CREATE, {PARAM_PATTERN}}, {CMD_JOIN, {PARAM_GROUP}}, {CMD_LEAVE, {}}, {CMD_FAV, {PARAM_GROUP}}, {CMD_GROUP, {}},
            {CMD_RIGHT, {}}, {CMD_SEARCH, {PARAM_PATTERN}},

            {CMD_MESSAGE, {}},
            {CMD_GRANT, {PARAM_CONTACT}}, {CMD_DENY, {PARAM_CONTACT}},};


    public J2SEClient getClient() {
        return client;
    }

    /**
     * Reads and writes the process console through ConsoleCli.
     */
    public PTTCli() {
        io = new ConsoleCli(this);
        init();
    }

    /**
     * Uses a caller-supplied console; init runs only after io is assigned, as in the other
     * constructors.
     */
    public PTTCli(ConsoleIO console) {
        this.io = console;
        init();
    }

    /**
     * Lets input and output be piped through streams; note that StreamConsole takes the output
     * stream first.
     */
    public PTTCli(InputStream in, OutputStream out) {
        io = new StreamConsole(this, out, in);
        init();
    }

    /**
     * Runs the loop on the main thread. Setting runner beforehand makes isRunning true and stops
     * startCli from starting a second loop. readArgs runs after construction so its values land in
     * the client's props.
     */
    public static void main(String[] args) {
        PTTCli main = new PTTCli();
        readArgs(main.props, args);
        main.runner = Thread.currentThread();
        main.run();
    }

    /**
     * Writes options into props without saving them permanently (third argument false). An option
     * that takes a value is ignored when no argument follows it. "-?" or "--help" prints the usage
     * and exits before any later option is read.
     */
    public static void readArgs(J2SEClientProperties props, String[] args) {
        boolean pwdGiven = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-?") || args[i].equals("--help")) {
                System.out.println("Usage: \n" + "    java -jar pttclient.jar -u <username> -x <password> -c <customer> -h <host> -p <port> -L <log4j.properties>\n"
                        + " All params optional. defaults:\n" + "    host: \t" + "ptt.voice.example" + "\n" + "    port: \t" + "4374" + "\n"
                        + "    log4j: \t" + J2SEClientProperties.LOG4J_PROPERTIES_FILENAME + "\n" + " --- \n" + " Misc Options:\n"
                        + "    -A or --autologin   Autologin with saved or given credentials    -C or --cli         CommandLineInterface       Short-Spec: \n"
                        + "           /ptt    start call\n" + "           /pts    stop call\n" + "\n" + "           /help   print usage info\n" + "\n"
                        + "    -v or --version     prints version information and exits\n" + "    -? or --help        you are seeing me\n");
                System.exit(0);
            }
            // Each value option consumes the next argument through ++i, so that value is never
            // parsed as an option itself.
            if (args[i].equals("-h") && args.length > i + 1) {
                props.setValue("ptt.host", args[++i], false);
                System.out.println("Using " + args[i] + " as PTTServer");
            } else if (args[i].equals("-p") && args.length > i + 1) {
                props.setValue("ptt.port", args[++i], false);
                System.out.println("Using " + args[i] + " as PTTServer port");
            } else if (args[i].equals("-u") && args.length > i + 1) {
                props.setValue("ptt.user", args[++i], false);
            } else if (args[i].equals("-x") && args.length > i + 1) {
                props.setValue("ptt.password", args[++i], false);
                pwdGiven = true;
            } else if (args[i].equals("-c") && args.length > i + 1) {
                props.setValue("ptt.customer", args[++i], false);
            } else if (args[i].equals("--cli") || args[i].equals("-C")) {
                props.setValue("ptt.cli", "true", false);
            } else if (args[i].equals("-v") || args[i].equals("--version")) {
                props.setValue("ptt.printversion", "true", false);
            } else if (args[i].equals("-L") && args.length > i + 1) {
                // Only sets the static file name; the log4j step after the loop reads it.
                System.out.println("using " + args[i + 1] + " as log4j proprties file");
                J2SEClientProperties.LOG4J_PROPERTIES_FILENAME = args[i + 1];
            } else if (args[i].equals("--autologin") || args[i].equals("-A")) {
                props.setValue("ptt.autostart", "true", false);
            }

        }
        // Hashing waits until every option has been read, so -u may come after -x; for example "-x
        // Secret -u Alice" hashes "Secret" + "alice", the same input form that doConnect builds.
        if (pwdGiven) {
            // hash the given password together with the lowercased user name
            String username = props.getValue("ptt.user").toLowerCase();
            props.setValue("ptt.password", MD5.getMD5HexAscii(props.getValue("ptt.password") + username), false);
        }


        // init log4j
        File log4jProps = new File(J2SEClientProperties.LOG4J_PROPERTIES_FILENAME);
        if (log4jProps.exists()) {
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
            System.setProperty("log4j.configuration", J2SEClientProperties.LOG4J_PROPERTIES_FILENAME);


            // Resetting first means the file's configuration replaces any existing appenders
            // rather than adding to them.
            LogManager.resetConfiguration();
            PropertyConfigurator.configure(J2SEClientProperties.LOG4J_PROPERTIES_FILENAME);
        }
    }

    /**
     * Builds the client and registers printers for connection events, the client list, the group
     * list, both chat types and calls. A single MessagePrinter serves both direct and group chat.
     */
    private void init() {
        client = new CliClient(this);
        props = client.getProps();
        client.addConnectorListener(new ConnectorEventListener(this));
        client.getClientListController().addListener(new ClientListPrinter(this));
        client.getGroupListController().addListener(new GroupListPrinter(this));
        MessagePrinter msgPrinter = new MessagePrinter(this);
        client.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(msgPrinter);
        client.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE).addListener(msgPrinter);
        client.getCallController().addListener(new CallPrinter(this));
    }

    /**
     * Starts the loop on a new thread at most once; any later call logs an error and returns the
     * existing thread.
     */
    public Thread startCli() {
        if (this.runner == null) {
            stopped = false;
            this.runner = new Thread(this, "PTT CommandLineInterface");
            this.runner.start();
            return this.runner;
        } else {
            PTTCli.log.error("PTT CLI already running.");
            return this.runner;
        }
    }

    /**
     * Only raises the flag; run notices it after the next line is read, then stops the client and
     * exits the process.
     */
    public void stopCli() {
        this.stopped = true;
    }

    /**
     * True once a runner thread has been assigned, whether or not the loop is still reading.
     */
    public boolean isRunning() {
        return this.runner != null;
    }

    /**
     * Prints the usage, starts the client, then reads lines until stopped or until input fails.
     * Lines that do not start with / or \ are ignored, and the leading sign is removed before
     * handleCommand sees the line. After the loop, System.exit(0) ends the JVM, so nothing after a
     * call to run ever executes.
     */
    @Override
    public void run() {

        log.info("PTT CommandLineInterface starting up.");
        log.debug("OS: " + System.getProperty("os.name") + ", string encoding: " + consoleEncoding);

        printHello();
        client.startClient();

        while (!stopped) {
            String line = null;
            try {
                line = io.readLine();
            } catch (IOException e1) {
                // A failed read ends the loop exactly as the stop flag would.
                System.err.println("Broken pipe");
                break;
            }
            if (line != null && (line.startsWith("/") || line.startsWith("\\"))) {
                try {
                    handleCommand(line.substring(1));
                } catch (RuntimeException e) { // a wrong argument (e.g. a name where an id is wanted) ends no more than its command
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        log.info("PTT CommandLineInterface shutting down.");
        // Exiting before the client was ever started skips stopClient.
        if (this.client.isStarted()) {
            this.client.stopClient();
        }
        System.exit(0);
    }

    /**
     * Splits the line, finds the command id, normalises the arguments, then dispatches. A first
     * word matching no alias leaves cmdId at CMD_ID_HELP, so the help case prints "unknown
     * command" and the usage. For example, text Bob "Hi there" becomes text, bob and "Hi there",
     * and the quoted last token keeps its case and quotes.
     */
    public void handleCommand(String cmd) throws IllegalStateException, IOException {
        // A space splits the line only when an even number of double quotes follows it, that is,
        // when it lies outside quotes; join "My Group" therefore yields two tokens.
        String[] tokens = cmd.split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)"); // a quoted text stays one token
        int cmdId = CMD_ID_HELP;

        // check for known commands
        for (int i = 0; i < commands.length; i++) {
            // The first entry whose aliases contain the word wins, and its index becomes the id.
            if (Arrays.asList(commands[i][0][0]).contains(tokens[0].toLowerCase().trim())) {
                cmdId = i;
                break;
            }
        }

        // lowercase args, remove leading identifiers
        for (int p = 0; p < tokens.length; p++) {
            // Token 4 of connect is the password, and the last token of create and text is the
            // name or the quoted body; these keep their case and any leading sign. For create with
            // no argument, the command word itself is the last token and is skipped as well.
            if ((cmdId == CMD_ID_CONNECT && p == 4) || ((cmdId == CMD_ID_CREATE || cmdId == CMD_ID_MESSAGE) && p == tokens.length - 1)) {
                // skip über Passwörter und Nachrichten die in Anführungszeichen stehen...
            } else {
                // lowercase all but those if parameters (passwords, messages)
                tokens[p] = tokens[p].toLowerCase();

                // remove leading group identifier, etc.
                if (tokens[p].startsWith("#")) {
                    tokens[p] = tokens[p].substring(1);
                }
                if (tokens[p].startsWith("@")) {
                    tokens[p] = tokens[p].substring(1);
                }
                if (tokens[p].startsWith("$")) {
                    tokens[p] = tokens[p].substring(1);
                }

            }
        }

        String param1 = null; // handy for those commands wich have only one param


        // param1 stays null for a bare command; create, join and leave each treat null as a
        // missing argument or as a request for the default group.
        if (tokens.length >= 2) {
            param1 = tokens[1];
        }

        switch (cmdId) {
            case CMD_ID_CONNECT:
                doConnect(tokens);
                break;
            case CMD_ID_DISCONNECT:
                // Disconnecting is done by clearing the account to null credentials.
                client.setAccount(null, null);
                break;
            case CMD_ID_HELP:
                // tokens[0] is already lowercased here, so the help aliases match in any case; any
                // other word reached this case because it matched no command.
                if (!Arrays.asList(CMD_HELP[0]).contains(tokens[0])) io.println("unknown command");
                printHello();
                break;
            case CMD_ID_EXIT:
                this.stopCli();
                break;
            case CMD_ID_CREATE:
                createGroup(param1);
                break;
            case CMD_ID_JOIN:
                joinGroup(param1);
                break;
            case CMD_ID_GROUP:
                doGroupEdit(tokens);
                break;
            case CMD_ID_RIGHT:
                doRights(tokens);
                break;
            case CMD_ID_STATUS:
                doStatus(tokens);
                break;
            case CMD_ID_CALL:
                doSessionCreate(tokens);
                // todo: add test if group is call-initiatable
                break;
            case CMD_ID_START:
                doStartCall(tokens);
                break;
            case CMD_ID_STOP:
                client.stopGroupCall();
                break;
            case CMD_ID_NAMES:
                doMemberList();
                break;
            case CMD_ID_MESSAGE:
                doSendMessage(tokens);
                break;
            case CMD_ID_GRANT:
                doGroupGrant(tokens, true);
                break;
            case CMD_ID_DENY:
                doGroupGrant(tokens, false);
                break;
            case CMD_ID_LIST:
                doGroupList(tokens);
                break;
            case CMD_ID_LEAVE:
                doGroupLeave(param1);
                break;
            case CMD_ID_FAV:
                doToggleFavourite(tokens);
                break;
            case CMD_ID_SEARCH:
                doSearch(tokens);
                break;
        }
    }


    /**
     * Builds the alias from all argument tokens, which are already lowercased, so "/grant John
     * Doe" looks up "john doe"; with no argument the empty string is looked up. Only requests
     * pending in the current group are found, and the outcome is reported by the Accept or Reject
     * callback.
     */
    private void doGroupGrant(String[] tokens, boolean grant) {
        String name = String.join(" ", Arrays.copyOfRange(tokens, 1, tokens.length)); // the alias may hold spaces
        MyRequest request = this.client.getGroupListController().getRequestForAliasInCurrentGroup(name);
        if (request == null) {
            io.println("Error, no pending request in current group found for: " + name);
            return;
        }

        if (grant) {
            this.client.getGroupListController().acceptRequest(request, new AcceptMemberCallback(this, name));
        } else {
            this.client.getGroupListController().rejectRequest(request, new RejectMemberCallback(this, name));
        }
    }


    /**
     * Without an argument, prints the client's status list as "id - name". A numeric argument goes
     * straight to switchStatus without being checked against the list. Any exception from parsing
     * or switching falls back to a case-insensitive name match, so "/status away" selects the
     * entry named Away.
     */
    private void doStatus(String[] tokens) {
        String p = null;
        int statId = -1;

        if (tokens.length >= 2) {
            p = tokens[1];
        } else {
            p = null;
        }

        StringBuffer buff = new StringBuffer();
        if (p == null) {
            buff.append("Available status: \n");
            for (StatusDescriptor desc : this.client.getStatusList()) {
                buff.append(desc.statusId + " - " + desc.name + "\n");
            }
            io.println(buff.toString());
        } else {
            try {
                statId = Integer.parseInt(p);
                this.client.switchStatus(statId);
            } catch (Exception e) {
                boolean found = false;
                for (StatusDescriptor desc : this.client.getStatusList()) {
                    if (p.equalsIgnoreCase(desc.name)) {
                        found = true;
                        client.switchStatus(desc.statusId);
                        break;
                    }
                }
                if (!found) {
                    io.println("Error: status not found");
                }
            } // catch
        } // else

    }

    /**
     * The optional id is passed on as given, or as null when absent.
     */
    private void doSessionCreate(String[] tokens) {
        String id = null;
        if (tokens.length >= 2) {
            id = tokens[1];
        }
        this.client.createSession(id);
    }

    /**
     * "/ptt" alone starts a group call, and "/ptt session 7" starts a session call using the third
     * token. Any other first argument, such as "/ptt bob", starts a direct call to that contact.
     * The session branch expects a token after "session".
     */
    private void doStartCall(String[] tokens) {
        if (tokens.length > 1) { // not only "/ptt" (group-call)
            if (tokens[1].startsWith("session")) {
                this.client.startSessionCall(tokens[2]);
            } else {
                this.client.startDirectCall(tokens[1]);
            }
        } else {
            this.client.startGroupCall();
        }
    }

    /**
     * Lists the aliases of all clients in the client's current group id. The loop variable shadows
     * the client field, which is why this.client reaches the controller.
     */
    private void doMemberList() {
        StringBuffer buff = new StringBuffer();

        buff.append("Current users:\n");
        for (ClientData client : this.client.getClientListController().getAllClients(this.client.getGroupId(), false)) {
            buff.append("  - " + client.getAlias() + "\n");
        }
        buff.append("done.\n");
        io.println(buff.toString());
    }

    /**
     * With a pattern, the search runs on the server and GroupSearchPrinter prints the results when
     * they arrive; without one, the groups held locally are printed at once.
     */
    private void doGroupList(String[] tokens) {
        Vector<MyGroup> groups = null;
        StringBuffer buff = null;
        String p = null;
        if (tokens.length >= 2) {
            p = tokens[1];
        } else {
            p = null;
        }

        if (p != null) {
            client.getGroupListController().searchGroups(p, true, new GroupSearchPrinter(this));
        } else {
            buff = new StringBuffer();
            groups = this.client.getGroupListController().getMyGroups();

            buff.append("Avaiable Channels: \n");
            for (MyGroup group : groups) {
                buff.append("  - " + group.group.getGroupName() + "\n");
            }
            io.println(buff.toString());
        }
    }

    /**
     * Leaves the active group, or the named one. active records whether the chosen group is the
     * active one by comparing group ids, and LeaveGroupCallback receives it along with the group.
     */
    private void doGroupLeave(String param) {
        MyGroup pttgroup = null;

        if (param == null) { // no group given, leave current group
            pttgroup = this.client.getGroupListController().getActiveMyGroup();
        } else {
            pttgroup = this.client.getGroupListController().getMyGroup(param);
        }

        if (pttgroup != null) {
            boolean active = (pttgroup != null && this.client.getGroupListController().getActiveMyGroup() != null
                    && pttgroup.group.getGroupId() == this.client.getGroupListController().getActiveGroup().getGroupId());
            client.getGroupListController().leaveGroup(pttgroup.group.getGroupId(), new LeaveGroupCallback(this, pttgroup, active));
        } else {
            io.println("Error: cant leave group (group unknown)");
        }
    }

    /**
     * Targets the active group unless a name is given; an unknown name leaves group null and
     * nothing is printed. The settings sent hold only the favourite flag, set to the inverse of
     * the current one, so a favourite group is sent false.
     */
    private void doToggleFavourite(String[] tokens) {

        String p1 = null;
        MyGroup group = null;

        if (tokens.length >= 2) {
            p1 = tokens[1];
        }

        group = client.getGroupListController().getActiveMyGroup();

        if (p1 != null) {
            group = client.getGroupListController().getMyGroup(p1);
        }

        if (group != null) {
            GroupSettingsDescriptor set = new GroupSettingsDescriptor();
            if (group.settings.isFavourite()) {
                set.setFavourite(false);
            } else {
                set.setFavourite(true);
            }

            // Read back from set, so this is the newly requested value.
            boolean oldFav = set.isFavourite();
            client.getGroupListController().updateMyGroupSettings(group.group.getGroupId(), set, new FavouriteGroupCallback(this, group, oldFav));
        }
    }

    /**
     * Without arguments, prints the current group's settings. With arguments, changes fields of
     * myGroup.group in place before the server answers, then sends one updateGroup with a
     * GroupEditCallback, even when no key matched.
     */
    private void doGroupEdit(String[] tokens) {
        int n = 0;
        MyGroup myGroup = client.getGroupListController().getCurrentMyGroup();
        if (myGroup == null) {
            io.println("Can't read current group settings (no group)");
            return;
        }

        if (tokens.length == 1) { // only cmd executed
            printGroupSettings(myGroup);
        } else {
            // params given, assume settings

            // attribute pairs
            for (n = 1; n + 1 < tokens.length; n++) {
                String param = tokens[n].toLowerCase();
                String value = tokens[n + 1].toLowerCase();
                if (param.startsWith("mod") || param.equals("type")) {
                    // Values also match by their last digit, so "type 2" gives locked and "type
                    // 10" gives public; an unmatched value leaves the type unchanged.
                    if (value.equals("public") || value.equals("open") || value.endsWith("0")) {
                        myGroup.group.setType(PTTGroupTypeConstants.GROUP_TYPE_PUBLIC);
                    } else if (value.equals("private") || value.equals("closed") || value.endsWith("1")) {
                        myGroup.group.setType(PTTGroupTypeConstants.GROUP_TYPE_PRIVATE);
                    } else if (value.equals("locked") || value.equals("invite") || value.endsWith("2")) {
                        myGroup.group.setType(PTTGroupTypeConstants.GROUP_TYPE_LOCKED);
                    } else if (value.equals("adhoc") || value.equals("kidnap") || value.endsWith("3")) {
                        myGroup.group.setType(PTTGroupTypeConstants.GROUP_TYPE_ADHOC);
                    }
                } else {
                    if (param.startsWith("temp")) {
                        // The temporary and persistent keys write the same field with opposite
                        // meaning; when both appear, the later pair wins.
                        myGroup.group.isTemporary = TextUtils.isTrue(value) ? 1 : 0;
                    } else if (param.startsWith("persist")) {
                        myGroup.group.isTemporary = !TextUtils.isTrue(value) ? 1 : 0;
                    } else if (param.startsWith("voice")) {
                        myGroup.group.isVoiceModerated = TextUtils.isTrue(value) ? 1 : 0;
                    } else if (param.startsWith("text")) {
                        myGroup.group.isTextModerated = TextUtils.isTrue(value) ? 1 : 0;
                    } else if (param.startsWith("pos")) {
                        myGroup.group.isPositionModerated = TextUtils.isTrue(value) ? 1 : 0;
                    }
                }
            }

            // update group
            client.getGroupListController().updateGroup(myGroup.group, new GroupEditCallback(this, myGroup));
        }
    }

    /**
     * With no pattern, the server search is sent an empty string; the results print through
     * UserSearchPrinter.
     */
    private void doSearch(String[] tokens) {
        String p1 = "";
        if (tokens.length >= 2) {
            p1 = tokens[1];
        }
        client.getClientListController().searchUsers(p1, true, new UserSearchPrinter(this));
    }


    /**
     * Shows the rights of the current group's members (or of one member), or changes one right of a member:
     * /rights [username [key value]], keys: operator, moderator, muted, owner.
     */
    private void doRights(String[] tokens) {
        MyGroup myGroup = client.getGroupListController().getCurrentMyGroup();
        if (myGroup == null) {
            io.println("Can't read user rights (no group)");
            return;
        }
        ClientData member = null;
        StringBuffer buff = new StringBuffer("User rights in \"" + myGroup.group.getGroupName() + "\" (operator/moderator/muted):\n");
        // Lists each member whose username or alias equals tokens[1] ignoring case, or whose user
        // id text equals it; with no argument every member is listed. member ends up as the last
        // match.
        for (ClientData cd : client.getClientListController().getAllClients(myGroup.group.getGroupId(), false)) {
            if (tokens.length < 2 || tokens[1].equalsIgnoreCase(cd.getUsername()) || tokens[1].equalsIgnoreCase(cd.getAlias()) || tokens[1].equals("" + cd.getUserId())) {
                // A member without rights is shown with a default descriptor's flags.
                GroupRightsDescriptor r = cd.getRights() != null ? cd.getRights() : new GroupRightsDescriptor();
                buff.append("  - " + cd.getAlias() + ": " + r.isOperator() + "/" + r.isModerator() + "/" + r.isMuted()
                        + (cd.getUserId() == myGroup.group.getOwnerId() ? " (owner)" : "") + "\n");
                member = cd;
            }
        }
        // With one or two arguments, only the matching members' lines are printed; a change needs
        // the key in tokens[2] and the value in tokens[3].
        if (tokens.length >= 2 && member == null) {
            io.println("Error: user not found in current group: " + tokens[1]);
            return;
        } else if (tokens.length < 4) {
            io.println(buff.toString());
            return;
        }
        // The request carries a fresh descriptor in which only the chosen flag is set; the other
        // flags keep the descriptor's defaults.
        GroupRightsDescriptor rights = new GroupRightsDescriptor();
        boolean value = TextUtils.isTrue(tokens[3]);
        if (tokens[2].startsWith("op")) {
            rights.setOperator(value);
        } else if (tokens[2].startsWith("mod")) {
            rights.setModerator(value);
        } else if (tokens[2].startsWith("mute")) {
            rights.setMuted(value);
        } else if (tokens[2].endsWith("wner")) { // hand the group over to the member
            if (value) {
                myGroup.group.setNewOwnerId(member.getUserId());
                client.getGroupListController().updateGroup(myGroup.group, new GroupEditCallback(this, myGroup));
            }
            return;
        } else {
            io.println("Error: unknown right: " + tokens[2] + " (keys: operator, moderator, muted, owner)");
            return;
        }
        // Captured for the callback, which prints the outcome when the response arrives.
        final String name = member.getAlias();
        client.getGroupListController().updateGroupMember(new GroupMemberDescriptor(myGroup.group.getGroupId(), member.getUserId(), rights),
                new UpdateGroupMemberCallback() {
                    public void onUpdateGroupMemberResponse(int status) {
                        io.println(status == RESPONSE_OKAY ? "Changed rights of " + name : "Changing rights of " + name + " failed");
                    }

                    public void onRequestFailed(int requestId, int errorCode, String errorMsg) {
                        log.error("request failed (" + errorCode + "):" + errorMsg);
                    }
                });
    }

    /**
     * Sends a text message to the current group or to the given recipients.
     *
     * @param tokens command tokens
     */
    private void doSendMessage(String[] tokens) {
        GenericMessage message = null;
        String msg = "", p1 = null, recipients = "";
        StringBuffer buff = new StringBuffer();
        MyGroup myGroup = client.getGroupListController().getActiveMyGroup();

        if (tokens.length >= 2) {
            p1 = tokens[1];
        }
        if (p1 == null) {
            buff.append("to send messages: \n").append("/text [<receiver1; receiver2,...>] \"<message body>\" \n");
            io.println(buff.toString());
        } else {
            // A quoted first argument means a group message addressed to "#" plus the active
            // group's name. Otherwise, the tokens before the first quoted one are the recipients,
            // and a direct chat message is built.
            if (p1.startsWith("\"")) { // only message -> group chat
                message = client.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE).newMessage(PTTMessageConstants.GROUP_CHAT_SUBTYPE);
                msg = p1;
                if (myGroup != null && myGroup.group != null && myGroup.group.getGroupName() != null && !myGroup.group.getGroupName().isEmpty()) {
                    recipients = "#" + myGroup.group.getGroupName();
                } else {
                    buff.append("could not send group message, join a group first");
                    io.println(buff.toString());
                    return;
                }

            } else {
                message = client.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).newMessage(PTTMessageConstants.DIRECT_CHAT_SUBTYPE);
                // Recipient tokens are concatenated without a separator and were already
                // lowercased and stripped of #, @ or $ by handleCommand; for example, /text bob
                // "hi" gives recipients "bob" and the body hi. The reference comparison skips
                // element 0.
                for (String t : tokens) {
                    if (t == tokens[0]) continue; // the command itself
                    if (t.startsWith("\"")) {
                        msg = t;
                        break; // message found!
                    }
                    recipients = recipients + t;
                }
            }
            log.debug("message to " + recipients + ": " + msg);

            // msg stays empty when no token starts with a quote, as in "/text bob".
            if (msg.length() == 0) {
                io.println(LocaleManager.getText("CHAT_ERROR_INTERNAL") + ": missing message text" + "\n");
            } else {
                try {
                    msg = msg.substring(1, msg.length() - 1); // strip the surrounding quotes
                    // Bytes in consoleEncoding are decoded as UTF-8, which is a plain round trip
                    // with the default value. An unknown charset name throws
                    // UnsupportedEncodingException, an IOException, which is caught below.
                    message.getAttributes().setRecipients(new String(recipients.getBytes(consoleEncoding), "UTF-8"));
                    message.addPart(1).setText(new String(msg.getBytes(consoleEncoding), "UTF-8"));
                } catch (IOException e) {
                    io.println(LocaleManager.getText("CHAT_ERROR_INTERNAL") + "\n");
                    return;
                }
                try {
                    // Both kinds of message are submitted through the group chat controller, and
                    // "message delivered" is printed as soon as submitMessage returns.
                    client.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE).submitMessage(message);
                    io.println("message delivered" + "\n");
                } catch (IOException e) {
                    io.println(LocaleManager.getText("CHAT_ERROR_CONNECTION_PROBLEM") + "\n");
                } catch (InterruptedException e) {
                    io.println(LocaleManager.getText("CHAT_ERROR_CONNECTION_PROBLEM") + "\n");
                }
            } // else msg.length
        } // else p1 == null

    }

    /**
     * Prints the banner, the version line and a usage table written by hand. The table does not
     * read commands, so a new command has to be added in both places.
     */
    public void printHello() {
        StringBuffer buff = new StringBuffer();

        buff.append("   /$$$$$$$  /$$$$$$$$ /$$$$$$$$\n");
        buff.append("  | $$__  $$|__  $$__/|__  $$__/\n");
        buff.append("  | $$  \\ $$   | $$      | $$\n");
        buff.append("  | $$$$$$$/   | $$      | $$\n");
        buff.append("  | $$____/    | $$      | $$\n");
        buff.append("  | $$         | $$      | $$\n");
        buff.append("  | $$         | $$      | $$\n");
        buff.append("  |__/         |__/      |__/\n");
        buff.append("       ,-----------------------------------------,\n");
        buff.append("      /Push-To-Talk by Example Voice Networks   /\n");
        buff.append("     '-----------------------------------------'\n\n");
        buff.append("     Welcome to voice_example CommandLineInterface\n");
        // The version text comes from the protocol implementation.
        buff.append("     " + PTTProtocol.VERSION_IMPL.getVersionLine() + "\n\n");
        buff.append("  Usage:\n");
        buff.append("    [Commands]     [Params]  [Additionals]   [Meaning]\n");
        buff.append("    /connect                                 Connect to a PTT Server with given credentials\n");
        buff.append("                   host:port                   The Host and Port pair to use\n");
        buff.append("                   customer                    The customer name\n");
        buff.append("                   username                    The username\n");
        buff.append("                   password                    The password\n");
        buff.append("                   store                       Wether to store credentials for later use\n");
        buff.append("    /disconnect                              Disconnects from a Server if connected\n");
        buff.append("    /exit                                    Exit the program\n");
        buff.append("    /ptt          [username|<session id>]    Start a group Call, direct call or session call\n");
        buff.append("    /pts                                     Stop a Call\n");
        buff.append("    /text         [u1; u2,...] \"<text>\"      Send a text message with \"text\" to current group or user u1...\n");
        buff.append("    /create       channel                    Creates a channel (temporary and public)\n");
        buff.append("    /join         channel                    Switch the current channel\n");
        buff.append("    /list         <prefix>                   Lists or searches available channels\n");
        buff.append("    /names                                   Lists all users of the current channel\n");
        buff.append("    /search       <pattern>                  Performs a Usersearch on the servers database\n");
        buff.append("    /leave        <channel>                  Leaves the current, or the specified channel\n");
        buff.append("    /status       <status name or id>        Lists avaiable status (no arg) or changes status\n");
        buff.append(
                "    /fav          <channel>                  Toggles favorites on current, or the specified channel\n");
        buff.append("    /group        [<key> <value> ]           Shows or Changes one or several current group settings.\n");
        buff.append("                                               Keys: Values\n");
        buff.append("                                                 modus/type: public/open/private/closed/locked/invite\n");
        buff.append("                                                 temporary/persistent: on/off/1/0/yes/no/true/false/y/n\n");
        buff.append("                                                 voice    (moderated): on/off/1/0/yes/no/true/false/y/n\n");
        buff.append("                                                 text     (moderated): on/off/1/0/yes/no/true/false/y/n\n");
        buff.append("                                                 position (moderated): on/off/1/0/yes/no/true/false/y/n\n");
        buff.append("    /rights       username   <key> <value>   Shows or Changes user rights (of current group). (keys: operator, moderator, muted, 0wner)\n");
        buff.append("\n");
        io.println(buff.toString());
    }

    /**
     * The tokens are host:port, customer, user, password and store; trailing ones may be left out,
     * and each one given is written to props. Values are saved permanently only when a fifth
     * argument exists and stringIsTrue holds for it. For example, "/connect myhost:5000 tenant1
     * Alice Secret yes" sets host myhost, port 5000, customer tenant1, user alice and the hash of
     * "Secretalice", all saved. readAccountProperties then has the client pick up the new values.
     */
    private void doConnect(String[] tokens) throws IllegalStateException, IOException {
        String[] prts = null;
        boolean savePermanent = (tokens.length > 5 && J2SEClientProperties.stringIsTrue(tokens[5]));


        if (tokens.length > 1) { // go through all params, gracefully ignore
            // misses
            prts = tokens[1].split(":");
            this.props.setValue("ptt.host", prts[0], savePermanent);
            if (prts.length > 1) {
                this.props.setValue("ptt.port", prts[1], savePermanent);
            }
        }
        if (tokens.length > 2) {
            this.props.setValue("ptt.customer", tokens[2], savePermanent);
        }
        if (tokens.length > 3) {
            this.props.setValue("ptt.user", tokens[3], savePermanent);
        }
        if (tokens.length > 4) {
            // Uses the same password-plus-lowercased-user input as readArgs; the password token
            // kept its case in handleCommand.
            this.props.setValue("ptt.password", MD5.getMD5HexAscii(tokens[4] + tokens[3].toLowerCase()), savePermanent);
        }
        client.readAccountProperties();
    }

    /**
     * With null, does nothing unless a group is active, and otherwise switches to group id 0
     * through JoinNullGroupCallback. With a name, returns silently when it equals the active
     * group's name; this comparison is case-sensitive against the argument that handleCommand
     * lowercased.
     */
    public final void joinGroup(String groupname) {
        if (groupname == null) {
            if (client.getGroupListController().getActiveMyGroup() == null) {
                return;
            }
            this.client.getGroupListController().switchGroup(0, new JoinNullGroupCallback(this));
        } else {
            // already in that group?
            boolean groupexists = (client.getGroupListController().getActiveMyGroup() != null
                    && groupname.equals(client.getGroupListController().getActiveGroup().getGroupName()));
            if (!groupexists) {
                // Local groups are checked first, and the first case-insensitive name match
                // decides by the user's status there. Banned prints an error, invited or
                // participant switches to the group, and requested sends the request again. Any
                // other status, or no match at all, falls through to a server search whose handler
                // joins or creates the group.
                for (MyGroup group : (Vector<MyGroup>) this.client.getGroupListController().localSearch(groupname)) {
                    // group name found
                    if (group.group.getGroupName().equalsIgnoreCase(groupname)) {
                        // ---- change group ----
                        if (group.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_BANNED) {
                            io.println("Failed, you are banned in group: " + groupname + " !");
                            return;
                        } else if (group.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_INVITED || group.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_PARTICIPANT) {
                            this.client.getGroupListController().switchGroup(group.group.getGroupId(), new JoinGroupCallback(this, groupname));
                            return;
                        } else if (group.rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_REQUESTED) {
                            // access already requested, request again
                            io.println("Info: You already requested access to that group. re-requesting permission");
                            this.client.getGroupListController().requestGroup(group.group.getGroupId(), new RequestGroupAccessCallback(this, groupname));
                            return;
                        }
                        break;
                    } // if group.name==groupname
                } // for my groups

                // not handled locally, search the group on the server
                this.client.getGroupListController().searchGroups(groupname, false, new GroupJoinOrCreateHandler(this, groupname));
            }
        }
    }

    /**
     * The name comes from the last token untouched, so it keeps its case and any leading #. The
     * group is created as temporary (isTemporary 1), and CreateGroupCallback reports the result.
     */
    public final void createGroup(String name) {
        if (name == null) {
            io.println("groupname not given: /create #exampleGroup");
            return;
        }
        GroupDescriptor settings = new GroupDescriptor();
        settings.setGroupName(name);
        settings.isTemporary = 1;
        this.client.getGroupListController().createNewGroup(settings, new CreateGroupCallback(this, name));
    }

    /**
     * At most one of the four type labels is non-empty; a type matching none of them prints an
     * empty Modus.
     */
    private void printGroupSettings(MyGroup myGroup) {
        StringBuffer buff = new StringBuffer();
        buff.append("GroupSettings of \"" + myGroup.group.getGroupName() + "\":").append(
                "\n  Modus: ").append(
                (myGroup.group.type == PTTGroupTypeConstants.GROUP_TYPE_PUBLIC) ? "public" : "").append(
                (myGroup.group.type == PTTGroupTypeConstants.GROUP_TYPE_PRIVATE) ? "private" : "").append(
                (myGroup.group.type == PTTGroupTypeConstants.GROUP_TYPE_LOCKED) ? "locked" : "").append(
                (myGroup.group.type == PTTGroupTypeConstants.GROUP_TYPE_ADHOC) ? "adhoc" : "").append(
                "\n  Temporary: ").append(
                (myGroup.group.isTemporary() ? "true" : "false")).append(
                "\n  Voice/Text/Position Moderated: ").append(
                (myGroup.group.isVoiceModerated() ? "true" : "false")).append(
                (myGroup.group.isTextModerated() ? "/true" : "/false")).append(
                (myGroup.group.isPositionModerated() ? "/true" : "/false")).append(
                "\n");
        io.println(buff.toString());
    }
}
