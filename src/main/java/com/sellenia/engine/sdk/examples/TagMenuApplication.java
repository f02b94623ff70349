/*
 * Runs an interactive console client for creating, editing, assigning and deleting tag menus on a
 * positioning engine server. main parses options into a Config, and run builds the shared static
 * PositioningEngine, EConnection and stdin reader, then dispatches one-letter commands through
 * executeCommand to methods that prompt for input and call TagMenu operations. Menus created here
 * get the description "TagMenuApplication", and deleteMenus removes every menu with that
 * description when run ends, whatever the reason.
 */
package com.sellenia.engine.sdk.examples;

import com.sellenia.common.sdk.EConnection;
import com.sellenia.common.sdk.EErrorCodes;
import com.sellenia.common.sdk.EException;
import com.sellenia.engine.sdk.DeviceLocation;
import com.sellenia.engine.sdk.EngineException;
import com.sellenia.engine.sdk.PositioningEngine;
import com.sellenia.engine.sdk.TagMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class TagMenuApplication {

    static {
        System.setProperty("org.apache.commons.logging.Log",
        				   "org.apache.commons.logging.impl.SimpleLog");
    	System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
    					   "true");
    	System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
    					   "warn");    	
    }
    
    /**
     * Connection settings filled by parseArgs; each field keeps its DEFAULT_ constant unless its
     * option is given.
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
     * Shared by the command methods and assigned in run before the loop; in this class mEngine is
     * used only by listTags.
     */
    private static PositioningEngine mEngine;
    private static EConnection mEngineConnection;
    private static BufferedReader mReader;
    
    private static void usage() {
        System.out.println("Usage: java TagMenuApplication [options]");
        System.out.println();
        System.out.println("Sample application for working with the Sellenia Positioning Engine menu API.");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -h HOSTNAME     engine server hostname (default: \"" + DEFAULT_HOSTNAME + "\")");
        System.out.println("  -p PORT         engine server port (default: \"" + DEFAULT_PORT + "\")");
        System.out.println("  -u USERNAME     engine username (default: \"" + DEFAULT_USERNAME + "\")");
        System.out.println("  -w PASSWORD     password for the user (default: \"" + DEFAULT_PASSWORD + "\")");
        System.out.println("  --help          display this help and exit");
    }

    /**
     * Options are read until the first argument without a leading '-'. A missing value or a
     * non-numeric port returns null, while an unknown option is reported and skipped. For example,
     * '-h srv -x -p 80' prints an unknown-option message for -x and yields host srv and port 80.
     */
    private static Config parseArgs(String[] args) {
        Config config = new Config();
        
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            
            if (!arg.startsWith("-")) {
                break;
            }
            if (arg.equals("-h")) {
                // True when the option is the last argument, so no value follows it.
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
    
    private static void printCommandMenu() {
        System.out.println("Commands: (the first character of a command is sufficient)");
        System.out.println("c(reate)  - create a menu");
        System.out.println("e(dit)    - edit a menu");
        System.out.println("s(et)     - set a menu to a tag");
        System.out.println("r(eset)   - reset the menu of a tag");
        System.out.println("d(elete)  - delete a menu");
        System.out.println("l(ist)    - list all menus");
        System.out.println("t(ags)    - list all tags with a certain menu");
        System.out.println("q(uit)    - exit the application");
        System.out.println();
        System.out.print("> ");
    }

    private static void executeCommand(char commandCharacter) throws EException, EngineException {
        // Commands that ask for a menu id parse it with Long.parseLong. A non-numeric id ends up
        // in the NumberFormatException handler below, and the session continues. Any EException
        // other than ERROR_PROPERTY_UNKNOWN reaches run, which ends the session.
        try {
	        switch (commandCharacter) {
	        case 'c':
	            createMenu();
	            break;
	        case 'e':
	        	editMenu();
	        	break;
	        case 's':
	        	setMenu();
	        	break;
	        case 'r':
	        	resetMenu();
	        	break;
	        case 'l':
	        	listMenu();
	        	break;
	        case 't':
	        	listTags();
	        	break;
	        case 'd':
	            deleteMenu();
	            break;
	        default:
	            System.err.println("Unknown command '" + commandCharacter + "'.");
	        }
        } catch (EException e) {
        	// An unknown property is only reported; any other error is passed on
        	if (e.getErrorInt() != EErrorCodes.ERROR_PROPERTY_UNKNOWN.getErrorCode()) {
        		throw e;
        	}
        	System.out.println(e.getMessage());
        } catch (NumberFormatException e) {
        	System.out.println("Menu id must be a numeric value.");
        }
    }
    
    /**
     * End of input or a line starting with 'q' stops the loop, and empty lines just reprint the
     * menu. Any exception that executeCommand lets through (an EException other than an unknown
     * property, an EngineException or an IOException) makes run return 1.
     */
    private static int run(Config config) {    	
        mEngine = new PositioningEngine(config.hostname, config.port, config.username, config.password);
        
        mEngineConnection = new EConnection(config.hostname, config.port);
        mEngineConnection.setUserCredentials(config.username, config.password);
        
        mReader = new BufferedReader(new InputStreamReader(System.in));
        
        printCommandMenu();
        
        try {
            for (String command = mReader.readLine(); command != null && (command.length() == 0 || command.charAt(0) != 'q'); command = mReader.readLine()) {
                if (command.length() > 0) {
                    executeCommand(command.charAt(0));
                }
                System.out.println();
                printCommandMenu();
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
                // Runs on every exit path, including after an error return, so menus this program
                // created are removed; a failure here returns 1 in place of the loop's result.
                deleteMenus();
            } catch (EException e) {
                e.printStackTrace(System.err);
                return 1;
            }
        }
        return 0;
    }
    
    /**
     * Creates a new TagMenu object with the selected name and items.
     */
    private static void createMenu() throws EException {
    	try {
			System.out.print("Enter a name for the menu: ");
    		// The name read first goes into TagMenu.create together with the marker description
    		// that deleteMenus looks for.
    		TagMenu menu = TagMenu.create( mReader.readLine(), "TagMenuApplication", mEngineConnection);
    		
    		System.out.println("Enter items for the menu, one at a time.");
    		System.out.println("Empty line finishes the item list:");
    		
    		String item;
    		// null is tested before equals, so end of input stops the loop without a
    		// NullPointerException, and the items read so far are still saved.
    		while ((item = mReader.readLine()) != null && !item.equals("")) {
    			menu.addItem(item);
    		}
    		menu.save(mEngineConnection);
    		System.out.println("Created menu with id " + menu.getId() + ".");
    	} catch (IOException e) { 
    		e.printStackTrace( System.err );
    		return;
    	}
    }
    
    /**
     * Saves items for an existing TagMenu object.
     */
    private static void editMenu() throws EException {
    	try {
    		TagMenu menu;
	    	System.out.print("Enter the id of the menu to edit: ");
	    	String menuIdText = mReader.readLine();
	    	
	    	// A non-numeric id, or null at end of input, makes Long.parseLong throw
	    	// NumberFormatException, which executeCommand reports. This is the only command that
	    	// checks for a null TagMenu.get result.
	    	menu = TagMenu.get(Long.parseLong(menuIdText), mEngineConnection); 
	    	if (menu == null) {
	    		System.out.println("Tag menu with id " + menuIdText + " not found.");
	    		return;
	    	}
	    		
	    	// Clearing first makes the typed list replace the old items; an empty first line saves
	    	// the menu with no items.
	    	menu.clearItems();
    		System.out.println("Enter items for the menu, one at a time.");
    		System.out.println("Empty line finishes the item list:");
    		
    		String item;
    		while ((item = mReader.readLine()) != null && !item.equals("")) {
    			menu.addItem(item);
    		}
    		menu.save(mEngineConnection);
    	} catch (IOException e) { 
    		e.printStackTrace( System.err );
    		return;
    	} 	    	
    }
    
    /**
     * Sets a menu to a tag.
     */
    private static void setMenu() throws EException {
    	try {
	    	System.out.print("Enter the id of the menu to set: ");
	    	// Parsed before the MAC prompt, so a bad id aborts the command without asking for the
	    	// tag.
	    	long menuId = Long.parseLong(mReader.readLine());
	    	System.out.print("Enter the MAC address of the tag: ");
	    	String mac = mReader.readLine();
	    		
	    	TagMenu menu = TagMenu.get(menuId, mEngineConnection);
	    	menu.setMenuToTag(mac, mEngineConnection);    		
    	} catch (IOException e) { 
    		e.printStackTrace( System.err );
    		return;
    	}  	    	
    }

    /**
     * Resets the menu of a tag.
     */
    private static void resetMenu() throws EException {
    	try {
	    	System.out.print("Enter the MAC address of the tag: ");
	    	String mac = mReader.readLine();
	    		
	    	// Id 0 is what listTags's prompt calls "no menu"; assigning that menu to the tag is
	    	// how its menu is reset.
	    	TagMenu menu = TagMenu.get(0L, mEngineConnection);
	    	menu.setMenuToTag(mac, mEngineConnection);  
    	} catch (IOException e) { 
    		e.printStackTrace( System.err );
    		return;
    	}  	    	
    }

    /**
     * Lists the current TagMenu objects.
     */
    private static void listMenu() throws EException {
    	// Prints each menu as "id: name" followed by one " -item" line per item, e.g. "3: Lunch"
    	// then " -Soup".
    	TagMenu[] menus = TagMenu.list(mEngineConnection);
    	for (int i = 0; i < menus.length; i++) {
    		System.out.println(menus[i].getId() + ": " + menus[i].getName());
    		Iterator items = menus[i].getItems();
    		while (items.hasNext()) {
    			System.out.println(" -" + items.next().toString()); 
    		}
    	}
    }
    
    /**
     * Lists the tags that have a certain menu. 
     */
    private static void listTags() throws EngineException, EException {
    	try {
    		System.out.println("Lists the tags that have a certain menu.");
	    	System.out.print("Enter the id of the menu, 0 for tags without a menu: ");
	    	long menuId = Long.parseLong(mReader.readLine());
	    	
	    	// A menuId of 0 is passed through unchanged, matching the prompt's "tags without a
	    	// menu" case.
	    	TagMenu menu = TagMenu.get(menuId, mEngineConnection);
	    	
	    	// The result of findDevices is cast to a List of DeviceLocation, and each matching tag
	    	// prints as its MAC.
	    	for (DeviceLocation location : (List<DeviceLocation>) mEngine.findDevices(menu)) {
	    		System.out.println(location.getMAC());
	    	}
	    	
    	} catch (IOException e) { 
    		e.printStackTrace( System.err );
    		return;
    	}  	    	
    }
    
    private static void deleteMenu() throws EException {
    	try {
		    System.out.print("Enter the id of the menu to delete: ");
	        // The id is parsed and the menu fetched in one step; parse errors go to
	        // executeCommand's NumberFormatException handler before anything is deleted.
	        TagMenu menu = TagMenu.get(Long.parseLong(mReader.readLine()), mEngineConnection);
	        menu.delete(mEngineConnection);
	        System.out.println("Menu deleted.");
    	} catch (IOException e) { 
    		e.printStackTrace(System.err);
    		return;
    	}  	
    }
    
    /**
     * Delete all menus created by this application.
     */
    private static void deleteMenus() throws EException {
    	// Removes only menus whose description equals the marker that createMenu passes to
    	// TagMenu.create, and leaves other menus in place.
    	TagMenu[] menus = TagMenu.list(mEngineConnection);
    	for (int i = 0; i < menus.length; i++) {
    		if (menus[i].getDescription().equals("TagMenuApplication")) {
    			menus[i].delete(mEngineConnection);
    		}
    	}    	
    }
    
    public static void main(String[] args) {
        // --help is honoured only as the first argument; anywhere else parseArgs reports it as an
        // unknown option.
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
}
