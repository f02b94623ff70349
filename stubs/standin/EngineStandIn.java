/*
 * Engine stand-in: NOT the positioning engine. A plain replacement for the engine server and the
 * tags it tracks, so that the SDK and its example programs run here. It answers the requests that
 * the SDK sends, keeps its state in memory, shows the commands sent to tags on standard output
 * ("MAC <- cmd") and is fed tag reports by hand through /stub/scan and /stub/event.
 */
package standin;

import com.sellenia.common.sdk.EMsg;
import com.sellenia.common.sdk.EMsgEncoder;
import com.sellenia.common.sdk.EMsgKeyValueParser;
import com.sellenia.common.sdk.EMsgProperty;
import com.sellenia.common.sdk.EMsgXmlParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class EngineStandIn {

    private static final String BASIC_AUTH = "Basic "
                    + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

    private final HttpServer mServer;
    private final boolean mKeyValue;
    private final KerberosStandIn mKerberos;

    private final List<EMsg> mModels = new ArrayList<EMsg>();
    private final List<EMsg> mMaps = new ArrayList<EMsg>();
    private final List<EMsg> mZones = new ArrayList<EMsg>();
    private final Map<String, Tag> mTags = new LinkedHashMap<String, Tag>();
    private final Map<String, EMsg> mGroups = new LinkedHashMap<String, EMsg>();
    private final Map<String, EMsg> mRules = new LinkedHashMap<String, EMsg>();
    private final Map<String, EMsg> mMenus = new LinkedHashMap<String, EMsg>();
    private final List<Record> mHistory = new ArrayList<Record>();
    private final List<Stream> mStreams = new ArrayList<Stream>();
    private final List<String> mDisplay = new ArrayList<String>();
    private long mNextId = 100;

    /** A tag of the site file and what it last reported. */
    private static class Tag {
        EMsg mSite;
        Map<String, String> mPos = new LinkedHashMap<String, String>();
        Set<String> mGroups = new HashSet<String>();
        String mMenuId = "0";
    }

    /** A message with the attributes that stream and history filters match. */
    private static class Record {
        EMsg mMsg;
        Map<String, Collection<String>> mAttrs = new HashMap<String, Collection<String>>();
    }

    /** An open stream: its path, the filters of its request and its response body. */
    private static class Stream {
        String mPath;
        Map<String, List<String>> mFilters;
        HttpExchange mExchange;
    }

    private static class NotFound extends Exception {
        NotFound(String what) {
            super(what);
        }
    }

    /**
     * Starts on the loopback address; port 0 takes a free one. With negotiate, a Kerberos KDC is
     * started in workDir and requests need a Negotiate token instead of Basic authentication.
     */
    public EngineStandIn(int port, File siteFile, boolean keyValue, boolean negotiate, File workDir)
                    throws Exception {
        mKeyValue = keyValue;
        loadSite(siteFile);
        mKerberos = negotiate ? new KerberosStandIn(workDir) : null;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Ends every open stream and stops serving. */
    public void stop() {
        synchronized (this) {
            for (Stream stream : mStreams) {
                stream.mExchange.close();
            }
            mStreams.clear();
        }
        mServer.stop(0);
        if (mKerberos != null) {
            mKerberos.stop();
        }
    }

    /** The lines shown on the tags' displays so far. */
    public synchronized List<String> display() {
        return new ArrayList<String>(mDisplay);
    }

    /** The number of streams open now. */
    public synchronized int openStreams() {
        return mStreams.size();
    }

    private void loadSite(File siteFile) throws Exception {
        EMsg[] lines;
        InputStream in = new FileInputStream(siteFile);
        try {
            lines = EMsgXmlParser.parse(in, "site");
        }
        finally {
            in.close();
        }
        for (EMsg line : lines) {
            String type = line.getMsgType();
            if (type.equals("MODEL")) {
                mModels.add(line);
            }
            else if (type.equals("MAP")) {
                mMaps.add(line);
            }
            else if (type.equals("ZONE")) {
                mZones.add(line);
            }
            else if (type.equals("TAG")) {
                Tag tag = new Tag();
                tag.mSite = line;
                mTags.put(line.get("mac"), tag);
            }
        }
    }

    // HTTP --

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/epe/") && !authorized(ex)) {
                ex.getResponseHeaders().add("WWW-Authenticate",
                                mKerberos != null ? "Negotiate" : "Basic realm=\"engine\"");
                reply(ex, 401, "text/plain", new byte[0]);
                return;
            }
            Map<String, List<String>> params = params(ex, body);
            if (path.endsWith("stream")) {
                openStream(ex, path, params);
                return;
            }
            if (path.equals("/epe/mod/mapview") && "png".equals(first(params, "format")) && !mKeyValue) {
                reply(ex, 200, "image/png", mapImage(params));
                return;
            }
            EMsg[] answer = answer(path, params);
            if (mKeyValue) {
                reply(ex, 200, "text/plain; charset=utf-8", EMsgEncoder.encode(answer));
            }
            else {
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n"
                                + EMsgEncoder.encodeXML(answer) + "</response>\n";
                reply(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (NotFound e) {
            reply(ex, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return false;
        }
        if (mKerberos == null) {
            return auth.equals(BASIC_AUTH);
        }
        return auth.startsWith("Negotiate ")
                        && mKerberos.accept(Base64.getDecoder().decode(auth.substring(10).trim()));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Parameters of the query string and of the posted messages; a repeated name is a list. */
    private Map<String, List<String>> params(HttpExchange ex, byte[] body) throws Exception {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
            }
        }
        if (body.length > 0) {
            EMsg[] msgs = mKeyValue ? EMsgKeyValueParser.parse(new ByteArrayInputStream(body))
                            : EMsgXmlParser.parse(new ByteArrayInputStream(body), "request");
            for (EMsg msg : msgs) {
                for (Iterator it = msg.iterator(); it.hasNext();) {
                    EMsgProperty prop = (EMsgProperty)it.next();
                    List<String> values = params.computeIfAbsent(prop.getKey(), k -> new ArrayList<String>());
                    if (prop.getValue() instanceof String[]) {
                        values.addAll(Arrays.asList((String[])prop.getValue()));
                    }
                    else {
                        values.add(String.valueOf(prop.getValue()));
                    }
                }
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    private static List<String> all(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    // Requests --

    private synchronized EMsg[] answer(String path, Map<String, List<String>> p) throws Exception {
        List<EMsg> out = new ArrayList<EMsg>();
        switch (path) {
        case "/epe/pos/taglist":
            tagList(p, out);
            break;
        case "/epe/mod/modelgetactive":
            for (EMsg model : mModels) {
                if ("true".equals(model.get("active", ""))) {
                    out.add(model("MODEL", "modelid", model.get("modelid"), "name", model.get("name")));
                }
            }
            break;
        case "/epe/mod/modellist":
            for (EMsg model : mModels) {
                if (model.get("modelid").equals(first(p, "modelid"))) {
                    out.add(model("MODEL", "modelid", model.get("modelid"), "name", model.get("name")));
                }
            }
            break;
        case "/epe/mod/modelbrowse":
            modelBrowse(first(p, "modelid"), out);
            break;
        case "/epe/mod/mapview":
            EMsg view = new EMsg("MAPVIEW");
            view.add("data_b", mapImage(p));
            out.add(view);
            break;
        case "/epe/cfg/tagcommandadd":
            show(tagById(first(p, "tagid")), first(p, "cmd"));
            break;
        case "/epe/cfg/taggetcapabilities":
            Tag capTag = mTags.get(first(p, "mac"));
            if (capTag != null) {
                EMsg caps = new EMsg("CAPABILITY");
                caps.add("capability", capTag.mSite.getStrings("capability", new String[0]));
                out.add(caps);
            }
            break;
        case "/epe/cfg/taggrouplist":
            out.addAll(mGroups.values());
            break;
        case "/epe/cfg/taggroupcreate":
            groupChanged(create("TAGGROUP", "taggroupid", mGroups, p, out).get("taggroupid"), "create");
            break;
        case "/epe/cfg/taggroupdelete":
            String deleted = found(mGroups, first(p, "taggroupid"));
            mGroups.remove(deleted);
            for (Tag tag : mTags.values()) {
                tag.mGroups.remove(deleted);
            }
            groupChanged(deleted, "delete");
            break;
        case "/epe/cfg/tagaddtogroups":
        case "/epe/cfg/tagremovefromgroups":
            Tag member = tag(first(p, "mac"));
            boolean adding = path.endsWith("addtogroups");
            for (String id : all(p, "taggroupid")) {
                found(mGroups, id);
                if (adding) {
                    member.mGroups.add(id);
                }
                else {
                    member.mGroups.remove(id);
                }
                groupChanged(id, adding ? "addtag" : "removetag");
            }
            break;
        case "/epe/eve/rulecreate":
            EMsg rule = create("RULE", "ruleid", mRules, p, out);
            rule.add("label", first(p, "label"));
            rule.add("status", "ACTIVE");
            if (first(p, "scanreason") != null) {
                rule.add("scanreason", first(p, "scanreason"));
            }
            if (first(p, "enterzoneid") != null) {
                rule.add("enterzoneid", first(p, "enterzoneid"));
            }
            break;
        case "/epe/eve/rulelist":
            select(mRules.values(), p, "label", out);
            break;
        case "/epe/eve/ruledelete":
            EMsg old = mRules.get(found(mRules, first(p, "ruleid")));
            EMsg copy = new EMsg("RULE");
            for (Iterator it = old.iterator(); it.hasNext();) {
                EMsgProperty prop = (EMsgProperty)it.next();
                copy.add(prop.getKey(), prop.getKey().equals("status") ? "DELETED" : (String)prop.getValue());
            }
            mRules.put(old.get("ruleid"), copy);
            break;
        case "/epe/eve/rulepurge":
            mRules.remove(found(mRules, first(p, "ruleid")));
            break;
        case "/epe/eve/historylist":
            history(p, out);
            break;
        case "/epe/msg/tagmenucreate":
            create("TAGMENU", "tagmenuid", mMenus, p, out);
            break;
        case "/epe/msg/tagmenulist":
            select(mMenus.values(), p, "tagmenuid", out);
            break;
        case "/epe/msg/tagmenuedit":
            String edited = found(mMenus, first(p, "tagmenuid"));
            EMsg newMenu = model("TAGMENU", "tagmenuid", edited, "name", first(p, "name"));
            newMenu.add("description", first(p, "description"));
            for (String item : all(p, "item")) {
                newMenu.add("item", item);
            }
            mMenus.put(edited, newMenu);
            break;
        case "/epe/msg/tagmenudelete":
            mMenus.remove(found(mMenus, first(p, "tagmenuid")));
            break;
        case "/epe/msg/tagsetmenu":
            Tag menuTag = tag(first(p, "mac"));
            String setId = first(p, "tagmenuid");
            if (!"0".equals(setId)) {
                found(mMenus, setId);
            }
            menuTag.mMenuId = setId;
            show(menuTag, "menu " + setId);
            break;
        case "/stub/scan":
            scan(p);
            break;
        case "/stub/event":
            relayEvent(p);
            break;
        default:
            throw new NotFound(path);
        }
        return out.toArray(new EMsg[out.size()]);
    }

    /** Keeps and answers a new message with a new id and the request's name and description. */
    private EMsg create(String type, String idKey, Map<String, EMsg> map, Map<String, List<String>> p,
                    List<EMsg> out) {
        EMsg msg = model(type, idKey, nextId(), "name", first(p, "name"));
        msg.add("description", first(p, "description"));
        map.put(msg.get(idKey, null), msg);
        out.add(msg);
        return msg;
    }

    /** Adds the messages whose field has the request's value, or all when the request gives none. */
    private static void select(Collection<EMsg> msgs, Map<String, List<String>> p, String key, List<EMsg> out) {
        for (EMsg each : msgs) {
            if (first(p, key) == null || first(p, key).equals(each.get(key, null))) {
                out.add(each);
            }
        }
    }

    private static <T> String found(Map<String, T> map, String id) throws NotFound {
        if (id == null || !map.containsKey(id)) {
            throw new NotFound("unknown id " + id);
        }
        return id;
    }

    private Tag tag(String mac) throws NotFound {
        if (mac == null || !mTags.containsKey(mac)) {
            throw new NotFound("unknown mac " + mac);
        }
        return mTags.get(mac);
    }

    private String nextId() {
        return Long.toString(mNextId++);
    }

    private static EMsg model(String type, String idKey, String id, String nameKey, String name) {
        EMsg msg = new EMsg(type);
        msg.add(idKey, id);
        msg.add(nameKey, name);
        return msg;
    }

    private void show(Tag tag, String command) {
        String line = tag.mSite.get("mac", "") + " <- " + command;
        mDisplay.add(line);
        System.out.println(line);
    }

    private Tag tagById(String tagId) throws NotFound {
        for (Tag tag : mTags.values()) {
            if (Long.toString(tagId(tag.mSite.get("mac", ""))).equals(tagId)) {
                return tag;
            }
        }
        throw new NotFound("unknown tag id " + tagId);
    }

    /** The MAC's 48 bits as one number. */
    private static long tagId(String mac) {
        return Long.parseLong(mac.replace(":", ""), 16);
    }

    private void tagList(Map<String, List<String>> p, List<EMsg> out) {
        int pageSize = first(p, "pagesize") == null ? Integer.MAX_VALUE : Integer.parseInt(first(p, "pagesize"));
        for (Tag tag : mTags.values()) {
            if (out.size() < pageSize
                            && matches(p, "mac", Collections.singleton(tag.mSite.get("mac", "")))
                            && matches(p, "mapid", Collections.singleton(tag.mPos.get("posmapid")))
                            && matches(p, "zoneid", Collections.singleton(tag.mPos.get("poszoneid")))
                            && matches(p, "taggroupid", tag.mGroups)
                            && matches(p, "tagmenuid", Collections.singleton(tag.mMenuId))) {
                out.add(tagMessage(tag));
            }
        }
    }

    /** True when the request gives no value of this kind, or one of the given values. */
    private static boolean matches(Map<String, List<String>> p, String kind, Collection<String> values) {
        List<String> wanted = p.get(kind);
        return wanted == null || !Collections.disjoint(wanted, values);
    }

    private static EMsg tagMessage(Tag tag) {
        EMsg msg = new EMsg("TAG");
        msg.add("mac", tag.mSite.get("mac", ""));
        msg.add("name", tag.mSite.get("name", ""));
        msg.add("type", tag.mSite.get("type", ""));
        for (Map.Entry<String, String> entry : tag.mPos.entrySet()) {
            msg.add(entry.getKey(), entry.getValue());
        }
        return msg;
    }

    private void modelBrowse(String modelId, List<EMsg> out) throws Exception {
        boolean known = false;
        for (EMsg model : mModels) {
            known |= model.get("modelid").equals(modelId);
        }
        if (!known) {
            throw new NotFound("unknown model " + modelId);
        }
        Set<String> mapIds = new HashSet<String>();
        for (EMsg map : mMaps) {
            if (map.get("modelid").equals(modelId)) {
                EMsg msg = model("MAP", "mapid", map.get("mapid"), "mapname", map.get("mapname"));
                msg.add("scale", map.get("scale"));
                out.add(msg);
                mapIds.add(map.get("mapid"));
            }
        }
        for (EMsg zone : mZones) {
            if (mapIds.contains(zone.get("mapid"))) {
                EMsg msg = model("ZONE", "zoneid", zone.get("zoneid"), "zonename", zone.get("zonename"));
                msg.add("mapid", zone.get("mapid"));
                msg.add("polygon", zone.get("polygon"));
                out.add(msg);
            }
        }
    }

    private synchronized EMsg findMap(String modelId, String mapId) throws Exception {
        for (EMsg map : mMaps) {
            if (map.get("mapid").equals(mapId) && (modelId == null || map.get("modelid").equals(modelId))) {
                return map;
            }
        }
        throw new NotFound("unknown map " + mapId);
    }

    /** A blank PNG of the map's width and height. */
    private byte[] mapImage(Map<String, List<String>> p) throws Exception {
        EMsg map = findMap(first(p, "modelid"), first(p, "mapid"));
        BufferedImage image = new BufferedImage(map.getInt("width").intValue(),
                        map.getInt("height").intValue(), BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // Tag reports and events --

    private void scan(Map<String, List<String>> p) throws Exception {
        Tag tag = tag(first(p, "mac"));
        EMsg map = findMap(null, first(p, "posmapid"));
        int x = Integer.parseInt(first(p, "posx"));
        int y = Integer.parseInt(first(p, "posy"));
        String oldZone = tag.mPos.get("poszoneid");
        EMsg zone = null;
        for (EMsg each : mZones) {
            if (each.get("mapid").equals(map.get("mapid")) && contains(each.get("polygon"), x, y)) {
                zone = each;
                break;
            }
        }
        String reason = first(p, "posreason");
        Map<String, String> pos = new LinkedHashMap<String, String>();
        pos.put("postime", Long.toString(System.currentTimeMillis()));
        pos.put("posreason", reason);
        pos.put("posx", Integer.toString(x));
        pos.put("posy", Integer.toString(y));
        pos.put("posmodelid", map.get("modelid"));
        pos.put("posmapid", map.get("mapid"));
        pos.put("posmapname", map.get("mapname"));
        pos.put("poszoneid", zone == null ? "0" : zone.get("zoneid"));
        if (zone != null) {
            pos.put("poszonename", zone.get("zonename"));
        }
        pos.put("posquality", first(p, "posquality") == null ? "100" : first(p, "posquality"));
        pos.put("posfilter", first(p, "posfilter") == null ? "PASS" : first(p, "posfilter"));
        for (String optional : new String[] { "battery", "menuitem" }) {
            if (first(p, optional) != null) {
                pos.put(optional, first(p, optional));
            }
        }
        tag.mPos = pos;

        Record location = new Record();
        location.mMsg = tagMessage(tag);
        location.mAttrs.put("mac", Collections.singleton(tag.mSite.get("mac", "")));
        location.mAttrs.put("taggroupid", tag.mGroups);
        location.mAttrs.put("zoneid", Collections.singleton(pos.get("poszoneid")));
        location.mAttrs.put("scanreason", Collections.singleton(reason));
        send("/epe/pos/locationstream", location);

        if (first(p, "temperature") != null) {
            Record sensor = new Record();
            sensor.mMsg = model("SENSOR", "mac", tag.mSite.get("mac", ""), "name", tag.mSite.get("name", ""));
            sensor.mMsg.add("type", tag.mSite.get("type", ""));
            sensor.mMsg.add("time", pos.get("postime"));
            sensor.mMsg.add("reason", reason);
            sensor.mMsg.add("datatype", "TEMP_C");
            sensor.mMsg.add("datavalue", first(p, "temperature"));
            send("/epe/sensor/sensorstream", sensor);
        }

        for (EMsg rule : new ArrayList<EMsg>(mRules.values())) {
            if (!rule.get("status").equals("ACTIVE")) {
                continue;
            }
            String reasons = rule.get("scanreason", null);
            if (reasons != null && Arrays.asList(reasons.split(",")).contains(reason)) {
                EMsg event = deviceEvent("SCAN", rule, tag);
                if (pos.containsKey("menuitem")) {
                    event.add("menuitem", pos.get("menuitem"));
                }
                if (pos.containsKey("battery")) {
                    event.add("batterylevel", pos.get("battery"));
                }
                raise(event);
            }
            String enter = rule.get("enterzoneid", null);
            if (enter != null && zone != null && !zone.get("zoneid").equals(oldZone)
                            && (enter.equals("any") || enter.equals(zone.get("zoneid")))) {
                EMsg event = deviceEvent("ZONEENTERED", rule, tag);
                event.add("oldzoneid", oldZone == null ? "0" : oldZone);
                raise(event);
            }
        }
    }

    /** An event of a rule about a tag, with the tag's position. */
    private static EMsg deviceEvent(String type, EMsg rule, Tag tag) throws Exception {
        EMsg event = model(type, "ruleid", rule.get("ruleid"), "mac", tag.mSite.get("mac", ""));
        event.add("name", tag.mSite.get("name", ""));
        event.add("type", tag.mSite.get("type", ""));
        for (Map.Entry<String, String> entry : tag.mPos.entrySet()) {
            if (!entry.getKey().equals("posfilter") && !entry.getKey().equals("battery")
                            && !entry.getKey().equals("menuitem")) {
                event.add(entry.getKey(), entry.getValue());
            }
        }
        return event;
    }

    private static boolean contains(String polygon, int x, int y) {
        Path2D.Double path = new Path2D.Double();
        String[] points = polygon.split(";");
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            if (i == 0) {
                path.moveTo(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
            else {
                path.lineTo(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
        }
        path.closePath();
        return path.contains(x, y);
    }

    private void groupChanged(String groupId, String action) {
        EMsg event = model("TAGGROUPCHANGED", "ruleid", "0", "taggroupid", groupId);
        event.add("action", action);
        raise(event);
    }

    /** Relays an event of any type with the given fields. */
    private void relayEvent(Map<String, List<String>> p) {
        EMsg event = new EMsg(first(p, "type"));
        event.add("ruleid", first(p, "ruleid") == null ? "0" : first(p, "ruleid"));
        for (Map.Entry<String, List<String>> entry : p.entrySet()) {
            if (!entry.getKey().equals("type") && !entry.getKey().equals("ruleid")) {
                for (String value : entry.getValue()) {
                    event.add(entry.getKey(), value);
                }
            }
        }
        raise(event);
    }

    /** Records the event for the history and sends it to the event streams that match. */
    private void raise(EMsg event) {
        if (!event.containsKey("eventtime")) {
            event.add("eventtime", System.currentTimeMillis());
        }
        String ruleId = event.get("ruleid", "0");
        Record record = new Record();
        record.mMsg = event;
        record.mAttrs.put("ruleid", Collections.singleton(ruleId));
        EMsg rule = mRules.get(ruleId);
        if (rule != null) {
            record.mAttrs.put("label", Collections.singleton(rule.get("label", "")));
        }
        if (ruleId.equals("0")) {
            record.mAttrs.put("class", Collections.singleton("system"));
        }
        String mac = event.get("mac", null);
        if (mac != null) {
            record.mAttrs.put("mac", Collections.singleton(mac));
            record.mAttrs.put("tagid", Collections.singleton(Long.toString(tagId(mac))));
        }
        mHistory.add(record);
        send("/epe/eve/eventstream", record);
    }

    private void history(Map<String, List<String>> p, List<EMsg> out) throws Exception {
        long since = first(p, "since") == null ? Long.MIN_VALUE : Long.parseLong(first(p, "since"));
        long until = first(p, "until") == null ? Long.MAX_VALUE : Long.parseLong(first(p, "until"));
        for (Record record : mHistory) {
            long time = record.mMsg.getLong("eventtime").longValue();
            if (time >= since && time <= until && matches(p, record, "ruleid", "class", "label", "tagid", "mac")) {
                out.add(record.mMsg);
            }
        }
        if (first(p, "numlatest") != null) {
            int latest = Integer.parseInt(first(p, "numlatest"));
            while (out.size() > latest) {
                out.remove(0);
            }
        }
    }

    /** True when each of the kinds that the filters give matches one of the record's values. */
    private static boolean matches(Map<String, List<String>> filters, Record record, String... kinds) {
        for (String kind : kinds) {
            Collection<String> values = record.mAttrs.get(kind);
            if (!matches(filters, kind, values == null ? Collections.<String>emptySet() : values)) {
                return false;
            }
        }
        return true;
    }

    // Streams --

    private void openStream(HttpExchange ex, String path, Map<String, List<String>> params) throws IOException {
        if (!path.equals("/epe/pos/locationstream") && !path.equals("/epe/eve/eventstream")
                        && !path.equals("/epe/sensor/sensorstream")) {
            reply(ex, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Stream stream = new Stream();
        stream.mPath = path;
        stream.mFilters = params;
        stream.mExchange = ex;
        // Registered before the client sees the answer, so no report after it is missed.
        synchronized (this) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            // An empty line at once: the client waits for the first bytes of the body, and the
            // parser skips blank lines between messages.
            ex.getResponseBody().write("\r\n".getBytes(StandardCharsets.UTF_8));
            ex.getResponseBody().flush();
            mStreams.add(stream);
        }
    }

    /** Writes the message to each open stream of the path whose filters match it. */
    private void send(String path, Record record) {
        byte[] bytes = EMsgEncoder.encode(record.mMsg);
        for (Iterator<Stream> it = mStreams.iterator(); it.hasNext();) {
            Stream stream = it.next();
            if (!stream.mPath.equals(path)
                            || !matches(stream.mFilters, record, stream.mFilters.keySet().toArray(new String[0]))) {
                continue;
            }
            try {
                OutputStream out = stream.mExchange.getResponseBody();
                out.write(bytes);
                out.flush();
            }
            catch (IOException e) {
                // the client has gone
                stream.mExchange.close();
                it.remove();
            }
        }
    }

    /**
     * Options: [port] [site file] [--keyvalue] [--negotiate]. The defaults are 8550 and
     * stubs/site.xml; the Kerberos files of --negotiate go to target/kdc.
     */
    public static void main(String[] args) throws Exception {
        int port = 8550;
        File site = new File("stubs/site.xml");
        boolean keyValue = false;
        boolean negotiate = false;
        for (String arg : args) {
            if (arg.equals("--keyvalue")) {
                keyValue = true;
            }
            else if (arg.equals("--negotiate")) {
                negotiate = true;
            }
            else if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            }
            else {
                site = new File(arg);
            }
        }
        EngineStandIn standIn = new EngineStandIn(port, site, keyValue, negotiate, new File("target/kdc"));
        System.out.println("Engine stand-in on port " + standIn.getPort() + (keyValue ? ", key-value" : ", XML")
                        + (negotiate ? ", Negotiate" : ", Basic admin/admin"));
    }
}
