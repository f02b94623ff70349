/*
 * Command-line client for a positioning engine server. main handles an empty argument list or a
 * leading --help, parseArgs turns the remaining arguments into a Config, and runCommand opens a
 * PositioningEngine with those settings and dispatches on the command code to one handler.
 * One-shot commands (list, pos, properties, the two buzzer commands, map) query or command the
 * engine once and return an exit status, 0 for success and 1 for failure. The stream, event and
 * sensor commands register a StreamListener, start tracking and block until the server closes the
 * connection, printing each callback as it arrives. The engine is kept in the static mEngine
 * field, which runCommand sets before any handler runs.
 */
package com.sellenia.engine.sdk.examples;

import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.DeviceLocation;
import com.sellenia.engine.sdk.EngineException;
import com.sellenia.engine.sdk.IDeviceLocationListener;
import com.sellenia.engine.sdk.Model;
import com.sellenia.engine.sdk.ModelMap;
import com.sellenia.engine.sdk.PositioningEngine;
import com.sellenia.engine.sdk.event.AbstractEngineEventListener;
import com.sellenia.engine.sdk.event.EngineEvent;
import com.sellenia.engine.sdk.event.LocationEstimate;
import com.sellenia.engine.sdk.sensor.ISensorMeasurementListener;
import com.sellenia.engine.sdk.sensor.TemperatureMeasurement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class CommandLineApplication {

    static {
        // Runs when the class is initialized, before main creates the engine, so commons-logging
        // uses SimpleLog with timestamps and the HTTP client's own logging is limited to warnings
        // and above.
        System.setProperty("org.apache.commons.logging.Log",
                           "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
                           "true");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
                           "warn");
    }

    private static final String DEFAULT_HOSTNAME = "localhost";

    private static final int DEFAULT_PORT = 8550;

    private static final String DEFAULT_USERNAME = "admin";

    private static final String DEFAULT_PASSWORD = "admin";

    /**
     * Command codes are stored in Config.command by parseArgs and switched on in runCommand, so
     * each value must stay distinct; 0, the field's default, matches no case.
     */
    private static final int COMMAND_LIST = 1;

    private static final int COMMAND_POS = 2;

    private static final int COMMAND_PROPERTIES = 3;

    private static final int COMMAND_BUZZERT201 = 4;

    private static final int COMMAND_BUZZERT301 = 5;

    private static final int COMMAND_STREAM = 6;

    private static final int COMMAND_MAP = 7;

    private static final int COMMAND_EVENT = 8;

    private static final int COMMAND_SENSOR = 9;

    /**
     * Shared engine handle read by every command handler; it is null until runCommand assigns it,
     * so the handlers must not be called before that.
     */
    private static PositioningEngine mEngine;

    /**
     * Parsed options. Fields start at the defaults, so any option that is omitted keeps its
     * default. argument holds the command's single argument: a MAC for most commands, a map id for
     * map and a rule id for event.
     */
    static class Config {
        String  hostname = DEFAULT_HOSTNAME;
        int     port     = DEFAULT_PORT;
        String  username = DEFAULT_USERNAME;
        String  password = DEFAULT_PASSWORD;

        int     command;
        String  argument;
    }

    private static int listAllDevices() throws EngineException {

        // findDevices with no filter returns every device the engine knows, and only each MAC is
        // printed; an empty list prints nothing and still returns 0.
        List<DeviceLocation> list = mEngine.findDevices();
        Iterator<DeviceLocation> iter = list.iterator();
        while (iter.hasNext()) {
            DeviceLocation dl = iter.next();
            String macId = dl.getMAC();
            System.out.println("Device MAC: " + macId);
        }
        return 0;
    }

    private static int printDevicePosition(String macId) throws EngineException {

        // The lookup is filtered by a one-element MAC array, and only the first result is used.
        List<DeviceLocation> list = mEngine.findDevices(new String[]{ macId });
        if (list.isEmpty()) {
            System.err.println("error: no such device");
            return 1;
        }
        DeviceLocation dl = list.get(0);
        Integer x = dl.getX();
        Integer y = dl.getY();
        // A known device may have no position yet; X and Y are boxed Integers, so that case shows
        // up as null rather than a number, and it counts as failure with exit status 1.
        if (x == null || y == null) {
            System.out.println("No position for device");
            return 1;
        }
        System.out.println("MAC: " + macId + ", posx: " + x + ", posy: " + y);
        return 0;
    }

    private static int printDeviceProperties(String macId) throws EngineException {

        // Same lookup as printDevicePosition, but the whole DeviceLocation is printed through its
        // toString, so output does not depend on the device having coordinates.
        List<DeviceLocation> list = mEngine.findDevices(new String[]{ macId });
        if (list.isEmpty()) {
            System.err.println("error: no such device");
            return 1;
        }
        DeviceLocation dl = list.get(0);
        System.out.println(dl.toString());
        return 0;
    }

    private static int sendBuzzerCommandT201(String macId)
            throws EngineException {

        // The command string is sent as is; the method returns 0 whenever sendCommand does not
        // throw, and an EngineException is reported by runCommand.
        mEngine.sendCommand(macId, "buzzer duration 2");
        return 0;
    }

    private static int sendBuzzerCommandT301(String macId)
            throws EngineException {

        // The two commands are sent in order; if this first one throws, the second is not sent.
        mEngine.sendCommand(macId, "mmm 0");
        // play alarm once
        mEngine.sendCommand(macId, "mmt 1");
        return 0;
    }

    /**
     * Returns the PNG bytes of one map of the engine's active model, or null after printing the
     * reason: an id that is not an integer such as "abc", no active model, or no map with that id.
     * runCommand treats null as exit status 1.
     */
    private static byte[] getMapImage(String id) throws EngineException {
        int mapId;
        try {
            mapId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            System.err.println("error: invalid id: " + id);
            return null;
        }
        Model model = mEngine.getActiveModel();
        if (model == null) {
            System.err.println("error: no active model");
            return null;
        }
        ModelMap modelMap = model.getMapById(mapId);
        if (modelMap == null) {
            System.err.println("error: no such map");
            return null;
        }
        return modelMap.getPngMapImage();
    }

    private static void usage() {

        System.out.println("Usage: java CommandLineApplication [options] command");
        System.out.println();
        System.out.println("Sample application for the Sellenia Positioning Engine Java SDK.");
        System.out.println();
        System.out.println("Commands:");
        System.out.println("  list            list all devices");
        System.out.println("  pos MAC         get position of device MAC");
        System.out.println("  properties MAC  get all properties for device MAC");
        System.out.println("  buzzert201 MAC  play buzzer of a T201-device MAC for 2 seconds");
        System.out.println("  buzzer MAC      play buzzer of a T301-device MAC once");
        System.out.println("  stream MAC/ALL  open position stream for device MAC (or ALL devices)");
        System.out.println("  map MAPID       store map MAPID of active model in PNG format to current");
        System.out.println("                  directory");
        System.out.println("  event RULEID    open event stream for rule RULEID");
        System.out.println("  sensor          open sensor stream");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -h HOSTNAME     engine server hostname (default: \"" + DEFAULT_HOSTNAME + "\")");
        System.out.println("  -p PORT         engine server port (default: \"" + DEFAULT_PORT + "\")");
        System.out.println("  -u USERNAME     engine username (default: \"" + DEFAULT_USERNAME + "\")");
        System.out.println("  -w PASSWORD     password for the user (default: \"" + DEFAULT_PASSWORD + "\")");
        System.out.println("  --help          display this help and exit");
    }

    /**
     * Options are read left to right until the first argument that does not start with '-', which
     * is taken as the command; a value option consumes the next argument, so "-p 9000 pos 00:11"
     * sets port 9000, then reads command pos with argument 00:11. Returns null after printing a
     * message when an option value, the command or its argument is missing, or the port or command
     * is invalid. Arguments after the command's argument are not read.
     */
    private static Config parseArgs(String[] args) {

        Config config = new Config();
        int index;
        for (index = 0; index < args.length; index++) {
            String arg = args[index];
            if (!arg.startsWith("-"))
                break;
            if (arg.equals("-h")) {
                // index >= args.length - 1 means the option is the last argument, so there is no
                // value after it to read.
                if (index >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    return null;
                }
                index++;
                config.hostname = args[index];
            }
            else if (arg.equals("-p")) {
                if (index >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    return null;
                }
                index++;
                String portStr = args[index];
                try {
                    config.port = Integer.parseInt(portStr);
                } catch (NumberFormatException e) {
                    System.err.println(portStr + " is not valid port.");
                    return null;
                }
            }
            else if (arg.equals("-u")) {
                if (index >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    return null;
                }
                index++;
                config.username = args[index];
            }
            else if (arg.equals("-w")) {
                if (index >= args.length - 1) {
                    System.err.println(arg + " needs an argument. Try --help for usage.");
                    return null;
                }
                index++;
                config.password = args[index];
            }
            else {
                System.err.println("Unknown option '" + arg + "'. Try --help for usage.");
            }
        }
        // The loop reached the end without breaking, so every argument was an option and no
        // command follows.
        if (index == args.length) {
            System.err.println("Command missing. Try --help for usage.");
            return null;
        }
        String cmd = args[index];
        if (cmd.equals("list")) {
            config.command = COMMAND_LIST;
        }
        else if (cmd.equals("pos")) {
            config.command = COMMAND_POS;
            if (index >= args.length - 1) {
                System.err.println("'" + cmd + "' needs an argument. Try --help for usage.");
                return null;
            }
            // The argument is read without advancing index, since nothing after it is parsed.
            config.argument = args[index + 1];
        }
        else if (cmd.equals("properties")) {
            config.command = COMMAND_PROPERTIES;
            if (index >= args.length - 1) {
                System.err.println("'" + cmd + "' needs an argument. Try --help for usage.");
                return null;
            }
            config.argument = args[index + 1];
        }
        else if (cmd.equals("buzzert201")) {
            config.command = COMMAND_BUZZERT201;
            if (index >= args.length - 1) {
                System.err.println("'" + cmd + "' needs an argument. Try --help for usage.");
                return null;
            }
            config.argument = args[index + 1];
        }
        else if (cmd.equals("buzzer")) {
            config.command = COMMAND_BUZZERT301;
            if (index >= args.length - 1) {
                System.err.println("'" + cmd + "' needs an argument. Try --help for usage.");
                return null;
            }
            config.argument = args[index + 1];
        }
        else if (cmd.equals("stream")) {
            config.command = COMMAND_STREAM;
            if (index >= args.length - 1) {
                System.err.println("'" + cmd + "' needs an argument. Try --help for usage.");
                return null;
            }
            config.argument = args[index + 1];
        }
        else if (cmd.equals("map")) {
            config.command = COMMAND_MAP;
            if (index >= args.length - 1) {
                System.err.println("'" + cmd + "' needs an argument. Try --help for usage.");
                return null;
            }
            config.argument = args[index + 1];
        }
        else if (cmd.equals("event")) {
            config.command = COMMAND_EVENT;
            if (index >= args.length - 1) {
                System.err.println("'" + cmd + "' needs an argument. Try --help for usage.");
                return null;
            }
            config.argument = args[index + 1];
        }
        else if (cmd.equals("sensor")) {
            // sensor takes no argument, so Config.argument stays null for this command.
            config.command = COMMAND_SENSOR;
        }
        else {
            System.err.println("Unknown command '" + cmd + "'. Try --help for usage.");
            return null;
        }
        return config;
    }

    /**
     * Creates and returns a new empty file in the working directory without overwriting anything:
     * it tries map<id>.png, then map<id>_1.png up to map<id>_99.png, returning the first that
     * createNewFile could create. With map 3, if map3.png and map3_1.png already exist, map3_2.png
     * is returned; when all 100 names exist the result is null.
     */
    private static File createDiskFile(String mapId) throws IOException {

        File file = new File("map" + mapId + ".png");
        if (file.createNewFile()) {
            return file;
        }
        for (int i = 1; i < 100; i++) {
            file = new File("map" + mapId + "_" + i + ".png");
            if (file.createNewFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Writes the image into the file chosen by createDiskFile and returns that file's name for the
     * success message, or null when no name was free. The stream is closed in finally even if
     * write throws; the write's IOException still reaches runCommand, while an error from close
     * itself is ignored.
     */
    private static String saveImageToDisk(byte[] pngImage, String mapId)
            throws IOException {

        File file = createDiskFile(mapId);
        if (file == null) {
            System.err.println("error: couldn't get filename");
            return null;
        }
        FileOutputStream fileStream = null;
        try {
            fileStream = new FileOutputStream(file);
            fileStream.write(pngImage);
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file.getName();
    }

    private static int runCommand(Config config) {

        // The engine is created for every command and must be assigned before the switch, because
        // each handler reads mEngine.
        mEngine = new PositioningEngine(config.hostname, config.port, config.username, config.password);

        try {
            switch (config.command) {
                case COMMAND_LIST:
                    return listAllDevices();
                case COMMAND_POS:
                    return printDevicePosition(config.argument);
                case COMMAND_PROPERTIES:
                    return printDeviceProperties(config.argument);
                case COMMAND_BUZZERT201:
                    return sendBuzzerCommandT201(config.argument);
                case COMMAND_BUZZERT301:
                    return sendBuzzerCommandT301(config.argument);
                case COMMAND_STREAM:
                    // "ALL" is compared case-sensitively; any other value, including "all", is
                    // used as a single MAC to filter on.
                    StreamListener listener = new StreamListener();
                    if (config.argument.equals("ALL")) {
                        mEngine.addLocationListener(listener);
                    }
                    else {
                        mEngine.addLocationListener(listener, new String[]{ config.argument });
                    }
                    // The listener is registered before startTracking, then the main thread blocks
                    // until it sees the connection close; an interrupt just ends the wait, and in
                    // both cases the exit status is 0.
                    mEngine.startTracking();
                    try {
                        listener.waitUntilClosed();
                    } catch (InterruptedException e) {
                    }
                    return 0;
                case COMMAND_MAP:
                    byte[] pngImage = getMapImage(config.argument);
                    if (pngImage == null)
                        return 1;
                    String fileName = saveImageToDisk(pngImage, config.argument);
                    if (fileName == null)
                        return 1;
                    System.out.println("Map saved to " + fileName);
                    return 0;
                case COMMAND_EVENT:
                    listener = new StreamListener();
                    // The rule id is parsed as a long and passed as a one-element array, with null
                    // and false for the remaining two parameters.
                    long ruleId = Long.parseLong(config.argument);
                    mEngine.addEventListener(listener, new long[]{ ruleId },
                                             null, false);
                    mEngine.startTracking();
                    try {
                        listener.waitUntilClosed();
                    } catch (InterruptedException e) {
                    }
                    return 0;
                case COMMAND_SENSOR:
                    listener = new StreamListener();
                    mEngine.addSensorMeasurementListener(listener);
                    mEngine.startTracking();
                    try {
                        listener.waitUntilClosed();
                    } catch (InterruptedException e) {
                    }
                    return 0;
                default:
                    System.err.println("error: invalid command");
                    break;
            }
        } catch (EngineException ex) {
            ex.printStackTrace(System.err);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
        // Reached from the default case and after any EngineException or IOException, whose stack
        // trace has already been printed; all of these yield exit status 1.
        return 1;
    }

    /**
     * --help is recognized only as the first argument. The exit status returned by runCommand
     * becomes the process exit code.
     */
    public static void main(String[] args) {

        // System.exit does not return, which also keeps args[0] below from being read on an empty
        // array.
        if (args.length == 0) {
            usage();
            System.exit(1);
        }
        if (args[0].equals("--help")) {
            usage();
            System.exit(0);
        }
        Config config = parseArgs(args);
        if (config == null)
            System.exit(1);

        System.exit(runCommand(config));
    }

    /**
     * One listener type serves the location, event and sensor streams: each callback prints what
     * it receives, and connectionClosed releases the thread blocked in waitUntilClosed. isClosed
     * is read and written only under the instance lock, which makes the change visible to the
     * waiting thread.
     */
    static class StreamListener extends AbstractEngineEventListener
            implements IDeviceLocationListener, ISensorMeasurementListener {

        private boolean isClosed;

        StreamListener() {
            this.isClosed = false;
        }

        /**
         * Setting the flag and calling notifyAll inside the same lock means a close that arrives
         * before waitUntilClosed starts waiting is not lost, because the loop then finds isClosed
         * already true.
         */
        @Override
        public void connectionClosed(Exception reason) {
            System.err.println("Connection closed by server: " + reason);
            synchronized (this) {
                this.isClosed = true;
                this.notifyAll();
            }
        }

        /**
         * The while loop rechecks the flag after every wake-up, so a spurious wake-up does not end
         * the wait; wait releases the lock so connectionClosed can take it.
         */
        synchronized void waitUntilClosed() throws InterruptedException {
            while (!isClosed)
                this.wait();
        }

        @Override
        public void newDeviceLocation(DeviceLocation dl) {
            System.out.println(dl.toString());
        }

        @Override
        public void newEvent(EngineEvent event, Device device,
                             LocationEstimate estimate) {
            // Device and estimate may be null, and each is appended only when present; an event
            // with a device but no estimate prints "<event> --- device: <device>".
            String str = event.toString();
            if (device != null)
                str += " --- device: " + device.toString();
            if (estimate != null)
                str += " --- location: " + estimate.toString();
            System.out.println(str);
        }

        @Override
        public void newTemperatureMeasurement(TemperatureMeasurement tm,
                                              Device device) {
            // String concatenation is used, so a null device prints as "null" instead of throwing.
            System.out.println(tm + " " + device);
        }
    }
}
