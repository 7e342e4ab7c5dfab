/*
 * A blocking queue over a DataBuffer whose slots form three runs in order: a front region of
 * frontCount items, then a back region of backCount items, then items counted by neither.
 * offerTimed inserts into a region and may wait on this object's monitor while the buffer is full.
 * take waits until its region holds an item, then removes a matching item or the first one. The
 * two sides coordinate through the signaled and pendingTake flags, and close empties the buffer
 * and wakes every waiter.
 */
package unnamed;

/**
 * 线程安全的缓存有界阻塞队列
 * @param : capacity : 最大容量
 * @param : storage : 存放元素的DataBuffer
 * @param : frontCount : 队头区域元素个数
 * @param : backCount : 队头区域之后的追加区域元素个数
 * @param : stopped : 队列已关闭标志符
 * @param : signaled : 信号已经产生
 * @param : pendingTake : 取出操作已完成的标志
 *
 */
public final class BlockingBuffer
{
    /**
     * 存放元素的缓存
     */
    private DataBuffer storage;
    /**
     * 队头区域元素个数
     */
    private int frontCount;
    /**
     * 队头区域之后的追加区域元素个数
     */
    private int backCount;
    /**
     * 队列最大容量
     */
    private int capacity;
    /**
     * 队列已关闭标志符
     */
    private boolean stopped=true;
    /**
     * 信号已经产生
     */
    private boolean signaled;
    /**
     * 取出操作已完成的标志
     */
    private boolean pendingTake;

    public BlockingBuffer()
    {
       initialize();
    }

    //公用
    public BlockingBuffer(int capacity)
    {
       this.capacity = 0;
       // capacity is 0 here, so initialize picks the size-8 storage and offerTimed's capacity test
       // always passes.
       this.initialize();
    }

    private void insertItem(Object item, int pos)
    {
       // For pos 10, inserting at frontCount shifts the back region right by one while frontCount
       // grows, so the back region still starts at frontCount. Example: with front 2 and back 1,
       // the item goes into slot 2 and the back item moves to slot 3.
       switch (pos)
       {
       case 5:   //插入到追加区域末尾
          int index = frontCount + backCount;
          storage.insertObject(index, item);
          backCount++;
          break;

       case 10://插入到队头区域末尾
          storage.insertObject(frontCount, item);
          frontCount++;
          break;

       default:
          storage.addObject(item);
       }
    }

    /**
     * 集合中加入对象，如果集合满了就等待存在情况变化
     * 参数parameters:
     * @param item 添加数据对象
     * @param pos 添加位置, 追加区域(5)和队头区域(10), 其他为末尾
     * @param checkCapacity 为true时检查容量上限
     * @param timeout 等待时长, 小于0时不等待, 为0时一直等待
     *
     * @return: 是否添加成功
     */

    public boolean offerTimed(Object item, int pos, boolean checkCapacity, long timeout)
    {
       boolean result = true;

       synchronized (this)
       {
    	   //未满时直接添加并唤醒
          if (!checkCapacity  || this.capacity<=0  || this.storage.size() < this.capacity)
          {
             // This branch runs when no check is asked for, capacity is 0 or less, or there is
             // room. signaled tells the next take that a notify has already gone out.
             insertItem(item, pos);
             this.signaled = true;
             notifyAll();
          }
          else
          {
           	  if(timeout<0)return false;      
              this.signaled = false;

              // Interrupts are swallowed, so an interrupted wait falls through to the re-check as
              // a notify would.
              try
              {
                 if (timeout > 0L)
                    this.wait(timeout);
                 else
                    this.wait();
              }
              catch (InterruptedException e)
              {}

              // The wait can end without room having been made, so fullness is tested again; this
              // branch only runs with capacity above 0.
              if (this.storage.size() >= this.capacity)
              {
                 result = false;
              }
              else
              {
                 this.insertItem(item, pos);
                 // If a take has already set pendingTake and notified, the flag is used up here
                 // instead of notifying again.
                 if (this.pendingTake)
                 {
                    this.pendingTake = false;
                 }
                 else
                 {
                    this.signaled = true;
                    notifyAll();
                 }
                 
              }
              

          }
       }

       //添加失败并且队列未关闭，就再做一次
       if(!this.stopped && result == false && timeout==0L)
       {
    	  // Only an unbounded wait (timeout 0) retries, and only while the buffer is open; once
    	  // stopped is set, the false result stands.
    	  result = this.offerTimed(item, pos, checkCapacity, timeout);
       }
       
       return result;
    }

    /**
     * 集合中加入对象默认实现
	 * @method: 在pos指定的位置添加对象, 不检查容量上限
	 */
    public final boolean put(Object item, int pos)
    {
       return this.offerTimed(item, pos, false, -1L);
    }

    /**
     * 从集合中取出位置为pos的对象，并更新区域计数
     * @param pos
     * @return Object 缓存中取出指定pos的Object对象
     */
    private Object removeItem(int pos)
    {
       Object item = null;

       try
       {
          // An exception from removeObject is swallowed and null is returned, so both counts stay
          // unchanged.
          item = this.storage.removeObject(pos);

          if (item == null) return item;

          // Counts are tested against the region bounds as they were before removal. Example: with
          // front 2 and back 3, slot 1 lowers frontCount, slot 4 lowers backCount and slot 6
          // lowers neither.
          if (pos >= 0 && pos < this.frontCount)
          {
             frontCount--;
          }
          else if (pos >= this.frontCount && pos < this.frontCount + this.backCount)
          {
             backCount--;
          }

       }
       catch (Exception e)
       {}

       return item;
    }
	
