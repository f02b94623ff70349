/*
 * Client-side model of a tag menu: a server id, a name, a description and an ordered list of item
 * strings, synchronized with the server through explicit EConnection calls. create, list and get
 * build instances from server responses. The setters and item methods change only local state
 * until save sends the whole menu. setMenuToTag and delete act on the server by id. get returns a
 * NullTagMenu for id 0, whose save and delete do nothing.
 */
package com.sellenia.engine.sdk;

import com.sellenia.common.sdk.EConnection;
import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.common.sdk.EResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagMenu {
    
    /**
     * Used by the factory methods; a menu built here starts with an empty item list.
     */
    private TagMenu(long tagMenuId, String name, String description) {
        mId = tagMenuId;
        mName = name;
        mDescription = description;
    }
    
    /**
     * Protected so NullTagMenu can build a menu from an id alone; name and description stay null.
     */
    protected TagMenu(long tagMenuId) {
        mId = tagMenuId;
        mName = null;
        mDescription = null;
    }

    
    public static TagMenu create(String name, String description, EConnection conn)
        throws EException
    {
        EMsg request = new EMsg();
        request.add("name", name);
        request.add("description", description);
        EResponse response = conn.call("/epe/msg/tagmenucreate", request);
        // The new id comes from the first response message; no items are sent at creation, so the
        // returned menu has none.
        long tagMenuId = response.getFirst().getLong("tagmenuid");
        return new TagMenu(tagMenuId, name, description);
    }

    public static TagMenu[] list(EConnection conn) throws EException {
        EResponse response = conn.call("/epe/msg/tagmenulist");
        EMsg[] msgs = response.get();
        TagMenu[] tagMenus = new TagMenu[msgs.length];
        for (int i = 0; i < tagMenus.length; i++) { 
            // A missing description defaults to "" and missing items default to an empty list.
            tagMenus[i] = new TagMenu(msgs[i].getLong("tagmenuid").longValue(),
                    msgs[i].get("name"), msgs[i].get("description", ""));
            String[] items = msgs[i].getStrings("item", new String[0]);
            for (int index = 0; index < items.length; index++)
                tagMenus[i].addItem(items[index]);
        }
        return tagMenus;
    }
    
    public static TagMenu get(long tagMenuId, EConnection conn)
        throws EException
    {
        // Id 0 skips the server call and yields a menu whose save and delete do nothing.
        if (tagMenuId == 0)
            return new NullTagMenu();
        EMsg msg = conn.call("/epe/msg/tagmenulist?tagmenuid=" + tagMenuId).getFirst();
        TagMenu tagMenu = new TagMenu(tagMenuId,
                msg.get("name"), msg.get("description", ""));
        String[] items = msg.getStrings("item", new String[0]);
        for (int index = 0; index < items.length; index++)
            tagMenu.addItem(items[index]);
        return tagMenu;
    }
 
    public void addItem(String item) {
        mItems.add(item);
    }
    public Iterator getItems() {
        return mItems.iterator();
    }
    public String getItem(int i) {
        // Throws IndexOutOfBoundsException for an i outside 0 to itemCount()-1.
        return mItems.get(i).toString();
    }
    public int itemCount() {
        return mItems.size();
    }
    public void clearItems() {
        mItems.clear();
    }
    public long getId() {
        return mId;
    }
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }
    public String getDescription() {
        return mDescription;
    }
    public void setDescription(String description) {
        mDescription = description;
    }
    
    public void setMenuToTag(String mac, EConnection conn)
        throws EException
    {
        // mac is concatenated into the query string unchanged.
        conn.call("/epe/msg/tagsetmenu?mac=" + mac + "&tagmenuid=" + mId);
    }
    
    public void save(EConnection conn) throws EException {
        EMsg request = new EMsg();
        request.add("tagmenuid", mId);
        request.add("name", mName);
        request.add("description", mDescription);
        // Items go as repeated "item" fields in list order, so the server receives the full
        // current list.
        for (Iterator i = mItems.iterator(); i.hasNext(); )
            request.add("item", i.next().toString());
        conn.call("/epe/msg/tagmenuedit", request);
    }

    public void delete(EConnection conn) throws EException {
        conn.call("/epe/msg/tagmenudelete?tagmenuid=" + mId);
    }

    
    private final long mId;
    private String mName;
    private String mDescription;
    private List mItems = new ArrayList();
    
    /**
     * Returned by get for id 0; its local setters still work, but save and delete never reach the
     * server.
     */
    private static class NullTagMenu extends TagMenu {
        private NullTagMenu() {
            super(0);
        }
        
        public void save(EConnection conn) {}
        public void delete(EConnection conn) {}
    }
}
