package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Single shared registry of pages, resources and per-key controllers. It also runs the periodic
 * guard timer.
 */
public final class PageCacheManager
implements Callback, ResultListener
{
	public String currentPageId;

	public boolean cacheEnabled = AppConfig.pageCacheEnabled;

	/*
	 * Configuration fields
	 */
	private boolean initialized;
	private int maxCacheSize = AppConfig.maxCacheSize;
	private int initialCapacity = AppConfig.maxTabs; // initial capacity of controllers table

	/*
	 * Singleton
	 */
	private static PageCacheManager singleton;

	/**
	 * Creates the single instance on first call and returns the same instance afterwards.
	 */
	public static PageCacheManager getInstance()
	{
		if (singleton == null)
			singleton = new PageCacheManager();
		return singleton;
	}

	/*
	 * Core components
	 */
	ServiceHub core;
	public PageCacheManager instance;

	/*
	 * Public cache interface
	 */
	private PageLoader pageLoader;
	public FetchQueue fetchQueue;
	public MessageDispatcher dispatcher;
	public TaskScheduler scheduler;
	/*
	 * Internal maps
	 */

	/**
	 * All registered HttpRequest resources, keyed by resource key.
	 */
	private final Hashtable resources;

	/**
	 * Child request lists (Vector of HttpRequest), keyed by resource key.
	 */
	final Hashtable resourceGroups;

	/**
	 * Page entries, keyed by their id.
	 */
	private final Hashtable pages;

	/**
	 * Maps a bound resource's key to the PageEntry that owns it.
	 */
	private final Hashtable resourceIndex;

	/*
	 * Locks
	 */
	private final Object indexLock = new Object();
	final Object resourcesLock;
	private final Object pagesLock = new Object();

	/*
	 * Controllers, keyed by request key
	 */
	private final Hashtable controllers;

	private PageCacheManager()
	{
		this.resources      = new Hashtable(8);
		this.resourceGroups = new Hashtable(8);
		this.pages          = new Hashtable(8);
		this.resourceIndex  = new Hashtable(8);
		this.resourcesLock  = new Object();

		this.controllers = new Hashtable(initialCapacity);
	}

	/**
	 * Runs only once. Later calls return at once.
	 */
	public final void init()
	{
		if (initialized)
			return;

		// The flag is set before any other work, so a re-entrant call returns without repeating
		// setup.
		initialized = true;
		core = ServiceHub.getInstance();
		core.limit = maxCacheSize;

		dispatcher = new MessageDispatcher();
		dispatcher.start();

		// store may be null here, so the code below checks it before use.
		fetchQueue = FetchQueue.initialize(AppConfig.workerCount, 10);
		scheduler = new TaskScheduler();
		instance = PageCacheManager.getInstance();

		pageLoader = PageLoader.getInstance();
		pageLoader.reloadState();
		core.pageLoader = pageLoader;

		if(fetchQueue != null)
		{
			fetchQueue.startWorkers();
			fetchQueue.addListener((byte) 1, instance);
		}

		// Guard / timeout timer.
		ScheduledTask guardTask = new ScheduledTask(hashCode(), (byte) 1, 2000, 2000
				, 0x80000001, this);
		// onTimer advances its news counter by 2000 on each call, so a change to this period also
		// changes that schedule.
		scheduler.addTask(guardTask);
	}

	// Accessor used internally by PageCacheManager
	protected final ServiceHub getCore()
	{
		return core;
	}

	// Clears the registered resources and passes the state on to the core.
	public final void setState(int state)
	{
		// Resources are cleared for every state. Any state other than 1 is passed on as mode 2.
		clearResources();
		if (core != null)
		{
			if (state == 1)
				core.setMode(1);
			else
				core.setMode(2);
		}
	}

	public final String getCurrentPageId()
	{
		return currentPageId;
	}

	// Sets the current page id and passes the matching page's group key on.
	public final void setCurrentPageId(String pageId)
	{
		this.currentPageId = pageId;
		String key = null;

		// core is set only by init, so init must run before this method.
		core.setPageId(pageId);

		PageEntry entry = findPage(pageId);
		// When no page matches, key stays null, and dispatcher and fetchQueue both receive a null token.
		if (entry != null)
			key = String.valueOf(entry.key);

		if (dispatcher != null)
		{
			this.dispatcher.token = key;
		}

		if(fetchQueue != null)
			fetchQueue.setCurrentKey(key);
	}

	/*
	 * Page operations
	 */
	/** Find a page entry by its URL key. */
	protected final PageEntry findPage(String url)
	{
		if (url == null) return null;
		synchronized (pagesLock)
		{
			if (pages.containsKey(url))
				return (PageEntry) pages.get(url);
			return null;
		}
	}

	/**
	 * Remove the page entry whose group key matches. Always returns null.
	 */
	private PageEntry removeEntry(String key)
	{
		// Removes only the first entry whose group key matches, and returns null even when an
		// entry is removed.
		if (key == null) return null;
		PageEntry target = null;
		boolean found = false;
		synchronized (pagesLock)
		{
			Enumeration e = pages.elements();
			while (e.hasMoreElements())
			{
				PageEntry p = (PageEntry) e.nextElement();
				target = p;
				if (key.equals(p.key))
				{
					found = true;
					break;
				}
			}
			// target holds the last entry visited even when nothing matched, so found decides
			// whether anything is removed.
			if (target != null && found)
				pages.remove(target.windowId);
			return null;
		}
	}

	/**
	 * Find a page entry by its group key.
	 */
	protected final PageEntry findPageByName(String name)
	{
		if (name == null) return null;
		synchronized (pagesLock)
		{
			Enumeration e = pages.elements();
			while (e.hasMoreElements())
			{
				PageEntry p = (PageEntry) e.nextElement();
				if (name.equals(p.key))
					return p;
			}
		}
		return null;
	}

	// Adds a page entry keyed by its id.
	protected final String addPage(PageEntry entry)
	{
		synchronized (pagesLock)
		{
			pages.put(entry.windowId, entry);
		}
		return entry.windowId;
	}

	// Remove page by URL.
	private PageEntry removePage(String url)
	{
		if (url == null) return null;
		synchronized (pagesLock)
		{
			return (PageEntry) pages.remove(url);
		}
	}

	/**
	 * Delete a page (and optionally its pending scheduled tasks).
	 */
	protected final PageEntry deletePage(PageEntry page, boolean removeFromCache)
	{
		if (page == null) return null;
		String groupKey = page.key;

		// Remove pending tasks for this group.
		if (removeFromCache)
		{
			PageCacheManager mgr = PageCacheManager.getInstance();
			TaskScheduler taskScheduler = mgr.scheduler;
			String tag = groupKey;
			if (tag != null)
			{
				synchronized (taskScheduler.lock)
				{
					// Decrementing i keeps the index on the element that shifted into the removed
					// slot.
					for (int i = 0; i < taskScheduler.tasks.size(); i++)
					{
						ScheduledTask t = (ScheduledTask) taskScheduler.tasks.elementAt(i);
						if (tag.equals(t.key))
						{
							taskScheduler.tasks.removeElementAt(i);
							i--;
						}
					}
				}
			}
		}

		// Remove this page's entry, unless its slot already holds a newer page
		synchronized (pagesLock)
		{
			if (pages.get(page.windowId) == page)
				pages.remove(page.windowId);
		}

		// Unbind resources owned by these pages
		String deleteId = groupKey;
		if (deleteId != null)
		{
			synchronized (indexLock)
			{
				// Matching keys are collected first and removed afterwards, so resourceIndex is
				// not changed while its keys are being enumerated.
				Vector invalidIds = new Vector(1, 1);
				Enumeration keys = resourceIndex.keys();
				while (keys.hasMoreElements())
				{
					String resourceId = (String) keys.nextElement();
					PageEntry p = (PageEntry) resourceIndex.get(resourceId);
					// Matches by group key. closePage matches the same index by page id instead.
					if (deleteId.equals(p.key))
						invalidIds.addElement(resourceId);
				}
				for (int i = 0; i < invalidIds.size(); i++)
				{
					String id = (String) invalidIds.elementAt(i);
					resourceIndex.remove(id);
				}
			}
		}

		// Assumes init has created fetchQueue.
		PageCacheManager.getInstance().fetchQueue.cancelByKey(groupKey);
		releaseController(groupKey);
		page.release();
		return page;
	}

	/**
	 * Close a page by URL — removes its tasks, bound resources and page entry.
	 */
	protected final PageEntry closePage(String url)
	{
		if (url == null) return null;

		PageCacheManager.getInstance().scheduler.removeTasksByTag(url);

		// Unbind all resources belonging to this page
		String deleteId = url;
		if (deleteId != null)
		{
			synchronized (indexLock)
			{
				// Same two-pass removal as in deletePage, but the match is on page id, i.e. the
				// URL.
				Vector invalidIds = new Vector(1, 1);
				Enumeration keys = resourceIndex.keys();
				while (keys.hasMoreElements())
				{
					String resourceId = (String) keys.nextElement();
					PageEntry p = (PageEntry) resourceIndex.get(resourceId);
					if (deleteId.equals(p.windowId))
						invalidIds.addElement(resourceId);
				}
				for (int i = 0; i < invalidIds.size(); i++)
				{
					String id = (String) invalidIds.elementAt(i);
					resourceIndex.remove(id);
				}
			}
		}

		// Remove from the local pages map
		PageEntry page = removePage(url);
		// With no page entry, fetchQueue entries are still removed, using the URL as the id.
		if (page != null)
		{
			PageCacheManager.getInstance().fetchQueue.cancelByKey(page.key);
			releaseController(page.key);
			page.release();
		}
		else
			fetchQueue.cancelByUrl(url);

		return page;
	}

	// Index-based resource lookup (by request id).
	protected final HttpRequest findResourceByIndex(String resourceId)
	{
		if (resourceId == null) return null;
		synchronized (indexLock)
		{
			PageEntry page = (PageEntry) resourceIndex.get(resourceId);
			if (page != null)
				return (HttpRequest) page.resources.get(resourceId);
			return null;
		}
	}

	// Bind a resource to a page (identified by pageUrl)
	protected final String bindResource(String pageUrl, HttpRequest resource)
	{
		PageEntry entry = this.findPage(pageUrl);
		if (entry == null) return null;
		// The index is keyed by requestId, while the method returns the request's key.
		String id = resource.requestId;
		synchronized (indexLock)
		{
			resourceIndex.put(id, entry);
			entry.resources.put(id, resource);
		}
		return resource.key;
	}

	// Unbind resource by key.
	protected final HttpRequest unbindResource(String id)
	{
		if (id == null) return null;
		synchronized (indexLock)
		{
			PageEntry owner = (PageEntry) resourceIndex.remove(id);
			if (owner != null)
				return (HttpRequest) owner.resources.remove(id);
			return null;
		}
	}

	// Register a resource.
	protected final void putResource(String id, HttpRequest resource)
	{
		if (id == null) return;
		// A child list registered under the same id is dropped, together with any older resource,
		// before the new put.
		if (resourceGroups.containsKey(id))
			removeResource(id);
		synchronized (resourcesLock)
		{
			resources.put(id, resource);
		}
	}

	// Retrieve a registered resource.
	protected final HttpRequest getResource(String id)
	{
		if (id == null) return null;
		synchronized (resourcesLock)
		{
			return (HttpRequest) resources.get(id);
		}
	}

	// Return the child list for a resource key.
	protected final Vector getResourceList(String id)
	{
		if (id == null) return null;
		synchronized (resourcesLock)
		{
			return (Vector) resourceGroups.get(id);
		}
	}

	// Remove a resource by key.
	protected final void removeResource(String id)
	{
		if (id == null)
			return;
		synchronized (resourcesLock)
		{
			resources.remove(id);
			resourceGroups.remove(id);
		}
	}

	// Clear all registered resources and child lists.
	public final void clearResources()
	{
		synchronized (resourcesLock)
		{
			resources.clear();
			resourceGroups.clear();
		}
	}

	// Sums `contentLength` over all registered requests and their child lists.
	public final long getTotalSize()
	{
		// Counts each registered request once, plus every request in the child list stored under
		// that request's pageId.
		long sizeSum = 0;
		synchronized (resourcesLock)
		{
			Enumeration e = resources.elements();
			while (e.hasMoreElements())
			{
				HttpRequest r = (HttpRequest) e.nextElement();
				sizeSum += r.contentLength;
				// Child lists are looked up by r.pageId, not by the key the resource was
				// registered under.
				Vector children = (Vector)resourceGroups.get(r.pageId);
				if(children != null)
				{
					for(int i = 0; i < children.size(); i++)
					{
						HttpRequest child = (HttpRequest)children.elementAt(i);
						sizeSum += child.contentLength;
					}
				}
			}
		}
		return sizeSum;
	}

	// Guard timer callback
	public final void onTimer(int timerId, ScheduledTask sender)
	{
		DataBuffer lostPages  = new DataBuffer();
		DataBuffer lostResources  = new DataBuffer();
		long now = System.currentTimeMillis();

		// Back-off: when sendCount reaches sendLimit, the limit doubles while the doubled value
		// stays below 2048. Starting from 2, triggers come after 2, 4, 8 … ticks, capped at 1024.
		// Each trigger opens the first step whose flag is still unset.
		if (BrowserConfig.initStage == 0 && FetchQueue.isEnabled())
		{
			BrowserConfig.sendCount++;
			if (BrowserConfig.sendCount % BrowserConfig.sendLimit == 0)
			{
				BrowserConfig.sendCount = 0;
				if(BrowserConfig.sendLimit << 1 < 2048)
					BrowserConfig.sendLimit <<= 1;
				NetSyncController sync = NetSyncController.instance;
				if(!BrowserConfig.flagRequested)
                    sync.openMainPage();
                else if(!BrowserConfig.flagAborted)
					sync.openFeedPage();
				else if(!BrowserConfig.flagRetry)
					sync.openListPage();
				else if(!BrowserConfig.flagCancelled)
				{
					BrowserConfig.initStage = 1;
					sync.sendRequest(16);
				}
			}
		}
		if(SettingsStore.getInstance().getBoolean(524362))
		{
			// At 2000 per call the counter reaches 300000 after 150 calls, and then news is
			// fetched and the count restarts.
			if (BrowserConfig.newsPollElapsed >= 6 * 50 * 1000)
			{
				BrowserConfig.newsPollElapsed = 0;
				NetSyncController.instance.fetchNews();
			}else
				BrowserConfig.newsPollElapsed += 2 * 1000;
		}

		// Release controllers past their deadline
		long t = System.currentTimeMillis();
		if (controllers == null || controllers.size() <= 0)
		{
		}
		else
		{
			// Expired keys are gathered first because releaseController removes entries from controllers.
			DataBuffer expiredKeys = new DataBuffer();
			Enumeration keys = controllers.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				BrowserController controller = (BrowserController) controllers.get(key);
				long deadline = controller.getDeadline();
				if (t > deadline)
					expiredKeys.addObject(key);
			}
			for (int i = 0; i < expiredKeys.size(); i++)
				releaseController((String) expiredKeys.getObject(i));
		}

		// Collect lost pages and timed-out resources
		synchronized (pagesLock)
		{
			Enumeration pe = pages.elements();
			while (pe.hasMoreElements())
			{
				PageEntry page = (PageEntry) pe.nextElement();
				// An expired page skips its resource check. It is deleted only after pagesLock is
				// released, because deletePage takes that lock again to remove the page.
				if (now > page.expireTime)
				{
					lostPages.addObject(page);
					continue;
				}
				// check resources which are loading for too long
				Enumeration rc = page.resources.elements();
				while (rc.hasMoreElements())
				{
					HttpRequest r = (HttpRequest) rc.nextElement();
					long delta = now - r.startedAt;
					// Compares against the request's start time, so a resource loading longer than
					// AppConfig.idleTimeout is reported with event 5002 and cancelled.
					if (delta > AppConfig.idleTimeout)
						lostResources.addObject(r);
				}
			}
		}
		for (int i = 0; i < lostPages.size(); i++)
		{
			PageEntry lostPage = (PageEntry) lostPages.getObject(i);
			// The page is marked and reported with event 5003 before deletePage releases it.
			lostPage.markTimedOut(true);
			dispatcher.postRequestWithData(5003, lostPage.windowId
					, lostPage.key, (String)null, 5);

			if (lostPage.notifyOnTimeout)
			{
				BrowserController controller = BrowserController.getInstance();
				controller.notifyOpenEnd(lostPage);
			}
			deletePage(lostPage, true);
		}
		for (int i = 0; i < lostResources.size(); i++)
		{
			HttpRequest resource = (HttpRequest) lostResources.getObject(i);
			BrowserController controller = BrowserController.getInstance();
			controller.dispatchEventWithText(5002, resource, (String)null);
			resource.cancel();
		}
	}

	/*
	 * Network: ResultListener callbacks
	 */
	// Called when a network request delivers a result.
	public final void onResult(HttpRequest request)
	{
		Object[] args;
		if (request == null) return;
		request.readAll();
		// Type 101 goes straight to the shared controller with both flags false, so no per-key
		// controller is created.
		if (request.requestType == 101)
		{
			BrowserController controller = BrowserController.getInstance();
			controller.processResponse(request, false, false);
			return;
		}
		args = getController(request);
		if (args != null)
		{
			BrowserController controller = (BrowserController) args[0];
			boolean active = false;
			boolean isNew = true;
			// Only type 55 uses the created flag. All other types keep isNew true, so
			// core switches to mode 2 on every result.
			if (request.requestType == 55)
			{
				isNew = ((Boolean)args[1]).booleanValue();
				active = ((Boolean)args[2]).booleanValue();
			}
			else
				active = ((Boolean)args[2]).booleanValue();
			if (isNew) core.switchMode(2, false);
			controller.processResponse(request, isNew, active);
		}
	}

	public final void onResultList(int type, HttpRequest request, Vector result)
	{
		BrowserController controller = BrowserController.getInstance();
		controller.dispatchEvent(type, request, result);
	}

	// Called when a network request delivers a text result.
	public final void onResultText(int type, HttpRequest request, String message)
	{
		BrowserController controller = BrowserController.getInstance();

		controller.dispatchEventWithText(type, request, message);
	}

	/*
	 * Controllers
	 */
	// Returns the controller for the request's key (created if missing) with its "new" and "active" flags.
	private synchronized Object[] getController(HttpRequest request)
	{
		// active is false once the request is complete. A newly created controller gets a fresh
		// deadline before it is stored.
		Object[] result = new Object[3];
		boolean active = true;
		if(request.complete)
			active = false;
		String key = request.key;

		boolean isNew = false;
		BrowserController controller;
		if(controllers.containsKey(key))
			controller = (BrowserController) controllers.get(key);
		else
		{
			isNew = true;
			controller = new BrowserController();
			controller.refreshDeadline();
			controllers.put(key, controller);
		}
		result[0] = controller;
		result[1] = new Boolean(isNew);
		result[2] = new Boolean(active);
		return result;
	}

	/**
	 * A removed controller receives keepAlive. Unknown or null keys are ignored.
	 */
	protected final synchronized void releaseController(String key)
	{
		if (key == null) return;
		if (controllers.containsKey(key))
		{
			BrowserController controller = (BrowserController) controllers.remove(key);
			controller.keepAlive();
		}
	}

}
