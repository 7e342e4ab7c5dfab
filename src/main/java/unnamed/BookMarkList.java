/*
 * Stores a vector of bookmarks and exchanges it with a JceInputStream under tag 0, replacing the
 * whole vector on each read.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BookMarkList extends Persistable
{
	public Vector bookmarks = new Vector();

	public final String getName() 
	{
		return "MTT.BookMarkList";
	}
	
	public final void writeTo(JceInputStream stream) throws IOException
	{
		stream.write(this.bookmarks, 0);
	}
  
	public final void readFrom(JceInputStream stream) throws IOException
	{
		this.bookmarks = new Vector();
		// readObject for tag 0 gets a vector holding one Bookmark, and its returned vector
		// replaces the field.
		Bookmark bookmark = new Bookmark();
		this.bookmarks.addElement(bookmark);
		this.bookmarks = ((Vector)stream.readObject(this.bookmarks, 0, false));
	}
}
