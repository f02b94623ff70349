/*
 * Copies live device locations from a positioning engine into a database table, one row per MAC.
 * main loads a properties file from the working directory, the constructor opens a JDBC connection
 * from it, and start connects to the engine, registers a DbUpdater and starts tracking. For each
 * location, DbUpdater selects the row for that MAC through an updatable result set and either
 * updates it or inserts a new row, writing only the columns whose names are configured. The single
 * connection is opened once and used for every update.
 */
package com.sellenia.engine.sdk.examples;

import com.sellenia.engine.sdk.DeviceLocation;
import com.sellenia.engine.sdk.EngineException;
import com.sellenia.engine.sdk.IDeviceLocationListener;
import com.sellenia.engine.sdk.PositioningEngine;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

public class DatabaseWriterApplication {

    static {
        System.setProperty("org.apache.commons.logging.Log",
                           "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
                           "true");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
                           "warn");
    }

    /**
     * Read as a relative path, so the file must sit in the process's working directory.
     */
    static final String PROPERTIES = "DatabaseWriterApplication.properties";

    final Properties mProperties;

    final Connection mConnection;

    /**
     * The configured driver class is loaded only when jdbcdriver is set, which lets it register
     * with DriverManager; dburl is required, while dbuser and dbpasswd may be absent and are then
     * passed as null.
     */
    private final Connection getConnection()
            throws ClassNotFoundException, SQLException {
        String jdbcDriver = mProperties.getProperty("jdbcdriver");
        if (jdbcDriver != null) {
            Class.forName(jdbcDriver);
        }
        String dbUrl = mProperties.getProperty("dburl");
        if (dbUrl == null) {
            throw new RuntimeException("property 'dburl' missing");
        }
        return DriverManager.getConnection(dbUrl,
                                           mProperties.getProperty("dbuser"),
                                           mProperties.getProperty("dbpasswd"));
    }

    DatabaseWriterApplication(Properties properties)
            throws SQLException, ClassNotFoundException {

        mProperties = properties;

        // Must follow the assignment of mProperties, since getConnection reads it.
        mConnection = getConnection();
    }

    /**
     * Column names are fixed at construction: table and colmac are required, and every other
     * column is optional and skipped on write when its property is unset.
     */
    class DbUpdater implements IDeviceLocationListener {

        private final String mColMac;
        private final String mColX;
        private final String mColY;
        private final String mColTimeStamp;
        private final String mColEventType;
        private final String mColModelId;
        private final String mColMapId;
        private final String mColZoneId;
        private final String mColQuality;

        private final PreparedStatement mSelectStmt;

        DbUpdater() throws SQLException {

            String table = mProperties.getProperty("table");
            String colMac = mProperties.getProperty("colmac");
            if (table == null) {
                throw new RuntimeException("property 'table' missing");
            }
            if (colMac == null) {
                throw new RuntimeException("property 'colmac' missing");
            }
            mColMac = colMac;

            mColX = mProperties.getProperty("colx");
            mColY = mProperties.getProperty("coly");
            mColTimeStamp = mProperties.getProperty("coltimestamp");
            mColEventType = mProperties.getProperty("coleventtype");
            mColModelId = mProperties.getProperty("colmodelid");
            mColMapId = mProperties.getProperty("colmapid");
            mColZoneId = mProperties.getProperty("colzoneid");
            mColQuality = mProperties.getProperty("colquality");

            // Table and column names cannot be bind parameters, so they are concatenated from the
            // properties; only the MAC value is bound.
            String selectSql = "SELECT * FROM " + table + " WHERE " + colMac
                    + " = ?";

            // A scrollable, updatable result set is requested so that the query result can be
            // edited in place or used to insert a row; the JDBC driver must support
            // CONCUR_UPDATABLE for this table.
            mSelectStmt = mConnection.prepareStatement(selectSql,
                                                       ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                       ResultSet.CONCUR_UPDATABLE);
        }

        /**
         * Copies the location's fields into the current row of rs, which is either the matched row
         * or the insert row. The MAC is always written; the boxed values go through updateObject
         * so a null becomes SQL NULL, and the timestamp is wrapped with Timestamp's millisecond
         * constructor.
         */
        private final void updateRow(ResultSet rs, DeviceLocation dl)
                throws SQLException {

            rs.updateString(mColMac, dl.getMAC());
            if (mColX != null) {
                rs.updateObject(mColX, dl.getX());
            }
            if (mColY != null) {
                rs.updateObject(mColY, dl.getY());
            }
            if (mColTimeStamp != null) {
                Timestamp ts = new Timestamp(dl.getTimeStamp());
                rs.updateTimestamp(mColTimeStamp, ts);
            }
            if (mColEventType != null) {
                rs.updateInt(mColEventType, dl.getEventType());
            }
            if (mColModelId != null) {
                rs.updateObject(mColModelId, dl.getModelId());
            }
            if (mColMapId != null) {
                rs.updateObject(mColMapId, dl.getMapId());
            }
            if (mColZoneId != null) {
                rs.updateObject(mColZoneId, dl.getZoneId());
            }
            if (mColQuality != null) {
                rs.updateObject(mColQuality, dl.getQuality());
            }
        }

        /**
         * Updates or inserts by MAC: if the select finds a row, the first match is changed and
         * written back with updateRow; otherwise the cursor moves to the insert row, is filled and
         * added with insertRow. The same prepared statement is reused on every call by rebinding
         * parameter 1.
         */
        private final void updateDb(DeviceLocation deviceLocation)
                throws SQLException {
            String mac = deviceLocation.getMAC();

            mSelectStmt.setString(1, mac);
            ResultSet rs = mSelectStmt.executeQuery();
            if (rs.next()) {
                updateRow(rs, deviceLocation);
                rs.updateRow();
            }
            else {
                rs.moveToInsertRow();
                updateRow(rs, deviceLocation);
                rs.insertRow();
            }
        }

        /**
         * SQL errors are printed and swallowed so that one failed write does not stop later
         * locations from being processed.
         */
        @Override
        public void newDeviceLocation(DeviceLocation deviceLocation) {
            try {
                updateDb(deviceLocation);
            } catch (SQLException e) {
                System.err.println("SQL error: " + e);
            }
        }

        /**
         * Ends the process with status 1, so the application stops as soon as the engine
         * connection is lost.
         */
        @Override
        public void connectionClosed(Exception reason) {
            System.err.println("Engine connection closed, reason: " + reason);
            System.exit(1);
        }
    }

    void start() throws SQLException, EngineException {

        // Engine settings default to localhost, port 8550 and admin/admin when their properties
        // are absent; a non-numeric engineport throws NumberFormatException.
        String engineHost = mProperties.getProperty("enginehost", "localhost");
        int enginePort = Integer.parseInt(mProperties.getProperty("engineport",
                                                                  "8550"));
        String engineUser = mProperties.getProperty("engineuser", "admin");
        String enginePasswd = mProperties.getProperty("enginepasswd", "admin");

        PositioningEngine engine = new PositioningEngine(engineHost, enginePort, engineUser, enginePasswd);

        // DbUpdater's constructor checks table and colmac and prepares the select, so a missing
        // property fails here, before tracking starts.
        engine.addLocationListener(new DbUpdater());

        engine.startTracking();
    }

    public static void main(String[] args) throws IOException,
            ClassNotFoundException, SQLException, EngineException {

        Properties properties = new Properties();

        // The stream is closed in finally even if load throws; a missing file ends main with an
        // IOException.
        FileInputStream stream = new FileInputStream(PROPERTIES);
        try {
            properties.load(stream);
        } finally {
            stream.close();
        }
        DatabaseWriterApplication dba = new DatabaseWriterApplication(properties);

        dba.start();
    }
}
