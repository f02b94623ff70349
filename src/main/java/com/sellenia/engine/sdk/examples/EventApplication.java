/*
 * Interactive console client for a positioning engine. It uses two handles: a PositioningEngine
 * for event streaming and history, and an EConnection for raw rule-management calls on /epe/eve
 * paths. main handles --help and parses options into a Config. run then builds the shared static
 * handles and reader and loops over standard input, dispatching each line by its first character
 * until 'q' or end of input. Every rule this program creates carries RULE_LABEL, and listing,
 * subscription, history and cleanup all select rules by that label. The finally block in run
 * deletes the labeled rules on the way out.
 */
package com.sellenia.engine.sdk.examples;

import com.sellenia.common.sdk.EConnection;
import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.EngineException;
import com.sellenia.engine.sdk.PositioningEngine;
import com.sellenia.engine.sdk.event.AbstractEngineEventListener;
import com.sellenia.engine.sdk.event.LocationEstimate;
import com.sellenia.engine.sdk.event.ScanEvent;
import com.sellenia.engine.sdk.event.ZoneEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Sample application for working with the Sellenia Positioning Engine event API.
 */
public class EventApplication {
    /**
     * Defaults copied into each new Config and echoed by usage; an option given on the command
     * line overrides the matching one.
     */
    private static final String DEFAULT_HOSTNAME = "localhost";
    private static final int DEFAULT_PORT = 8550;
    private static final String DEFAULT_USERNAME = "admin";
    private static final String DEFAULT_PASSWORD = "admin";
    /**
     * Attached to every rule created here; rulelist, addEventListener, getEventHistory and
     * deleteRules all filter on it, so changing it hides rules created under the old value.
     */
    private static final String RULE_LABEL = "sdk.exampl";
    /**
     * Upper bound passed to getEventHistory on how many history entries to request.
     */
    private static final Integer HISTORY_LIST_LIMIT = new Integer(100);
    
    /**
     * Shared state set by run before any command executes; every command method assumes these
     * three fields are already initialized.
     */
    private static PositioningEngine mEngine;
    private static EConnection mEngineConnection;
    private static BufferedReader mReader;

