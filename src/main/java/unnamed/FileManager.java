package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileManager {
    /**
     * Last id handed out. openFile pre-increments it, so the first id is 1 and -1 stays free as
     * the failure value.
     */
    private static int lastId = 0;
    /**
     * Open entries are keyed by the decimal string of their id. openFile refuses a fifth entry, so
     * at most four connections are held.
     */
    private static Hashtable openFiles = new Hashtable(4);
    /**
     * Free-space reservation in bytes, set by makeUniqueName. The value -1 turns off the status
     * check in listFiles.
     */
    private static long reservedBytes = -1L;

    /**
     * Splits at the last '.' (char 46) into a base and a lower-cased extension. A dot at index 0,
     * or no dot, gives the whole name and an empty extension. Example: "Photo.JPG" gives
     * {"Photo","jpg"}, ".profile" gives {".profile",""} and "a." gives {"a",""}.
     */
    public static String[] splitExtension(String name) {
        String[] parts = new String[2];
        int dot;
        if ((dot = name.lastIndexOf(46)) > 0) {
            parts[0] = name.substring(0, dot);
            if (dot + 1 < name.length()) {
                parts[1] = name.substring(dot + 1);
            } else {
                parts[1] = "";
            }
        } else {
            parts[0] = name;
            parts[1] = "";
        }
        parts[1] = parts[1].toLowerCase();
        return parts;
    }

    /**
     * Returns null for -1, which is the failure id of openFile, and for any id not in the table.
     */
    private static OpenFileEntry findFile(int id) {
        if (id == -1) {
            return null;
        }
        return (OpenFileEntry) openFiles.get(String.valueOf(id));
    }

    /**
     * Deletes through the open connection, then closes it and forgets the entry. If delete or
     * close throws, the entry stays registered and false is returned.
     */
    public static boolean deleteFile(int id) {
        OpenFileEntry entry;
        if ((entry = findFile(id)) != null) {
            try {
                entry.connection.delete();
                entry.close();
                openFiles.remove(String.valueOf(id));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns a new id, or -1 in four cases: both parts are empty, four files are already open,
     * the same URL is already open, or opening fails. A missing target is created, as a directory
     * when name is empty and as a file otherwise. mode goes to Connector.open unchanged.
     */
    public static int openFile(String name, String base, int mode) {
        boolean allowed;
        String url = toFileUrl(name, base);
        // The labeled block sets allowed. The scan breaks out with true only after every open
        // entry's path has differed from url.
        check: {
            if (name.length() == 0 && base.length() == 0) {
                allowed = false;
            } else if (openFiles.size() < 4) {
                Enumeration enumeration = openFiles.elements();
                OpenFileEntry entry;
                do {
                    if (!enumeration.hasMoreElements()) {
                        allowed = true;
                        break check;
                    }
                    entry = (OpenFileEntry) enumeration.nextElement();
                } while (!entry.path.equals(url));
                allowed = false;
            } else {
                allowed = false;
            }
        }
        if (allowed) {
            String path = toFileUrl(name, base);
            FileConnection connection = null;
            try {
                // exists() is checked on the fresh connection, so an existing file or directory is
                // opened as it is rather than created again.
                if (!(connection = (FileConnection) Connector.open(path, mode)).exists()) {
                    if (name == null || name.equals("")) {
                        connection.mkdir();
                    } else {
                        connection.create();
                    }
                }
            } catch (Exception e) {
                // On any failure the half-open connection is closed and dropped, so nothing is
                // registered and -1 is returned.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception e1) {}
                }
                connection = null;
            }
            if (connection != null) {
                ++lastId;
                OpenFileEntry entry = new OpenFileEntry(lastId, path, connection);
                // The key must be String.valueOf(id) to match findFile and the remove calls.
                openFiles.put(String.valueOf(entry.id), entry);
                return entry.id;
            }
        }
        return -1;
    }

    public static DataInputStream openInputStream(int id) {
        OpenFileEntry entry;
        if ((entry = findFile(id)) != null) {
            return entry.openStream();
        }
        return null;
    }

    /**
     * Size comes from the open connection, or -1 for an unknown id or an IOException.
     */
    public static long getFileSize(int id) {
        OpenFileEntry entry;
        if ((entry = findFile(id)) != null) {
            try {
                return entry.connection.fileSize();
            } catch (IOException e) {
                return -1L;
            }
        }
        return -1L;
    }

    /**
     * Ignores unknown ids and swallows errors. If close throws, the entry is not removed and keeps
     * one of the four slots.
     */
    public static void closeFile(int id) {
        try {
            OpenFileEntry entry;
            if ((entry = findFile(id)) != null) {
                entry.close();
                openFiles.remove(String.valueOf(id));
            }
        } catch (Exception e) {}
    }

    /**
     * An empty dir lists filesystem roots. When a reservation is set, it records 4 for a missing
     * dir, or 3 when free space is under the reservation plus 512 KiB (524288 bytes), in
     * BrowserMenu.fileStatus.
     */
    public static Enumeration listFiles(String dir, boolean flag) {
        // Roots come from FileSystemRegistry without opening any connection. Any exception here
        // gives null.
        if (dir.equals("")) {
            try {
                return FileSystemRegistry.listRoots();
            } catch (SecurityException e) {
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        FileConnection connection = null;
        String url = toFileUrl("", dir);
        try {
            // Mode 1 is Connector.READ, which is enough for checking and listing.
            connection = (FileConnection) Connector.open(url, 1);
            if (reservedBytes != -1L) {
                int status = 0;
                if (!connection.exists()) {
                    status = 4;
                } else {
                    long availableSize = connection.availableSize();
                    // Example: with 1,000,000 bytes reserved, status 3 is set when fewer than
                    // 1,524,288 bytes are free.
                    if (reservedBytes + 524288L > availableSize) {
                        status = 3;
                    }
                }
                BrowserMenu.fileStatus = status;
            }
            // The second argument true includes hidden entries. The enumeration is taken before
            // the connection is closed.
            Enumeration enumeration = connection.list("*", true);
            connection.close();
            connection = null;
            return enumeration;
        } catch (SecurityException e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e1) {}
            }
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e1) {}
            }
        } catch (Throwable e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e1) {}
            }
            throw e;
        }
        return null;
    }

    public static String toFileUrl(String name, String base) {
        String url;
        if (!(url = new StringBuffer().append(base).append(name).toString()).startsWith("file:///")) {
            url = new StringBuffer().append("file:///").append(url).toString();
        }
        return url;
    }

    /**
     * Opens, deletes and closes in one call, apart from the id table. Any exception gives false,
     * with the connection closed.
     */
    public static boolean deletePath(String name, String base) {
        String url = toFileUrl(name, base);
        Connection connection = null;
        try {
            FileConnection fileConnection = (FileConnection) Connector.open(url);
            connection = fileConnection;
            fileConnection.delete();
            connection.close();
            connection = null;
            return true;
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e1) {}
            }
        } catch (Throwable e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e1) {}
            }
            throw e;
        }
        return false;
    }

    /**
     * Returns false when the target does not exist or rename throws. newName is passed to
     * FileConnection.rename as given.
     */
    public static boolean renamePath(String name, String base, String newName) {
        String path = toFileUrl(name, base);
        FileConnection connection = null;
        try {
            if (!(connection = (FileConnection) Connector.open(path)).exists()) {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {}
                }
                return false;
            }
            connection.rename(newName);
            connection.close();
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e1) {}
            }
            return false;
        } catch (Throwable e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e1) {}
            }
            throw e;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {}
        }
        return true;
    }

    /**
     * Passes -1 as the reservation, which also clears any reservation an earlier makeUniqueName
     * left, so later listings skip the free-space check.
     */
    public static String nextAvailableName(String name, String base) {
        return makeUniqueName(name, base, -1L);
    }

    public static String makeUniqueName(String name, String base, long reserved) {
        String[] parts;
        String baseName = (parts = FileManager.splitExtension(name))[0];
        String extension = parts[1];
        // Stored statically, so the listFiles call below and any later listing update
        // BrowserMenu.fileStatus.
        reservedBytes = reserved;
        boolean useUnderscore = false;
        // On platform type 1, jar and jad names are rewritten with underscores. Example:
        // "my.app.jar" becomes base "my_app" and name "my_app_jar".
        if (BrowserConfig.getPlatformType() == 1
                && ("jar".equalsIgnoreCase(extension) || "jad".equalsIgnoreCase(extension))) {
            useUnderscore = true;
            baseName = baseName.replace('.', '_');
            name = new StringBuffer().append(baseName).append("_").append(extension).toString();
        }
        Enumeration entries;
        // If the directory cannot be listed, the name is returned unchanged.
        if ((entries = listFiles(base, true)) != null) {
            Vector names = new Vector();
            while (entries.hasMoreElements()) {
                names.addElement((String) entries.nextElement());
            }
            int counter = 1;
            StringBuffer buffer = new StringBuffer(100);
            int index = 0;
            // Each match builds base(counter).ext and restarts the scan at index 0, because index
            // is set to -1 before the increment. The result therefore differs, ignoring case, from
            // every listed name. Example: with "a.txt" and "A(1).TXT" listed, "a.txt" becomes
            // "a(1).txt" and then "a(2).txt".
            while (index < names.size()) {
                if (name.equalsIgnoreCase((String) names.elementAt(index))) {
                    buffer.setLength(0);
                    buffer.append(baseName).append('(').append(counter).append(')');
                    if (extension != null && extension.length() != 0) {
                        if (useUnderscore) {
                            buffer.append('_');
                        } else {
                            buffer.append('.');
                        }
                        buffer.append(extension);
                    }
                    name = buffer.toString();
                    index = -1;
                    counter++;
                }
                index++;
            }
        }
        return name;
    }

    /**
     * Rejects null or blank names, any of < > \ : / * ? | or the double quote, and names whose
     * only dot is the first character. Example: ".hidden" is rejected and ".a.txt" is accepted.
     */
    public static boolean isValidName(String name) {
        if (name == null || name.trim().equals("")) {
            return false;
        }
        char[] chars = "<>\\:/*?|\"".toCharArray();
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            for (int j = 0; j < chars.length; j++) {
                if (character == chars[j]) {
                    return false;
                }
            }
        }
        String[] parts;
        if ((parts = FileManager.splitExtension(name))[0].startsWith(".") && parts[0].equalsIgnoreCase(name)) {
            return false;
        }
        return true;
    }
}
