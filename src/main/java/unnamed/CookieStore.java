package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cookies by domain: each entry of "domains" maps a domain (".example.com" or "example.com") to a
 * Hashtable of header name ("Cookie", "QCookie") to header value.
 */
public final class CookieStore {
    private static CookieStore instance;

    public Hashtable domains = new Hashtable();

    /**
     * Synchronized, so two first callers cannot each create a store.
     */
    public static synchronized CookieStore getInstance() {
        if (instance == null) {
            instance = new CookieStore();
        }
        return instance;
    }

    /**
     * The "Cookie" and "QCookie" values for the host of the url: the values of every domain that
     * the host ends with, joined by "; ". Never null; empty with cookies off in the settings.
     */
    public Hashtable getCookies(String url) {
        Hashtable headers = new Hashtable();
        String host = UrlUtil.getHost(url);
        // Checked before the lock is taken, so nothing is sent while cookies are off, whatever is
        // stored.
        if (host == null || !BrowserConfig.cookiesEnabled) {
            return headers;
        }
        // Only the host is lower-cased; domain keys are compared as stored and must be lower case
        // to match.
        host = host.toLowerCase();
        synchronized (this.domains) {
            for (Enumeration e = this.domains.keys(); e.hasMoreElements();) {
                String domain = (String) e.nextElement();
                String bare = domain.startsWith(".") ? domain.substring(1) : domain;
                // The dot before the suffix is required, so "notexample.com" does not match
                // "example.com".
                if (!host.equals(bare) && !host.endsWith("." + bare)) {
                    continue;
                }
                Hashtable values = (Hashtable) this.domains.get(domain);
                for (Enumeration n = values.keys(); n.hasMoreElements();) {
                    String name = (String) n.nextElement();
                    Object old = headers.get(name);
                    // Values of several matching domains for one name are joined in enumeration
                    // order, e.g. "a=1; b=2".
                    headers.put(name, old == null ? values.get(name) : old + "; " + values.get(name));
                }
            }
        }
        return headers;
    }

    /**
     * The cookies as bytes for restore; release then drops them from this store.
     */
    public byte[] serialize(boolean release) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            synchronized (this.domains) {
                // Layout: domain count, then per domain its name, its value count and each
                // name/value pair, as restore reads it.
                out.writeInt(this.domains.size());
                for (Enumeration e = this.domains.keys(); e.hasMoreElements();) {
                    String domain = (String) e.nextElement();
                    Hashtable values = (Hashtable) this.domains.get(domain);
                    out.writeUTF(domain);
                    out.writeInt(values.size());
                    for (Enumeration n = values.keys(); n.hasMoreElements();) {
                        String name = (String) n.nextElement();
                        out.writeUTF(name);
                        // Values are stored as their toString text and come back from restore as
                        // Strings.
                        out.writeUTF(values.get(name).toString());
                    }
                }
            }
            out.flush();
        } catch (Exception e) {
        }
        // Release runs only after the bytes are complete, so the returned data still holds every
        // cookie.
        if (release) {
            release();
        }
        return bytes.toByteArray();
    }

    /**
     * Adds the cookies that serialize wrote.
     */
    public void restore(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            synchronized (this.domains) {
                // Entries are merged into the domains already held; a name already present is
                // overwritten.
                for (int count = in.readInt(); count > 0; count--) {
                    String domain = in.readUTF();
                    Hashtable values = (Hashtable) this.domains.get(domain);
                    if (values == null) {
                        values = new Hashtable();
                        this.domains.put(domain, values);
                    }
                    // Data that ends early keeps every pair read before the failure.
                    for (int n = in.readInt(); n > 0; n--) {
                        String name = in.readUTF();
                        values.put(name, in.readUTF());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the cookies held for this run.
     */
    public void release() {
        this.domains.clear();
    }
}
