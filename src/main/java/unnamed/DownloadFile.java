package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * DownloadFile.java
 * 功能 ：下载文件记录的类
 * ==============================
 */

public final class DownloadFile
{

/**
 * 文件名，拼接在rootUrl之后
 */
public String fileName = "";
public String url = ""; 
 public int pauseCount; //原来已经有的
 public int downloadBytes;
 public int totalBytes;
 public int status = 0;
 public int groupSize;
 public String referer = "";
 public String requestMethod = "GET";
 public String rootUrl = "file:///e:/"; // 默认是E://
 public boolean resumable = true;
 public String suffix = "";
 public int retryCount = 0;
 private FileConnection fileConn = null;
 DataOutputStream outputStream = null ;
 
 public final void open(  SavePathScreen savePathScreen)
 {
    // A second open is a no-op while a connection and stream are both held; close must run first
    // to reopen.
    if (fileConn != null && outputStream != null) return;
    if(!rootUrl.endsWith("/"))rootUrl+="/";
    try {
    try {
    	
       // 如果没有该文件就创建
       fileConn = (FileConnection)Connector.open(rootUrl + fileName);
       if (!fileConn.exists()) {
           fileConn.create();
           outputStream = fileConn.openDataOutputStream();
       } else if(savePathScreen!=null) {
        	 savePathScreen.makeUniqueName(savePathScreen.size); 
        	 // When the file exists, the connection is replaced by one for the name taken from
        	 // savePathScreen after closing the first, and that file is created with its stream on this
        	 // path.
        	 fileConn.close();
        	 fileConn = (FileConnection)Connector.open(rootUrl + savePathScreen.fileName);  
        	 fileConn.create();
        	 outputStream = fileConn.openDataOutputStream();
       } else {
        	 // With no save screen (resume) the existing file is continued after the bytes
        	 // already written.
        	 outputStream = new DataOutputStream(fileConn.openOutputStream(downloadBytes));
       }
       long availSize = fileConn.availableSize();
 	   // 剩余空间不足(需额外512K)时状态为3
 	   if(totalBytes + 512 * 1024 > availSize){
 		  BrowserMenu.fileStatus = 3 ;
           return ;
 		}
 	   else{  
 		   BrowserMenu.fileStatus = 0 ;
 		   return ;
 	   }
      
    }catch(IOException e){  	
        BrowserMenu.fileStatus = 4 ;
   	    close(); 
        return ;
  	}catch (SecurityException se) //判断权限
    {
    	    // A permission failure on the C: root reports state 4, any other root reports 6.
    	    if(rootUrl.startsWith("file:///C:/"))
    	    { 
    	    	BrowserMenu.fileStatus = 4;
    	    } else BrowserMenu.fileStatus = 6 ;
            close();
            return ;
    } 
   // 其他错误
    catch(Exception e)
    {
    	BrowserMenu.fileStatus = 2;
    	if(savePathScreen != null)
    	{       		
    			savePathScreen.makeUniqueName(savePathScreen.size);
    	}
    	// This retry dereferences savePathScreen even after the null check above; a null screen
    	// raises here and the outer catch sets state 4.
    	fileConn = (FileConnection)Connector.open(rootUrl + savePathScreen.fileName);  
    	if(fileConn.exists())
    	{
    		throw new Exception();
    	}
    	else
    	{
	        fileConn.create();
	        outputStream = fileConn.openDataOutputStream();
	        BrowserMenu.fileStatus = 0 ;
    	}
    }
   } catch(Exception e){  	
       BrowserMenu.fileStatus = 4 ;
  	   close(); 
       return ;
 	}

 }

 // 如果下载不完整, 接着已经下载的文件继续写
 
 public final void copyExisting()
 {
    // Nothing to continue unless earlier cached data exists.
    if (pauseCount <= 0) return; 
     
    if (fileConn != null && outputStream != null) return;
    
    this.close(); 
    // Reopens with no save screen, so the existing file is kept rather than renamed and its
    // stream continues after the bytes already written; nothing needs copying.
    this.open((SavePathScreen) null);

    return;
 }
 
 
 /**
  * totalBytes不为0且downloadBytes不小于totalBytes表示下载完成
  *
  * @return boolean false 下载未完成 true 下载完成
  */
 public final boolean isComplete()
 {

    // A zero total means the size is unknown, so the download never counts as complete.
    if (totalBytes == 0) return false;
    if (downloadBytes >= totalBytes) return true;

    return false;
 }

 public final void close()
 {
    try
    {
       if (outputStream != null) outputStream.close();
       if (fileConn != null) fileConn.close();
    }
    catch (IOException e)
    {
       // A close failure is recorded in status, and the finally block still drops both references.
       status = 4;
    }
    finally
    {
       outputStream = null;
       fileConn = null;
    }

 } 
 
 static void writeInt(int value, DataBuffer dataBuffer)
 {
    byte[] bytes = ByteUtil.intToBytes(value);

    dataBuffer.addBytes(bytes, 0, bytes.length);
 }

 static void writeString(String text, DataBuffer dataBuffer)
 {
    byte[] bytes = ByteUtil.encodeUtf8(text);
    // Length prefix written before the bytes so readers know how much string data follows.
    byte[] lengthBytes = ByteUtil.intToBytes(bytes.length);

    dataBuffer.addBytes(lengthBytes, 0, lengthBytes.length);
    dataBuffer.addBytes(bytes, 0, bytes.length);
 }

 public static String readString(int offset, int length, byte[] buf)
 {
    byte[] buffer = new byte[length];

    // Copies exactly length bytes starting at offset; the range must lie inside buf.
    System.arraycopy(buf, offset, buffer, 0, length);

    String text = ByteUtil.decodeUtf8(buffer, 0, length);
    
    return text;
 }

 public final String toString()
 {
    return "downloadBytes = " + downloadBytes + " totalBytes = " + totalBytes + " status = " + status;
 }
}
