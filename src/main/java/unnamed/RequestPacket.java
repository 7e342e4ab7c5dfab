package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class RequestPacket extends Persistable {
   /**
    * Field tags 1 to 10 here must match the tags read in readFrom, or the packet cannot be decoded.
    */
   public final void writeTo(JceInputStream c)throws IOException{
     c.write(requestId, 1);
	 c.write(packetType, 2);
	 c.write(priority, 3);
	 c.write(callType,4);
	 c.write(servantName, 5);
	 c.write(funcName,6);
	 c.write(payload,7);
	 c.write(flags,8);
	 c.write(context,9);
     c.write(extras,10);
   }
	public final void readFrom(JceInputStream i)throws IOException{
	    requestId=(short)(int)i.readInt( 1, true);
	    packetType=(byte)(int)i.readInt( 2, true);
        priority=(int)i.readInt(3, true);
        callType= (int)i.readInt(4, true);
        servantName=i.readString(5,true);
        funcName=i.readString(6, true);

        payload = (byte[]) i.readBytes((byte)0,7,true);        
        flags = (int)i.readInt(8, true);
        context = new Hashtable();
        // The placeholder entry gives the reader an example map type for key and value decoding.
        context.put("","");
        context=(Hashtable)i.readObject((Object)context, 9, true);
        extras = new Hashtable();
        extras.put("","");
    	extras =(Hashtable)i.readObject((Object)extras, 10, true);

    }
	 public final String getName(){
	        return "com.qq.taf.RequestPacket";
	    }
	 public short requestId;
	 private byte packetType;
	 private int priority;
	 public int callType;
	 public String servantName;
	 public String funcName;
	 public byte[] payload;
	 private int flags;
	 private Hashtable context;
	 private Hashtable extras;
	}
