package com.sellenia.engine.sdk;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Site model.
 */
public class Model {

    private final long mId;
    private final String mName;
    /**
     * Keys are Integer map ids and values are ModelMaps. Insertion order is kept, so getMaps()
     * returns maps in the order addMap() was called.
     */
    private final LinkedHashMap mMaps;

    Model(final long id, final String name) {
        mId = id;
        mName = name;
        mMaps = new LinkedHashMap();
    }

    void addMap(final Integer mapId, final ModelMap map) {
        mMaps.put(mapId, map);
    }

    /** Returns model id. */
    public long getModelId() {
        return mId;
    }

    /** Returns model name. */
    public String getName() {
        return mName;
    }

    /** Returns {@link Collection} of {@link ModelMap}s belonging to this {@link Model}. */
    public Collection getMaps() {
        return(Collections.unmodifiableCollection(mMaps.values()));
    }

    /** Returns {@link ModelMap} by map id. */
    public ModelMap getMapById(final int id) {
        // The id is boxed to match the Integer keys. Unknown ids return null.
        return((ModelMap)mMaps.get(new Integer(id)));
    }

}
