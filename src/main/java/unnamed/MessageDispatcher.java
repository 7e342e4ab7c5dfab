/*
 * Delivers queued service messages to registered listeners on one background thread. Posted
 * messages go into a BlockingBuffer at the end of its back region. run blocks in take and hands
 * each message to dispatch while holding lock, the same monitor that guards the parallel keys and
 * listeners vectors, so registration changes never interleave with a delivery. For kind 1
 * messages, dispatch matches each listener's key against the message key and picks an HttpListener
 * callback by command. For other kinds, the key is a numeric rank tested against the request type,
 * and a ResultListener callback is chosen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageDispatcher implements Runnable
{

private boolean running = false;

private Thread worker = null;

private final Object lock = new Object();

/**
 * Entry i of keys is the key for entry i of listeners, so the two vectors are always changed
 * together under lock.
 */
private final Vector keys;
private final Vector listeners; 
public final BlockingBuffer queue;
public Object token = null;


public MessageDispatcher()
{
    this.listeners = new Vector(5);
    this.keys = new Vector(5);
    // enqueue goes through put, which never waits for room.
    this.queue = new BlockingBuffer(0);
 }
//启动后台线程
public final void start()
{
  try
  {
    // A second call while running returns without making another thread; errors from creating or
    // starting the thread are ignored.
    if (running) return;
    running = true;
    worker = new Thread(this);
    worker.start();
  }
  catch (Exception e)
  {
  
  }
}



