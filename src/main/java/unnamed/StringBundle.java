/*
 * Loads a gzip-compressed text resource of quoted key/value lines into a static Hashtable that
 * getString reads. getInstance creates the single instance and the table. loadBundle picks the
 * file from a language code, inflates it, decodes it as UTF-8, splits it on newlines and hands
 * each line to parseLine, which unescapes the value with replaceSequence. Loading a second
 * language adds or overwrites keys without clearing the first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class StringBundle {
	private static StringBundle instance;
	/**
	 * Static and shared; it stays null until the first instance exists.
	 */
	private static Hashtable strings;
	private final static short LANGUAGE_EN = 0x01;
	private final static short LANGUAGE_ID = 0x0B;

	private StringBundle() {
		if (strings == null)
			strings = new Hashtable();
	}

	public static StringBundle getInstance() {
		if (instance == null)
			instance = new StringBundle();

		return instance;
	}

	public final boolean loadBundle(short language) {
		final int bufferLen = 1024;
		String filePath;

		// Code 0x0B picks the id-ID file; 0x01 and every other code fall back to en-US.
		switch (language) {
		case LANGUAGE_ID :
			filePath = "/javamini_id-ID.kmini.gz";

			break;

		case LANGUAGE_EN :
		default :
			filePath = "/javamini_en-US.kmini.gz";

			break;
		}

		InputStream in = getClass().getResourceAsStream(filePath);

		try {
			in = new GzipInput(in, bufferLen, 1, false);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int bytes;
			byte [] buffer = new byte[bufferLen];

			try{
				while( (bytes = in.read(buffer, 0, bufferLen)) != -1)
				{
					if(bytes<bufferLen)baos.write(buffer,0,bytes);
					else baos.write(buffer,0,bufferLen);
				}

				String source = new String(baos.toByteArray(), "utf-8");
				int startIndex = source.indexOf("\n");
				String line = startIndex < 0 ? source : source.substring(0, startIndex);
				// The first line is cut so it starts at its first quote, dropping any bytes before
				// it; a line with no quote is kept whole.
				parseLine(line.substring(Math.max(0, line.indexOf("\""))));
				int nextIndex = source.indexOf("\n", startIndex + 1);

				while (nextIndex >= 0) {
					line = source.substring(startIndex + 1, nextIndex);
					startIndex = nextIndex;
					nextIndex = source.indexOf("\n", startIndex + 1);
					parseLine(line);
				}

				if (source != null && source.length() > 0) {
					// The remain string is the last one.
					parseLine(source.substring(startIndex + 1));
				}

			}catch(IOException e){}finally{try{baos.close();}catch(IOException e){}}

		} catch (IOException e) {
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// Returns true on every path, including a missing or unreadable resource.
		return true;
	}

	private void parseLine(String line) {
		/*
		 * Line format looks like follows: "string_key"
		 * = "string content"; \\ some comments
		 */
		if (line.startsWith("\\\\")) { // comment line
			return;
		}

		int separatorIndex = -1;

		if ((separatorIndex = line.indexOf("=")) == -1) { // no key/value separator
			return;
		}

		// Assumes the form "key" = "value";. For "ok" = "Fine"; the '=' is at 5, so the key is
		// characters 1 to 2, "ok", and the value starts at 8 and ends before the closing quote and
		// semicolon, giving Fine. A line that has '=' but no "; after it throws.
		String key = line.substring(1, separatorIndex - 2);
		String value = line.substring(separatorIndex + 3, line.length());
		value = value.substring(0, value.indexOf("\";"));
		// Escaped quotes are replaced first, then the \n and \r sequences become real line breaks.
		value = replaceSequence(value, "\\\"", "\"");
		value = replaceSequence(value, "\\n", "\n");
		value = replaceSequence(value, "\\r", "\r");
		strings.put(key, value);
	}

	/**
	 * Builds the result piece by piece and appends the tail after the last match. When nothing
	 * matched, the result stays empty and source is returned unchanged, as it is on any exception.
	 */
	private static String replaceSequence(String source, String pattern, String replacement) {
		String result = "";
		int startIndex = 0;
		int pos = 0;

		try {
			pos = source.indexOf(pattern);
			while (pos != -1) {
				result = result + source.substring(startIndex, pos);
				result = result + replacement;
				startIndex = pos + pattern.length();
				pos = source.indexOf(pattern, startIndex);
				if (pos == -1)
					result = result + source.substring(startIndex);
			}
			if (result.length() == 0)
				return source;
			return result;
		} catch (Exception e) {
			return source;
		}
	}

	public static String getString(String key) {
		// Before loading, or for an unknown key, this returns the fixed text "Error!" rather than
		// null.
		if (strings == null || (strings != null && strings.containsKey(key) == false))
			return "Error!";

		return (String)strings.get(key);
	}
}
