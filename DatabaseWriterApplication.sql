-- The table that DatabaseWriterApplication keeps current: one row per device MAC.
CREATE TABLE IF NOT EXISTS DEVICE_POSITION (
    MAC VARCHAR(17) PRIMARY KEY,
    POSX INT,
    POSY INT,
    POSTIME TIMESTAMP,
    EVENTTYPE INT,
    MODELID BIGINT,
    MAPID INT,
    ZONEID INT,
    QUALITY INT
);