    /**
     * 根据参数决定返回哪个部分的队列长度
     * @param pos
     * @return int 指定区域的元素个数
     */
   private int sizeOf(int pos)
   {
       int size = 0;

       // The codes match insertItem: 1 counts items past both regions, 5 the back region, 10 the
       // front region, and any other value the whole buffer.
       switch (pos)
       {

       case 1:   //两个区域之外的元素个数
          size = this.storage.size() - this.frontCount - this.backCount;
          break;

       case 5://追加区域元素个数
          size = this.backCount;
          break;

       case 10://队头区域元素个数
          size = this.frontCount;
          break;

       default://默认为总元素个数
          size = this.storage.size();
       }

       return size;
    }

    /**
     * 集合中取出对象，参数描述：
     * @param pos 取出的区域, 默认为整个队列
     * @param obj 用于比对的对象, 为null时取区域中第一个
     * @param timeout 超时时长(未使用)
     *
     * @return result 取出对象
     * @method: 如果List未空, 直接取数据; 否则等待
     */
  //从缓存读取任务进行处理
    public final synchronized Object take(int pos, Object obj, long timeout)
    {
       int curTotal = -1;
       // Each wakeup re-reads the region size, so a notify for an item in another region sends the
       // caller back to wait; otherwise only stopped ends the loop.
       while (!this.stopped)
       {
          curTotal = sizeOf(pos);
          if (curTotal <= 0)
          {
             this.pendingTake = false;
             try
             {
                if (0L > 0L)
                   this.wait(0L);
                else
                   this.wait();
             }
             catch (InterruptedException e)
             {}
          }
          if (0L > 0L || sizeOf(pos) > 0)
             break;
       }

       Object result = null;

       if (this.storage.size() > 0)
       {
          Object found = null;
          int size = 0;
          int index = 0;
          // index and size bound the region as its start and exclusive end. Example: with front 2,
          // back 3 and total 7, pos 5 gives slots 2 to 4 and pos 1 gives slots 5 and 6.
          switch (pos)
          {
          case 1://两个区域之外的部分
             index = this.frontCount + this.backCount;
             size = this.storage.size();
             break;

          case 5://追加区域
             index = this.frontCount;
             size = this.frontCount + this.backCount;
             break;

          case 10://队头区域
             index = 0;
             size = this.frontCount;
             break;

          default:
             index = 0;
             size = this.storage.size();
             break;
          }

          // The scan stops at the first item that is not an ObjectComparator; when nothing
          // matches, the region's first item is taken.
          if (obj != null)
          {
             for (int p = index; p < size; p++)
             {
                Object candidate = this.storage.getObject(p);
                if (!(candidate instanceof ObjectComparator))
                   break;
                int match = -1;
                ObjectComparator comparator = (ObjectComparator) candidate;
                match = comparator.compareItems(candidate, obj);
                if (match == 0)
                {
                   found = this.removeItem(p);
                   break;
                }
             }
          }
          if (found == null && size > index)
          {
             found = this.removeItem(index);
          }
          result = found;

          if (result == null)
          {
             result = this.removeItem(0);
          }

       }

       // If an offer has already notified, the flag is just cleared. Otherwise pendingTake is set
       // and producers waiting on a full buffer are woken to retry.
       if (this.signaled)
       {
          this.signaled = false;
       }
       else
       {
          this.pendingTake = true;
          notifyAll();
       }

       return result;
    }

    /**
     * 从缓存中删除与item比对成功的对象
     * @param item 待删除的对象
     * @method: 遇到不可比对的元素时停止
     */
    public final synchronized void remove(Object item)
    {
       if (item == null) return;

       int i = 0;
       while (i < this.storage.size())
       {

          Object candidate = this.storage.getObject(i);

          if (!(candidate instanceof ObjectComparator))
             break;

          int match = -1;
          ObjectComparator comparator = (ObjectComparator) candidate;
          // After a removal, i-- and the i++ below cancel out, so the same index is read again.
          match = comparator.compareByKey(candidate, item);
          
          if (match == 0) //如果比对成功
          {
             this.removeItem(i);
             i--;
          }
          i++;
       }
    }



    private synchronized void reset()
    {
       this.frontCount = 0;
       this.backCount = 0;
       this.storage.clear();
       this.notifyAll();
    }

    /**
     * 集合初始化
     * @method: 容量大于0时按容量创建缓存, 否则初始大小为8
     */
    private synchronized void initialize()
    {
       // stopped is true only before the first run, because close sets it again but never calls
       // this.
       if (!stopped) return;
       this.stopped = false;
       this.signaled = false;
       this.pendingTake = false;
       if (storage == null)
       {
          if (this.capacity > 0)
          {
             this.storage = new DataBuffer((byte) 8, this.capacity);
          }
          else
          {
             this.storage = new DataBuffer((byte) 8, 8);
          }
       }

    }
    
    /**
     * 标记集合关闭，所有等待将解开并reset掉
     * 
     * @method: 清空缓存和计数并唤醒等待线程
     */
    public final synchronized void close()
    {
       // stopped is set before reset's notifyAll, so woken take calls leave their wait loop and,
       // with storage emptied, return null.
       this.stopped = true;
       this.signaled = false;
       this.pendingTake = false;
       this.reset();
       notifyAll();
    }
 }
