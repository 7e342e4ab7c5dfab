/*
 * Holds the fields of one decoded server reply and fills them in readFrom from a JceInputStream,
 * reading each field by its numeric tag in ascending order. Every list and map field is first
 * seeded with one sample entry and handed to the reader, and the reader's return value then
 * replaces the field. When the reply has a non-zero paramCount, paramMap is completed from a table
 * stored in the settings for the current language.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LiteResponse extends Persistable {

    /**
     * These byte-array fields start as empty arrays, so they are non-null before readFrom runs;
     * payload has no initializer.
     */
    public byte[] cookie = new byte[0];
    public byte[] sessionKey = new byte[0];
    public int resultCode;
    public Vector urlList = null;
    public Vector hostList = null;
    public byte[] md5Digest = new byte[0];
    public byte[] sigBytes = new byte[0];
    public byte[] extraBytes = new byte[0];
    public Vector ipList = null;
    public int serverTime;
    public String pageUrl;
    public String title;
    public String reason;
    public byte[] payload;
    public Hashtable paramMap;
    public int paramCount;
    public Hashtable valueMap;
    public int valueCount;
    public Hashtable attrMap;
    public int revisionA;
    public int revisionB;
    public int revisionC;
    public Vector domainList;
    public Vector tagList;
    public Vector versionList;
    private Vector portList;
    private Vector pathList;
    private Vector flagList;
    public int status;
    public Vector cookieList = null;
    public int pageNo;
    public byte[] ticket = new byte[0];
    public int flags;
    public int timeout;
    public byte mode;
    public String nickname;
    public String account;
    public byte level;
    public Vector urlItems;
    public Vector dataItems;
    public int count;
    public int offset;
    public Vector rules;
    public Vector hostRules;
    public Vector blobs;

    public final void readFrom(JceInputStream reader) throws IOException {
        // Tags 0, 53, 80, 82 and 114 are read, but their values are not kept.
        reader.readInt(0, false);
        this.cookie = (byte[]) reader.readBytes((byte) 0, 31, false);
        this.sessionKey = (byte[]) reader.readBytes((byte) 0, 32, false);
        this.resultCode = ((int) reader.readInt(33, false));
        // The sample element's type differs by field: empty strings for most lists, an Integer for
        // flagList, and byte arrays for ipList and blobs.
        this.urlList = new Vector();
        this.urlList.addElement("");
        this.urlList = (Vector) reader.readObject(this.urlList, 34, false);
        this.hostList = new Vector();
        this.hostList.addElement("");
        this.hostList = (Vector) reader.readObject(this.hostList, 35, false);
        this.md5Digest = (byte[]) reader.readBytes((byte) 0, 36, false);
        this.sigBytes = (byte[]) reader.readBytes((byte) 0, 37, false);
        this.extraBytes = (byte[]) reader.readBytes((byte) 0, 38, false);
        this.serverTime = ((int) reader.readInt(50, false));
        this.pageUrl = reader.readString(51, false);
        this.title = reader.readString(52, false);
        reader.readString(53, false);
        reader.readInt(80, false);
        this.reason = reader.readString(81, false);
        reader.readString(82, false);
        this.payload = (byte[]) reader.readBytes((byte) 0, 83, false);
        this.domainList = new Vector();
        this.domainList.addElement("");
        this.domainList = (Vector) reader.readObject(this.domainList, 86, false);
        this.tagList = new Vector();
        this.tagList.addElement("");
        this.tagList = (Vector) reader.readObject(this.tagList, 87, false);
        this.versionList = new Vector();
        this.versionList.addElement("");
        this.versionList = (Vector) reader.readObject(this.versionList, 88, false);
        this.portList = new Vector();
        this.portList.addElement("");
        this.portList = (Vector) reader.readObject(this.portList, 89, false);
        this.pathList = new Vector();
        this.pathList.addElement("");
        this.pathList = (Vector) reader.readObject(this.pathList, 90, false);
        this.flagList = new Vector();
        this.flagList.addElement(new Integer(0));
        this.flagList = (Vector) reader.readObject(this.flagList, 91, false);
        this.status = ((int) reader.readInt(92, false));
        this.cookieList = new Vector();
        this.cookieList.addElement("");
        this.cookieList = (Vector) reader.readObject(this.cookieList, 93, false);
        this.pageNo = ((int) reader.readInt(94, false));
        this.ticket = (byte[]) reader.readBytes((byte) 0, 95, false);
        this.flags = ((int) reader.readInt(96, false));
        this.timeout = ((int) reader.readInt(97, false));
        // mode and level are cast to byte, keeping only the low eight bits of the value read, so
        // 300 would become 44.
        this.mode = ((byte) reader.readInt(98, false));
        this.nickname = reader.readString(99, false);
        this.account = reader.readString(100, false);
        this.level = ((byte) reader.readInt(101, false));
        // The sample pairs an Integer key with a one-string Vector, so attrMap's values are lists
        // of strings.
        this.attrMap = new Hashtable();
        Vector defaultList;
        (defaultList = new Vector(1)).addElement("");
        this.attrMap.put(new Integer(0), defaultList);
        this.attrMap = reader.readMap(this.attrMap, 102, false);
        this.revisionA = ((int) reader.readInt(103, false));
        this.revisionB = ((int) reader.readInt(104, false));
        this.revisionC = ((int) reader.readInt(105, false));
        this.ipList = new Vector();
        this.ipList.addElement(new byte[0]);
        this.ipList = (Vector) reader.readObject(this.ipList, 110, false);
        this.urlItems = new Vector();
        this.urlItems.addElement("");
        this.urlItems = (Vector) reader.readObject(this.urlItems, 111, false);
        this.dataItems = new Vector();
        this.dataItems.addElement("");
        this.dataItems = (Vector) reader.readObject(this.dataItems, 112, false);
        this.count = ((int) reader.readInt(113, false));
        reader.readInt(114, false);
        // Integer keys map to byte arrays here, whereas valueMap below is seeded with a String
        // key.
        this.paramMap = new Hashtable();
        this.paramMap.put(new Integer(0), new byte[0]);
        this.paramMap = reader.readMap(this.paramMap, 115, false);
        this.paramCount = ((int) reader.readInt(116, false));
        // The merge runs only after paramMap has been read and only for language codes 1 and 11;
        // any other code leaves stored null and skips it.
        if (this.paramCount != 0) {
            // Entries missing from the response are taken from the stored table of the current language
            byte[] stored = null;
            if (LanguageSettings.language == 1) {
                stored = SettingsStore.homepage().getBytes(65566);
            } else if (LanguageSettings.language == 11) {
                stored = SettingsStore.homepage().getBytes(65567);
            }

            if (stored != null) {
                Hashtable template = new Hashtable();
                // The stored bytes hold a single map at tag 0, read with the same Integer-to-bytes
                // sample that paramMap uses.
                JceInputStream storedReader = new JceInputStream(stored, 0);
                template.put(new Integer(0), new byte[0]);
                Hashtable storedMap;
                Enumeration keys = (storedMap = storedReader.readMap(template, 0, false)).keys();
                while (keys.hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    // A stored value never replaces one from the reply, e.g. reply keys {1, 2} and
                    // stored keys {2, 3} give {1, 2, 3}, with key 2 kept from the reply.
                    if (!this.paramMap.containsKey(key)) {
                        this.paramMap.put(key, storedMap.get(key));
                    }
                }
            }
        }

        this.valueMap = new Hashtable();
        this.valueMap.put(new String(""), new byte[0]);
        this.valueMap = reader.readMap(this.valueMap, 117, false);
        this.valueCount = ((int) reader.readInt(118, false));
        this.offset = ((int) reader.readInt(119, false));
        this.rules = new Vector();
        this.rules.addElement("");
        this.rules = (Vector) reader.readObject(this.rules, 130, false);
        this.hostRules = new Vector();
        this.hostRules.addElement("");
        this.hostRules = (Vector) reader.readObject(this.hostRules, 131, false);
        this.blobs = new Vector();
        this.blobs.addElement(new byte[1]);
        this.blobs = (Vector) reader.readObject(this.blobs, 132, false);
    }

    public final String getName() {
        return "MTT.LiteRsp";
    }
}
