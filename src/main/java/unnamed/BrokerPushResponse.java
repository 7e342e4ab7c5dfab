/*
 * Decodes a tagged binary message into a message id, a short array, a vector of byte-array
 * payloads and a matching short array of payload results. Values tagged 2 to 4 are read and
 * discarded, and fields are filled in tag order 0 to 6.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BrokerPushResponse extends Persistable {

    public int msgId;
    public short[] arrayOfShort1;
    public Vector payloads;
    public short[] payloadResults;

    public BrokerPushResponse(){
    }

    public final String getName(){
        return "MTT.BrokerSimplifiedPushResponse";
    }

    public final void readFrom(JceInputStream in) throws IOException{
        msgId = (int) in.readInt(0, false);
        arrayOfShort1 = (short[]) in.readBytes((byte) 1, 1, false);
        in.readBytes((byte) 1, 2, false);
        in.readBytes((byte) 1, 3, false);
        in.readBytes((byte) 0, 4, false);
        // The vector seeded with one empty byte array is passed to readObject as the shape to
        // decode into, so its element type is known.
        payloads = new Vector();
        payloads.addElement(new byte[0]);
        payloads = (Vector) in.readObject(payloads, 5, false);
        payloadResults = (short[]) in.readBytes((byte) 1, 6, false);
    }
}
