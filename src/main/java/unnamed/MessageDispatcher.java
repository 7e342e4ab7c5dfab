package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs one worker thread that takes queued ServiceMessages and hands each to every matching
 * registered listener.
 */
public final class MessageDispatcher implements Runnable
{

private boolean running = false;

private Thread worker = null;

private final Object lock = new Object();

/**
 * keys and listeners are parallel vectors; the same index pairs a key with its listener, so both
 * change together under lock.
 */
private final Vector keys;
private final Vector listeners; 
public final BlockingBuffer queue;
public Object token = null;


public MessageDispatcher()
{
    this.listeners = new Vector(5);
    this.keys = new Vector(5);
    this.queue = new BlockingBuffer(0);
 }
//启动后台线程
public final void start()
{
  try
  {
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
       int index = listeners.indexOf(listener);

       if (index >= 0)
       {
          // A listener already registered gets the new key inserted in front of its earlier entry,
          // so it can appear more than once.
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

       // Only the first entry for a listener is removed.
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

 public final boolean enqueue(Object request, int flag)
 {
    this.queue.put(request, flag);
    return true;
 }

 public final void run()
 {
    Object id = null;
    //执行线程
    while (running)
    {
       try
       {
          // Blocks until an item arrives or the queue is closed; null after close is skipped and
          // the loop exits once running is false.
          id = this.queue.take(0, this.token, 0L);
          if (id == null) continue;
          // Dispatch holds lock so listeners cannot be added or removed mid-iteration.
          synchronized (this.lock)
          {
             this.dispatch(id);
          }
       }
       catch (Throwable t)
       {
       }
    }

 }

 private boolean dispatch(Object args)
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
          // Null listeners or arguments are skipped rather than ending the whole dispatch.
          if (listener == null || args == null) continue;

          try
          {
             int dispatchFlag = 0;
             ServiceMessage message = (ServiceMessage) args;
             if (message.kind == 1)
             {
                String key1 = message.key;
                String key2 = key;
                // For kind 1 an empty or null key matches every message; otherwise the key must
                // equal the message key.
                if (key2 != null && !key2.equals(""))
                {
                    dispatchFlag = key2.equals(key1) ? 1 : 0;
                }
                else
                   dispatchFlag = 1;
             }
             else
             {
                HttpRequest req = (HttpRequest) message.args.elementAt(0);
                int priority = req.requestType;
                // For other kinds the key is a rank number; a non-numeric key throws and that
                // listener is skipped by the inner catch.
                int rank = Integer.parseInt(key);
                switch (rank)
                {
                case 1:
                   // Rank 1 takes all priorities except 100 and 56, rank 2 only 100, rank 3 only
                   // 56.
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
                      String result2 = (String) list.elementAt(0);


                      String result3 = (String) list.elementAt(1);

                      httpListener.onMessage(message.key, result2, result3);
                      break;

                   case 1004:
                   {
                      String body = (String) list.elementAt(0);
                      String cookie = (String) list.elementAt(1);
                      String referer = (String) list.elementAt(2);
                      String key1 = (String) list.elementAt(3);
                      Hashtable headerTable = new Hashtable();

                      // The fourth argument is passed to the listener as the Referer header only
                      // when present.
                      if (key1 != null) headerTable.put("Referer", key1);

                      httpListener.onStatus(cookie, body, referer, headerTable);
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
                            if (cmd >= 5000)
                               httpListener.onDataText(message.command, message.value, message.title);
                         }

                      }
                      else
                      {
                         Object body = list.elementAt(0);
                         Vector vec = new Vector(1);
                         // vec collects the arguments after the body but is not passed on.
                         for (int j = 1; j < list.size(); j++)
                         {
                            vec.addElement(list.elementAt(j));
                         }
                         httpListener.onDataObject(message.command, message.value, body);
                      }
                      break;

                   }

                }
                else
                {

                   ResultListener resultListener = (ResultListener) listener;
                   ServiceMessage netMessage = message;
                   switch (netMessage.command)
                   {
                   case 5000:
                   case 5001:
                   case 5002:
                   case 5003:
                   case 5004:
                      HttpRequest request = (HttpRequest) netMessage.args.elementAt(0);

                      Vector args2 = (Vector) netMessage.args.elementAt(1);
                      resultListener.onResultList(netMessage.command, request, args2);
                      break;

                   case 6009:
                      HttpRequest request2 = (HttpRequest) netMessage.args.elementAt(0);

                      Vector args3 = (Vector) netMessage.args.elementAt(1);
                      resultListener.onResultList(netMessage.command, request2, args3);
                      break;

                   case 1000:
                      resultListener.onResult((HttpRequest) netMessage.args.elementAt(0));
                      break;

                   default:
                      HttpRequest request3 = (HttpRequest) netMessage.args.elementAt(0);
                      String resultText = (String) netMessage.args.elementAt(1);

                      resultListener.onResultText(netMessage.command, request3, resultText);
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
    // Clearing running before close lets the worker leave its loop once take returns.
    running = false;
    this.queue.close();

    synchronized (lock)
    {
       this.keys.removeAllElements();
       this.listeners.removeAllElements();
    }

 }

 public final void postRequest(int servId, String serviceName, String serviceBody, Vector vec, int priority)
 {
    // priority is not used; every request is queued at position 5, the end of the append region.
    Object message = new ServiceMessage((byte) 1, servId, serviceName, serviceBody, vec);
    this.enqueue(message,5);
 }

 
 public final void postBatch(int servId, String serviceName, String serviceBody, Vector vec, int priority)
 {
    Object message = new ServiceMessage((byte) 1, servId, serviceName, serviceBody, vec);
    this.enqueue(message,5);
 }

 public final void postRequestWithData(int servId, String serviceName, String serviceBody, String data, int i)
 {
    ServiceMessage m = new ServiceMessage((byte) 1, servId, serviceName, serviceBody, null);
    m.title = data;
    this.enqueue(m,5);
 }
}
