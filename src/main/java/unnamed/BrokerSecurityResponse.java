/*
 * Fills result, message and data from a JceInputStream under tags 0, 1 and 2; getName gives the
 * packet's type name.
 */
package unnamed;

import java.io.IOException;

public final class BrokerSecurityResponse extends Persistable{
	public final void readFrom(JceInputStream in)throws IOException{
		result=(int)in.readInt(0,false);
		message=in.readString(1,false);
		data=(byte[])in.readBytes((byte)0,2,false);
    }
	public int result;
	public String message;
	public byte[] data;
    public final String getName()
    {
       return "MTT.BrokerSecurityResponse";
    }
    

}