public final boolean addListener(String key, Object listener)
{
    if (listener == null) return false;

    synchronized (lock)
    {
       // A listener that is already registered gets a new entry inserted at its first index, ahead
       // of the older one, so it can hold several keys. A new listener is appended.
       int index = listeners.indexOf(listener);

       if (index >= 0)
       {
          keys.insertElementAt(key, index);
          listeners.insertElementAt(listener, index);
       }
       else
       {
          keys.addElement(key);
          listeners.addElement(listener);
       }

    }

    return true;
 }

 public final boolean removeListener(Object listener)
 {

    if (listener == null) return false;

    boolean result = false;

    synchronized (lock)
    {

       // Only the first entry for the listener is removed; any other keys added for it stay.
       int index = listeners.indexOf(listener);

       if (index >= 0)
       {
          keys.removeElementAt(index);
          listeners.removeElementAt(index);
          result = true;
       }

    }

    return result;
 }

 public final boolean enqueue(Object message, int position)
 {
    this.queue.put(message, position);
    return true;
 }

 public final void run()
 {
    Object message = null;
    //执行线程
    while (running)
    {
       // Throwables are swallowed so that one bad message does not end the worker.
       try
       {
          // pos 0 searches the whole queue: a non-null token selects the first matching
          // ObjectComparator item, otherwise the head is taken. Once the queue is closed and empty
          // this returns null and the loop re-checks running.
          message = this.queue.take(0, this.token, 0L);
          if (message == null) continue;
          synchronized (this.lock)
          {
             this.dispatch(message);
          }
       }
       catch (Throwable t)
       {
       }
    }

 }

 private boolean dispatch(Object item)
 {

    boolean result = true;

    try
    {
       Object listener;
       String key;
       for (int i = 0; i < this.listeners.size(); i++)
       {

          key = (String) keys.elementAt(i);
          listener = this.listeners.elementAt(i);
          if (listener == null || item == null) continue;

          // Each listener has its own try, so a cast or parse error for one listener skips only
          // that listener.
          try
          {
             int dispatchFlag = 0;
             ServiceMessage message = (ServiceMessage) item;
             if (message.kind == 1)
             {
                String messageKey = message.key;
                // A null or empty key receives every kind 1 message; otherwise the key must equal
                // the message key.
                if (key != null && !key.equals(""))
                {
                    dispatchFlag = key.equals(messageKey) ? 1 : 0;
                }
                else
                   dispatchFlag = 1;
             }
             else
             {
                HttpRequest req = (HttpRequest) message.args.elementAt(0);
                int priority = req.requestType;
                // Rank 1 takes request types other than 100 and 56, rank 2 only 100, and rank 3
                // only 56. Example: requestType 56 reaches only listeners keyed "3". A non-numeric
                // key throws here, and that listener is skipped.
                int rank = Integer.parseInt(key);
                switch (rank)
                {
                case 1:
                   dispatchFlag = (priority != 100 && priority != 56) ? 1 : 0;
                   break;
                case 2:
                   dispatchFlag = (priority == 100) ? 1 : 0;
                   break;
                case 3:
                   dispatchFlag = (priority == 56) ? 1 : 0;
                   break;
                default:
                   dispatchFlag = 0;break;
                }

             }

             if (dispatchFlag != 0)
             {
                if (message.kind == 1)
                {

                   HttpListener httpListener = (HttpListener) listener;
                   int cmd = message.command;
                   Vector list = message.args;

                   switch (cmd)
                   {
                   case 1000:
                      String url = (String) list.elementAt(0);


                      String referer = (String) list.elementAt(1);

                      httpListener.onMessage(message.key, url, referer);
                      break;

                   case 1004:
                   {
                      String fileUrl = (String) list.elementAt(0);
                      String fileName = (String) list.elementAt(1);
                      String fileSize = (String) list.elementAt(2);
                      String fileReferer = (String) list.elementAt(3);
                      // Referer is added only when the fourth argument is non-null, so the table
                      // may be empty.
                      Hashtable headerTable = new Hashtable();

                      if (fileReferer != null) headerTable.put("Referer", fileReferer);

                      httpListener.onStatus(fileName, fileUrl, fileSize, headerTable);
                      break;
                   }

                   case 1005:
                      httpListener.onHeader((String) list.elementAt(0), (String) list.elementAt(1));
                      break;

                   case 1006:
                      httpListener.onList(cmd, list);
                      break;

                   default:
                      // Commands 500 to 999 go to onList, 5000 and above to onDataText, 1001 to
                      // 1003 and 1007 to 4999 are dropped, and values 0 to 499 go to onDataObject.
                      if (cmd < 0 || cmd >= 500)
                      {
                         if (cmd >= 500 && cmd < 1000)
                         {
                            httpListener.onList(message.command, message.args);
                         }
                         else
                         {
                            // Negative commands also end up here and, being below 5000, are
                            // dropped.
                            if (cmd >= 5000)
                               httpListener.onDataText(message.command, message.value, message.title);
                         }

                      }
                      else
                      {
                         Object body = list.elementAt(0);
                         Vector rest = new Vector(1);
                         // rest collects the arguments after the body but is not passed on.
                         for (int j = 1; j < list.size(); j++)
                         {
                            rest.addElement(list.elementAt(j));
                         }
                         // Only the first argument is delivered, as the body.
                         httpListener.onDataObject(message.command, message.value, body);
                      }
                      break;

                   }

                }
                else
                {

                   ResultListener resultListener = (ResultListener) listener;
                   switch (message.command)
                   {
                   // These commands carry a request and a result Vector as their first two
                   // arguments.
                   case 5000:
                   case 5001:
                   case 5002:
                   case 5003:
                   case 5004:
                      HttpRequest request = (HttpRequest) message.args.elementAt(0);

                      Vector data = (Vector) message.args.elementAt(1);
                      resultListener.onResultList(message.command, request, data);
                      break;

                   case 6009:
                      HttpRequest rangeRequest = (HttpRequest) message.args.elementAt(0);

                      Vector rangeData = (Vector) message.args.elementAt(1);
                      resultListener.onResultList(message.command, rangeRequest, rangeData);
                      break;

                   case 1000:
                      resultListener.onResult((HttpRequest) message.args.elementAt(0));
                      break;

                   // Any other command expects the second argument to be the result text.
                   default:
                      HttpRequest failedRequest = (HttpRequest) message.args.elementAt(0);
                      String resultText = (String) message.args.elementAt(1);

                      resultListener.onResultText(message.command, failedRequest, resultText);
                      break;

                   }

                }

             }
          }
          catch (Throwable t)
          {}
       }
    }
    catch (Exception e)
    {
       result = false;
    }

    return result;
 }

 public final void stop()
 {
    // running is cleared before close, so the worker leaves its loop when the closed queue hands
    // it a null. Clearing the listeners waits on lock until any delivery in progress has finished.
    running = false;
    this.queue.close();

    synchronized (lock)
    {
       this.keys.removeAllElements();
       this.listeners.removeAllElements();
    }

 }

 public final void postRequest(int command, String pageId, String pageKey, Vector args, int priority)
 {
    // Position 5 places the message at the end of the queue's back region, behind earlier posts.
    Object message = new ServiceMessage((byte) 1, command, pageId, pageKey, args);
    this.enqueue(message,5);
 }

 
 public final void postBatch(int command, String pageId, String pageKey, Vector args, int priority)
 {
    Object message = new ServiceMessage((byte) 1, command, pageId, pageKey, args);
    this.enqueue(message,5);
 }

 public final void postRequestWithData(int command, String pageId, String pageKey, String text, int priority)
 {
    // The text travels in title while args is null; for commands 5000 and above, onDataText
    // receives title without reading args.
    ServiceMessage message = new ServiceMessage((byte) 1, command, pageId, pageKey, null);
    message.title = text;
    this.enqueue(message,5);
 }
}
