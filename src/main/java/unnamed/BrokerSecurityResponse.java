package unnamed;

import java.io.IOException;

public final class BrokerSecurityResponse extends Persistable{
	public final void readFrom(JceInputStream i)throws IOException{
		// All three fields are optional (false), so absent tags leave defaults.
		result=(int)i.readInt(0,false);
		message=i.readString(1,false);
		data=(byte[])i.readBytes((byte)0,2,false);
    }
	public int result;
	public String message;
	public byte[] data;
    public final String getName()
    {
       return "MTT.BrokerSecurityResponse";
    }
    

}
