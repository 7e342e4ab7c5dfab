/*
 * Encodes and decodes a request packet as ten tagged fields. writeTo and readFrom use the same tag
 * for each field, and readFrom passes true on every read and replaces each field with the decoded
 * value. getName gives the packet's type name.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class RequestPacket extends Persistable {
   /**
    * Field tags 1 to 10 here must match the tags read in readFrom, or the packet cannot be decoded.
    */
   public final void writeTo(JceInputStream out)throws IOException{
     out.write(version, 1);
	 out.write(packetType, 2);
	 out.write(priority, 3);
	 out.write(requestId,4);
	 out.write(servantName, 5);
	 out.write(funcName,6);
	 out.write(payload,7);
	 out.write(flags,8);
	 out.write(context,9);
     out.write(extras,10);
   }
	public final void readFrom(JceInputStream in)throws IOException{
	    version=(short)in.readInt( 1, true);
	    packetType=(byte)in.readInt( 2, true);
        priority=(int)in.readInt(3, true);
        requestId= (int)in.readInt(4, true);
        servantName=in.readString(5,true);
        funcName=in.readString(6, true);

        payload = (byte[]) in.readBytes((byte)0,7,true);        
        flags = (int)in.readInt(8, true);
        // Each map passed to readObject is a fresh Hashtable holding one empty-string key and
        // value; the field then takes whatever readObject returns.
        context = new Hashtable();
        context.put("","");
        context=(Hashtable)in.readObject(context, 9, true);
        extras = new Hashtable();
        extras.put("","");
    	extras =(Hashtable)in.readObject(extras, 10, true);

    }
	 public final String getName(){
	        return "com.qq.taf.RequestPacket";
	    }
	 public short version;
	 private byte packetType;
	 private int priority;
	 public int requestId;
	 public String servantName;
	 public String funcName;
	 public byte[] payload;
	 private int flags;
	 private Hashtable context;
	 private Hashtable extras;
	}