    // configure commons-logging to use the simple logger
    static {
        // Set in a static initializer so the properties exist when the class loads, before any
        // engine or connection object is created.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
        // Limits output from the commons httpclient package to warnings and above.
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "warn");
    }

    // prints a simple usage text
    private static void usage() {
        System.out.println("Usage: java EventApplication [options]");
        System.out.println();
        System.out.println("Sample application for working with the Sellenia Positioning Engine event API.");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -h HOSTNAME     engine server hostname (default: \"" + DEFAULT_HOSTNAME + "\")");
        System.out.println("  -p PORT         engine server port (default: \"" + DEFAULT_PORT + "\")");
        System.out.println("  -u USERNAME     engine username (default: \"" + DEFAULT_USERNAME + "\")");
        System.out.println("  -w PASSWORD     password for the user (default: \"" + DEFAULT_PASSWORD + "\")");
        System.out.println("  --help          display this help and exit");
    }

    // Holds the settings provided with the command line arguments.
    static class Config {
        String hostname = DEFAULT_HOSTNAME;
        int port = DEFAULT_PORT;
        String username = DEFAULT_USERNAME;
        String password = DEFAULT_PASSWORD;
    }

    // Parses the command line arguments.
    // Returns a Config with the settings if successful, null if not.
    private static Config parseArgs(String[] args) {
        Config config = new Config();
        boolean failed = false;

        // Scanning stops at the first argument not starting with "-", and later arguments are
        // ignored; for example "-p 9000 foo -u x" sets the port to 9000 and leaves the username at
        // its default.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-")) {
                break;
            }
            if (arg.equals("-h")) {
                // True when the option is the last argument, so no value follows it.
                if (i >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    failed = true; break;
                }
                // Pre-incrementing i consumes the value, so the loop does not treat it as an
                // option.
                config.hostname = args[++i];
            } else if (arg.equals("-p")) {
                if (i >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    failed = true; break;
                }

                String strPort = args[++i];
                try {
                    // "-p 8080" yields 8080; a value such as "abc" throws, and parsing ends with a
                    // failure.
                    config.port = Integer.parseInt(strPort);
                } catch (NumberFormatException e) {
                    failed = true; 
                    System.err.println(strPort + " is not valid port.");
                    break;
                }
            } else if (arg.equals("-u")) {
                if (i >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    failed = true; break;
                }
                config.username = args[++i];
            } else if (arg.equals("-w")) {
                if (i >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    failed = true; break;
                }
                config.password = args[++i];
            } else {
                // unknown option
                System.err.println("Unknown option '" + arg + "'. Try --help for usage.");
            }
        }

        // A null result tells main to exit with status 1.
        if (failed) {
            return null;
        } else {
            return config;
        }
    }

    // prints a simple menu
    private static void printMenu() {
        // run looks only at the first character, so "history" and "h" act the same.
        System.out.println("Commands: (the first character of a command is sufficient)");
        System.out.println("r(ule)    - create rule");
        System.out.println("e(vents)  - observe events");
        System.out.println("h(istory) - show event history");
        System.out.println("q(uit)    - exit the application");
        System.out.println();
        System.out.print("> ");
    }

    // deletes all the rules created by this application
    private static void deleteRules() throws EException {
        
        // list existing rules
        EMsg[] rules = mEngineConnection.call("/epe/eve/rulelist?label=" + RULE_LABEL).get();
        // Each rule is deleted and then purged by its ruleid.
        for (int i = 0; i < rules.length; i++) {
            // delete rule
            mEngineConnection.call("/epe/eve/ruledelete?ruleid=" + rules[i].get("ruleid"));
            // purge deleted rule
            mEngineConnection.call("/epe/eve/rulepurge?ruleid=" + rules[i].get("ruleid"));
        }
    }

    // Creates a new event rule.
    private static void createRule() throws EException {
        // Accumulates the key/value attributes that are sent as the body of rulecreate.
        EMsg newRule = new EMsg();

        System.out.println("Creating a new event rule.");
        System.out.println();

        // ask for attributes for the new rule
        try {
            System.out.print("Enter a name for the rule: ");
            newRule.add("name", mReader.readLine());
            System.out.print("Enter a description for the rule: ");
            newRule.add("description", mReader.readLine());
            System.out.println("What kind of events should be tracked? Give 'button' (button pressed) or 'zone' (zone entered):");
            boolean done = false;
            // Repeats until the input matches one of the two types, ignoring case; any other text
            // re-prompts.
            while (!done) {
                String input = mReader.readLine();
                // Null means standard input has ended; the attributes collected so far are
                // discarded and no rule is created.
                if (input == null) {
                    // end of input, abort rule creation
                    return;
                }
                if ("button".equalsIgnoreCase(input)) {
                    // Button rules filter on these scanreason values exactly as given.
                    newRule.add("scanreason", "1,6,8");
                    done = true;
                } else if ("zone".equalsIgnoreCase(input)) {
                    // Zone rules match entry into any zone.
                    newRule.add("enterzoneid", "any");
                    done = true;
                } else {
                    System.out.println("Invalid event type: '" + input + "'. " +
                                       "Give either 'button' or 'zone':");
                }
            }
        } catch (IOException e) {
            // A read error aborts creation without contacting the engine.
            e.printStackTrace(System.err);
            return;
        }

        // set label
        newRule.add("label", RULE_LABEL);

        // create the rule
        mEngineConnection.call("/epe/eve/rulecreate", newRule);
        System.out.println("Rule creation completed.");
    }

    // Observes events defined by existing rules.
    private static void observeEvents() throws EException, EngineException {
        // list existing rules
        EMsg[] rules = mEngineConnection.call("/epe/eve/rulelist?label=" + RULE_LABEL).get();
        // With no labeled rules there is nothing to subscribe to, so tracking is never started.
        if (rules.length == 0) {
            System.out.println("You need to first create at least one rule to be able to receive events.");
            return;
        }

        // present the existing rules
        System.out.println("Observing events using the following rules:");
        System.out.println("name\tdescription");
        System.out.println("====\t===========");
        for (int i = 0; i < rules.length; i++) {
            System.out.println(rules[i].get("name") + "\t" + rules[i].get("description"));
        }
        // One instance is both registered with the engine and waited on later, so the close signal
        // reaches the waiter.
        EventListener listener = new EventListener();
        
        System.out.println("--------------------------------------------");
        System.out.println("Press enter to stop and return to main menu.");
        System.out.println("--------------------------------------------");

        // Attach event listener for events of the rules with this application's label
        mEngine.addEventListener( listener, null, RULE_LABEL, false );
        // Tracking starts only after the listener is attached, so events from the start of
        // tracking reach it.
        mEngine.startTracking( );
        
        try {
            // Blocks the menu thread while the listener prints events; pressing enter, end of
            // input or a read error all continue to shutdown.
            mReader.readLine(); // wait for enter pressed
        } catch (IOException ex) {}

        // stop and clean up
        System.out.println("Waiting for the event stream to close...");
        // After tracking stops and the listeners are removed, this method blocks until the engine
        // calls connectionClosed on the listener.
        mEngine.stopTracking( );
        mEngine.removeAllListeners( );
        try {
            listener.waitUntilClosed();
        } catch (InterruptedException e) {}
        System.out.println("Event stream closed");
    }

    // Shows history for events defined by the existing rules.
    private static void showHistory() throws EngineException {
        // Only the label and the limit are passed; every other argument is null.
        List events = mEngine.getEventHistory( null, null, RULE_LABEL, null, null, null, null, null, null, HISTORY_LIST_LIMIT );
        if( events.size( ) == 0) {
            System.out.println("No history found for the current rules.");
            return;
        }

        for( int i = 0; i < events.size( ); i++ ) {
            System.out.println( events.get( i ).toString( ) );
        }
    }

    // executes the command selected by the user
    private static void executeCommand(char cmd) throws EException, EngineException {
        // 'q' never arrives here because the loop in run exits on it first; other unknown letters
        // only print a message.
        switch (cmd) {
        case 'r':
            createRule();
            break;
        case 'e':
            observeEvents();
            break;
        case 'h':
            showHistory();
            break;
        default:
            System.err.println("Unknown command '" + cmd + "'.");
        }
    }

    // Runs the application according the given configuration.
    // Returns 0 for success, nonzero for failure. This return code is usually
    // given as the program exit code by the main method. 
    private static int run(Config config) {
        // Starts as failure so any exception path returns 1; it becomes 0 only when the loop ends
        // normally.
        int returnStatus = 1;
        mEngine = new PositioningEngine( config.hostname, config.port, config.username, config.password );
        // The raw connection uses the same host, port and credentials as the engine handle.
        mEngineConnection = new EConnection( config.hostname, config.port );
        mEngineConnection.setUserCredentials( config.username, config.password );
        // A single buffered reader serves the menu and all prompts, so typed-ahead input is not
        // split between two buffers.
        mReader = new BufferedReader(new InputStreamReader(System.in));
        
        // run the application by showing the menu in a loop
        printMenu();
        try {
            String line = mReader.readLine( );
            // An empty line only redraws the menu, "quit" or "q" ends the loop, "events" runs 'e',
            // and end of input (null) also ends it.
            while (line != null && (line.length() == 0 || line.charAt(0) != 'q')) {
                if( line.length() > 0 ) {
                    executeCommand(line.charAt(0));
                }
                System.out.println();
                printMenu();
                line = mReader.readLine( );
            }
            // Reached when the user enters 'q' or input ends.
            returnStatus = 0;
            // Normally exit with status 0.
        } catch (EException e) {
            e.printStackTrace(System.err);
        } catch (EngineException e) {
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                // Runs after both normal and exceptional exits; if cleanup fails, 1 is returned
                // whatever returnStatus holds.
                deleteRules(); // clean created rules
            } catch (EException e) {
                e.printStackTrace(System.err);
                return 1;
            }
        }
        return returnStatus;
    }
    
    /**
     * Listens to events and prints them to standard output.
     */
    static class EventListener extends AbstractEngineEventListener {
        /**
         * Guarded by the listener's monitor; it turns true once and is never reset.
         */
        private boolean isClosed = false;

        /**
         * Sets the flag and wakes any thread blocked in waitUntilClosed; it is printed to standard
         * error whatever the cause.
         */
        public void connectionClosed( Exception ex ) {
            System.err.println("Connection closed by server: " + ex);
            synchronized( this ) {
                isClosed = true;
                notifyAll();
            }
        }

        // waits until the connection is closed
        synchronized void waitUntilClosed( ) throws InterruptedException {
            // Checking the flag in a loop handles both a close that happened before waiting began
            // and spurious wakeups.
            while( isClosed == false) {
                wait();
            }
        }

        /**
         * Prints the event and device; the location is appended only when an estimate is supplied.
         */
        public void newScanEvent( ScanEvent event, Device device, LocationEstimate estimate ) {
            String message = event.toString( ) + " --- device: " + device.toString( );
            if( estimate != null ) {
                message += " --- location: " + estimate.toString( );
            }
            System.out.println( message );
        }

        /**
         * Same format as scan events, used for zone-entry events.
         */
        public void newZoneEnteredEvent( ZoneEvent event, Device device, LocationEstimate estimate ) {
            String message = event.toString( ) + " --- device: " + device.toString( );
            if( estimate != null ) {
                message += " --- location: " + estimate.toString( );
            }
            System.out.println( message );
        }
    }

    // The main method.
    public static void main(String[] args) {
        // handle --help
        if (args.length > 0 && args[0].equals("--help")) {
            // --help is recognized only as the first argument and exits before any parsing.
            usage();
            System.exit(0);
        }

        // parse command line arguments
        Config config = parseArgs(args);
        // parseArgs has already printed the reason.
        if (config == null) {
            System.exit(1);
        }

        // run application
        System.exit(run(config));
    }
}
