package com.sellenia.engine.sdk;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

/** 
 * Map of a site model. 
 */
public class ModelMap {

    private final PositioningEngine mEngine;
    private final long mModelId;
    private final int mId;
    private final String mName;
    private final double mScale;
    /**
     * Integer zone id to ModelZone, in the order addZone() was called. A repeated id replaces the
     * earlier zone.
     */
    private final LinkedHashMap mZones;

    ModelMap(final PositioningEngine engine, final long modelId, final int id, final String name, final double scale) {
        mEngine = engine;
        mModelId = modelId;
        mId = id;
        mName = name;
        mScale = scale;
        mZones = new LinkedHashMap();
    }

    void addZone(final Integer zoneId, final ModelZone zone) {
        mZones.put(zoneId, zone);
    }
    
    /** Returns map id. */
    public int getId() {
        return mId;
    }

    /** Returns map name. */
    public String getName() {
        return mName;
    }

    /** Returns map scale. */
    public double getScale() {
        return mScale;
    }

    /** Returns map image in PNG format. */
    public byte[] getPngMapImage() throws EngineException {
        // This request asks for PNG and reads the body as binary. It returns null when the
        // engine sends no message. Only the first message's "data_b" field is read.
        EMsg[] res = mEngine.call("/epe/mod/mapview?modelid=" + mModelId + "&mapid=" + mId + "&format=png", true);
        if (res == null) {
            return null;
        }
        try {
            return res[0].getBin("data_b");
        }
        catch (EException ex) {
            throw new EngineException("invalid map data", ex);
        }
    }

    /** Returns map image as {@link BufferedImage}.*/
    public BufferedImage renderMapImage() throws EngineException {
        // Unlike getPngMapImage(), this request names no format and reads the body as a message.
        // Any format ImageIO can read is accepted.
        EMsg[] res = mEngine.call("/epe/mod/mapview?modelid=" + mModelId + "&mapid=" + mId);
        if (res == null) {
            return null;
        }
        byte[] data;
        try {
            data = res[0].getBin("data_b");
        }
        catch (EException ex) {
            throw new EngineException("invalid map data", ex);
        }
        BufferedImage im;
        try {
            im = ImageIO.read(new ByteArrayInputStream(data));
        }
        catch (IOException ex) {
            throw new EngineException("image conversion error", ex);
        }
        // ImageIO.read returns null rather than throwing when no reader recognizes the bytes.
        if (im == null) {
            throw new EngineException("image format not recognized");
        }
        // draw onto a white RGB background
        BufferedImage newIm = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
        // A new TYPE_INT_RGB image starts all black. The white fill must happen before drawImage,
        // so transparent map pixels come out white and not black.
        Graphics2D g = newIm.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.drawImage(im, null, 0, 0);
        // This frees only the graphics context. newIm stays usable.
        g.dispose();
        return newIm;
    }

    /** Returns model zone collection. */
    public Collection getZones() {
        return(Collections.unmodifiableCollection(mZones.values()));
    }

    /** Returns {@link ModelZone} by id. */
    public ModelZone getZoneById(final int id) {
        return((ModelZone)mZones.get(new Integer(id)));
    }
    
}
