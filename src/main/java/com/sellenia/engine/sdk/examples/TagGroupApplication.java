/*
 * Runs an interactive console client that connects to a positioning engine server, reads
 * one-letter commands from standard input, and turns them into calls on tag-group configuration
 * endpoints or into a live location stream. main parses options into a Config, and run builds the
 * shared static PositioningEngine, EConnection and stdin reader that every command method then
 * uses, so run must set them before any command executes. Commands prompt for names or MACs, match
 * them against lists fetched from the server, and send an EMsg or a query string to the matching
 * endpoint. Groups created here carry the description "TagGroupApplication", and deleteGroups
 * removes every group with that description when run ends.
 */
package com.sellenia.engine.sdk.examples;

import com.sellenia.common.sdk.EConnection;
import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.common.sdk.EResponse;
import com.sellenia.engine.sdk.DeviceLocation;
import com.sellenia.engine.sdk.EngineException;
import com.sellenia.engine.sdk.IDeviceLocationListener;
import com.sellenia.engine.sdk.PositioningEngine;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

public class TagGroupApplication {

    static {
        System.setProperty("org.apache.commons.logging.Log",
        				   "org.apache.commons.logging.impl.SimpleLog");
    	System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
    					   "true");
    	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
    					   "warn");    	
    }
    
    /**
     * Connection settings filled by parseArgs; each field starts at its DEFAULT_ constant and is
     * overwritten only when its option appears.
     */
    static class Config {
    	String hostname = DEFAULT_HOSTNAME;
    	int port = DEFAULT_PORT;
    	String username = DEFAULT_USERNAME;
    	String password = DEFAULT_PASSWORD;
    }
    
    private static final String DEFAULT_HOSTNAME = "localhost";
    private static final int DEFAULT_PORT = 8550;
    private static final String DEFAULT_USERNAME = "admin";
    private static final String DEFAULT_PASSWORD = "admin";
    
    /**
     * These three are shared by all command methods and are assigned in run before the command
     * loop starts.
     */
    private static PositioningEngine mEngine;
    private static EConnection mEngineConnection;
    private static BufferedReader mReader;
    
    private static void usage() {
        System.out.println("Usage: java TagGroupApplication [options]");
        System.out.println();
        System.out.println("Sample application for working with the Sellenia Positioning Engine API.");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -h HOSTNAME     engine server hostname (default: \"" + DEFAULT_HOSTNAME + "\")");
        System.out.println("  -p PORT         engine server port (default: \"" + DEFAULT_PORT + "\")");
        System.out.println("  -u USERNAME     engine username (default: \"" + DEFAULT_USERNAME + "\")");
        System.out.println("  -w PASSWORD     password for the user (default: \"" + DEFAULT_PASSWORD + "\")");
        System.out.println("  --help          display this help and exit");
    }

    /**
     * Walks the options left to right and consumes the following argument for -h, -p, -u and -w.
     * Parsing stops at the first argument that does not start with '-', so any later arguments are
     * ignored. A missing option value or a non-numeric port returns null, which main turns into
     * exit code 1, while an unrecognized option is only reported and parsing continues. For
     * example, '-p 9000 extra -u bob' sets port 9000 and leaves the username as admin.
     */
    private static Config parseArgs(String[] args) {
        Config config = new Config();
        
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            
            if (!arg.startsWith("-")) {
                break;
            }
            if (arg.equals("-h")) {
                // True when the option is the last argument and has no value after it; e.g. args
                // {"-h"} has length 1, and index 0 >= 0.
                if (index >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    return null;
                }
                index++;
                config.hostname = args[index];
            } else if (arg.equals("-p")) {
                if (index >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    return null;
                }
                index++;
                String portText = args[index];
                try {
                    // Integer.parseInt accepts any int, including negative numbers; only
                    // non-numeric text is rejected here.
                    config.port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    System.err.println(portText + " is not valid port.");
                    return null;
                }
            } else if (arg.equals("-u")) {
                if (index >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    return null;
                }
                index++;
                config.username = args[index];
            } else if (arg.equals("-w")) {
                if (index >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    return null;
                }
                index++;
                config.password = args[index];
            } else {
                System.err.println("Unknown option '" + arg + "'. Try --help for usage.");
            }
        }
        return config;
    }
    
    private static void printMenu() {
        System.out.println("Commands: (the first character of a command is sufficient)");
        System.out.println("g(roup)   - create a tag group");
        System.out.println("a(dd)     - add a tag to a group");
        System.out.println("r(emove)  - remove a tag from a group");
        System.out.println("t(rack)   - track the locations of tags in some group");
        System.out.println("q(uit)    - exit the application");
        System.out.println();
        System.out.print("> ");
    }

    /**
     * Reads the group name and sends it with the fixed description that deleteGroups later uses to
     * recognise groups made by this program. A read failure prints the trace and sends nothing.
     */
    private static void createGroup() throws EException {
    	EMsg msg = new EMsg();
    	
    	System.out.println("Creating a new tag group.");
    	System.out.println();
    	
    	try {
    		System.out.print("Enter a name for the group: ");
    		msg.add("name", mReader.readLine());
    		msg.add("description", "TagGroupApplication");
    	} catch (IOException e) {
    		e.printStackTrace(System.err);
    		return;
    	}
    	
    	mEngineConnection.call("/epe/cfg/taggroupcreate", msg);
    	System.out.println("Tag group creation completed.");
    } 
    
    /**
     * Shows the tags, asks for a known MAC and an existing group through askTagAndGroup, then
     * sends the resulting mac and taggroupid to tagaddtogroups. End of input arrives as
     * EOFException, which is an IOException, so the command is abandoned without a server call.
     */
    private static void addTags() throws EException {
    	EMsg msg = null;
    	
    	System.out.println("Adding a tag to group.");
    	System.out.println();
    
    	printTagList();
    	
    	String prompt = "Enter the MAC of the tag to add to group: ";
    	try {
    		msg = askTagAndGroup(prompt);
    	} catch (IOException e) {
    		e.printStackTrace(System.err);
    		return;
    	}
    	
    	mEngineConnection.call("/epe/cfg/tagaddtogroups", msg); 
    	System.out.println("Addition completed.");
    }
    
    /**
     * Same flow as addTags, but the message goes to tagremovefromgroups.
     */
    private static void removeTags() throws EException {
    	EMsg msg = null;
    	
    	System.out.println("Removing a tag from group.");
    	System.out.println();
    
    	printTagList();
    	
    	String prompt = "Enter the MAC of the tag to remove from group: ";
    	try {
    		msg = askTagAndGroup(prompt);
    	} catch (IOException e) {
    		e.printStackTrace(System.err);
    		return;
    	}
    	
    	mEngineConnection.call("/epe/cfg/tagremovefromgroups", msg); 
    	System.out.println("Removal completed.");
    }
    
    /**
     * Asks for a group name until it matches one in the list fetched once at the start, then
     * streams locations for that single group until the user presses enter.
     */
    private static void trackLocation() throws EException, EngineException {
    	// A one-element array because addLocationListener takes an array of group ids; the null
    	// element also serves as the "not found yet" flag for the prompt loop.
    	Long[] groupIds = new Long[1];
    	String groupName = null;    	
    	EMsg[] msgs = printTagGroupList();
    	
    	try {
	    	do {
	    		System.out.print("Enter the name for the tag group to track: ");
	    		groupName = mReader.readLine();
	    		if (groupName == null) {
	    			// Without this, a closed input would keep returning null and never match, so
	    			// the prompt would repeat forever; EOFException lands in the IOException
	    			// handler and the command returns.
	    			throw new EOFException();
	    		}
		        
		        for (int i = 0; i < msgs.length; i++) {
		        	// Names match case-insensitively and the first match wins, so typing "floor1"
		        	// selects a group named "FLOOR1".
		        	if (msgs[i].get("name").equalsIgnoreCase(groupName)) {
		        		groupIds[0] = msgs[i].getLong("taggroupid");
		        		break;
		        	}
		        }
		        if (groupIds[0] == null) {
		        	System.out.print("There is no tag group with name \"" + groupName + "\"\n");
		        }
	    	} while (groupIds[0] == null);
    	} catch (IOException e) {
    		e.printStackTrace( System.err );
    		return;
    	}
    	
    	// Checks that the group has at least one tag before tracking; an empty response skips the
    	// stream entirely.
    	EResponse response = mEngineConnection.call("/epe/pos/taglist?taggroupid=" + groupIds[0]);
    	if (response.isEmpty()) {
        	System.out.print("There are no tags in the group \"" + groupName + "\".\n");
    	} else {
	    	System.out.println("--------------------------------------------");
	    	System.out.println("Press enter to stop and return to main menu.");
	    	System.out.println("--------------------------------------------");
		    	
	    	// The listener is registered for this group before tracking starts. After enter,
	    	// tracking is stopped and listeners are removed, then this thread blocks in
	    	// waitUntilClosed until connectionClosed reports the stream closed, so the menu
	    	// returns only after the stream has ended.
	    	DeviceLocationListener listener = new DeviceLocationListener();
	    	mEngine.addLocationListener(listener, groupIds);
	    	mEngine.startTracking();
	    	
	    	try {
	    		// Blocks until a line is read; its text is ignored, and a read error is treated
	    		// the same as enter.
	    		mReader.readLine();
	    	} catch (IOException e) {
	    	}
	    	
	    	System.out.println("Waiting for the tag stream to close...");
	    	mEngine.stopTracking();
	    	mEngine.removeAllListeners();
	    	try {
	    		// An interrupt ends the wait early, and the method returns anyway.
	    		listener.waitUntilClosed();
	    	} catch (InterruptedException e) {
	    	}
	    	System.out.println("Tag stream closed");
    	}
    }
    
    private static void deleteGroups() throws EException {
        // Called from run's finally block on every exit path. Deletes each group whose description
        // is exactly "TagGroupApplication", the marker createGroup sets, and leaves other groups
        // alone.
        EMsg[] msgs = mEngineConnection.call("/epe/cfg/taggrouplist").get();
        for (int i = 0; i < msgs.length; i++) {
            if (msgs[i].get("description").equals("TagGroupApplication")) {
            	mEngineConnection.call("/epe/cfg/taggroupdelete?taggroupid=" + msgs[i].get("taggroupid"));
            }
        }
    }

    /**
     * Loops until the server knows the typed MAC (a non-empty taglist response). Then loops until
     * a group name matches case-insensitively. The message returned holds "mac" and "taggroupid".
     * The end of input throws EOFException.
     */
    private static EMsg askTagAndGroup(String prompt) throws EException, IOException {
    	EMsg msg = new EMsg();
    	
    	while (true) {
			System.out.print(prompt);
			String mac = mReader.readLine();
			if (mac == null) {
				throw new EOFException();
			}
			
			EResponse response = 
					mEngineConnection.call("/epe/pos/taglist?mac=" + mac);

			if (response.isEmpty()) {
				System.out.println("There is no tag with mac " + mac);
			} else {
				msg.add("mac", mac);
				break;
			}
    	}
    	
		while (true) {
	    	// Re-fetched and reprinted on every retry, so the typed name is matched against the
	    	// current server list.
	    	EMsg[] msgs = printTagGroupList();
		
			System.out.print("Enter the name for the tag group: ");
			String groupName = mReader.readLine();
			if (groupName == null) {
				throw new EOFException();
			}
			
			boolean found = false;
			for (int i = 0; i < msgs.length; i++) {
				if (msgs[i].get("name").equalsIgnoreCase(groupName)) {
					// The id is copied as the text value from the group list entry, whereas
					// trackLocation reads it with getLong.
					msg.add("taggroupid", msgs[i].get("taggroupid"));
					found = true;
					break;
				}
			}
			if (found) {
        		break;
        	}
	        System.out.println("There is no tag group with name \"" + groupName + "\"");
		}
		return msg;
    }
    
    private static EMsg[] printTagGroupList() throws EException {
    	// Returns the fetched list so callers can match a typed name against the same entries that
    	// were printed.
    	EMsg[] msgs = mEngineConnection.call("/epe/cfg/taggrouplist").get();
    	System.out.println("Existing tag groups: ");
        for (int i = 0; i < msgs.length; i++) {
        	System.out.println(msgs[i].get("name"));
		}
        System.out.println("--------------------------------------------");	        
		return msgs;
    }
    
    private static void printTagList() throws EException {
    	EMsg[] msgs = mEngineConnection.call("/epe/pos/taglist?pagesize=100").get();

    	System.out.println("Available tags: ");
        for (int i = 0; i < msgs.length; i++) {
        	System.out.println(msgs[i].get("mac"));
		}
        System.out.println("--------------------------------------------");
    }
        
    private static void executeCommand(char commandCharacter) throws EException, EngineException {
        // Only the first character selects the command; 'q' never reaches here because run's loop
        // condition stops on it.
        switch (commandCharacter) {
        case 'g':
            createGroup();
            break;
        case 'a':
        	addTags();
        	break;
    	case 'r':
            removeTags();
            break;
        case 't':
       		trackLocation();
        	break;
        default:
            System.err.println("Unknown command '" + commandCharacter + "'.");
        }
    }
    
    /**
     * Creates the shared engine, connection and reader with the same host, port and credentials,
     * then loops reading commands. End of input or a line starting with 'q' ends the loop, and
     * empty lines only reprint the menu. Any EException, EngineException or IOException escaping a
     * command ends the session with 1.
     */
    private static int run(Config config) {    	
        mEngine = new PositioningEngine(config.hostname, config.port, config.username, config.password);
        
        mEngineConnection = new EConnection(config.hostname, config.port);
        mEngineConnection.setUserCredentials(config.username, config.password);
        
        mReader = new BufferedReader(new InputStreamReader(System.in));
        
        printMenu();
        
        try {
            for (String command = mReader.readLine(); command != null && (command.length() == 0 || command.charAt(0) != 'q'); command = mReader.readLine()) { 
                if (command.length() > 0) {
                    executeCommand(command.charAt(0));
                }
                System.out.println();
                printMenu();
            }
        } catch (EException e) {
            e.printStackTrace(System.err);
            return 1;
        } catch (EngineException e) {
        	e.printStackTrace(System.err);
			return 1;
		} catch (IOException e) {
			e.printStackTrace(System.err);
			return 1;
		} finally {
            try {
                // Runs however the loop ends, including after an error return, so marked groups
                // are removed; if deletion throws, run returns 1 in place of the loop's result.
                deleteGroups();
            } catch (EException e) {
                e.printStackTrace(System.err);
                return 1;
            }
        }
        return 0;
    }
    
    public static void main(String[] args) {
        // --help is recognized only as the first argument; anywhere else parseArgs reports it as
        // an unknown option.
        if (args.length > 0 && args[0].equals("--help")) {
            usage();
            System.exit(0);
        }
        
        Config config = parseArgs(args);
        if (config == null) {
            System.exit(1);
        }
        System.exit(run(config));
    }

    
    /**
     * Receives location callbacks for trackLocation and lets the tracking thread block until the
     * server closes the stream.
     */
    static class DeviceLocationListener implements IDeviceLocationListener {
        
        /**
         * Guarded by this object's monitor; it is set by connectionClosed and never reset, so each
         * tracking session uses a new listener.
         */
        private boolean isClosed = false;
        
        public void connectionClosed(Exception e) {
            System.err.println("Connection closed by server: " + e);
            // The flag is set and notifyAll is called under the monitor, so a waiter cannot miss
            // the change between checking isClosed and calling wait.
            synchronized (this) {
                isClosed = true;
                notifyAll();
            }
        }

        synchronized void waitUntilClosed() throws InterruptedException {
            // Rechecks the flag after every wakeup, so a spurious wakeup does not end the wait
            // before the stream is closed.
            while (!isClosed) {
                wait();
            }
        }
        
        public void newDeviceLocation(DeviceLocation deviceLocation) {
        	System.out.println(deviceLocation.toString());
        }
    }
}
