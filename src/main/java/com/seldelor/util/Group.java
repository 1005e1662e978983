package com.seldelor.util;

import com.f1j.util.pvt.Resources;
import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
* An Group object gives access to a lock on the resources of a particular
* engine component, or group of components.
*/
public class Group extends LockableBase implements ParseConstants, Serializable
{
	/**
	 * Head of a singly linked list of named groups, chained through nextGroup. The list is read
	 * and changed only under listLock.
	 */
	static private Group groupList;
	static final private Object listLock = new Object();
	/**
	 * One pool shared by every group, created by the first call to initThreadPool.
	 */
	static private volatile ThreadPool sharedPool;

	private BasicLocaleInfo basicLocaleInfo;
	private ExtendedLocaleInfo extendedLocaleInfo;
	private LocaleObjTable localeCache = new LocaleObjTable(16);
	private short codePage;
	/**
	 * null means unlocked. It is set and cleared inside synchronized (this), but acquire compares
	 * against it before synchronizing so the owner can re-enter without blocking.
	 */
	private Object owner;	// owner of the lock

	// Counts the number of nested acquires (lockings) by owner.
	private int lockCount;

	// Counts the number of threads that are waiting to acquire the lock.
	private int waitingThreads;

	/**
	 * Free lists of token cursors linked through savedCursor. stringPool holds cursors that own
	 * their text, and pool holds the rest (see release).
	 */
	private TokenCursor pool;
	private TokenCursor stringPool;

	// Identification fields.
	private String userName;
	private String description;
	public boolean metric;
	StringComparator stringComparator;
	private WeightTable weightTable;
	public CharCell decimalSeparator;
	private int formatLocaleId;
	private int uiLocaleId;
	private String groupName;

	// Thread pool used by this group.
	private ThreadPool threadPool;

	// Next group in the list of named groups.
	private Group nextGroup;

	// Scratch buffers below are for temporary use within methods.
	DoubleDigits digitConverter = new DoubleDigits();
	NumericValue numericValue = new NumericValue();
	DateFields dateFields = new DateFields();

	// Format Buffers
	TextBuffer textBuffer = new TextBuffer();

	// Parse states cache.
	ParseState parseStates[] = new ParseState[4];

	// Cached formats
	public CachedFormat defaultNumberFormat;
	public CachedFormat defaultDateFormat;

	public DateFields scratchBuffer = new DateFields();

  private Hashtable classInstances;

	Date timestamp = new Date();

	/**
	* Return a group with default UI and format locales.
	*/
	public Group()
	{
		this(0, 0);
	}

	/**	Create a group with one default locale and one specified locale
	* @param uiLocaleId locale identifier for message resources locale
	*/
	public Group(int uiLocaleId)
	{
		this(uiLocaleId, 0);
	}

	/**	Create a group with specified locales
	* @param uiLocaleId locale identifier for message resources
	* @param formatLocaleId locale identifier for locale info resources
	*		(Basic and Extended); zero means the default locale
	*/
	public Group(int uiLocaleId, int formatLocaleId)
	{
		// Must run first, because every following step reads Locale.s_localeInfoFactory.
		Locale.setDefaultLocaleInfoFactory();
		// Allocate the entries in the array of parse states.
		for ( int i = 0; i < 4; i++ )
			parseStates[i] = new ParseState(this);

		// Zero selects the factory default for either locale.
		this.formatLocaleId = (formatLocaleId == 0) ? Locale.s_localeInfoFactory.getDefault() : formatLocaleId;
		this.uiLocaleId = (uiLocaleId == 0) ? Locale.s_localeInfoFactory.getDefault() : uiLocaleId;
		// An unavailable UI locale is replaced with a fixed locale ID before any resources are
		// looked up.
		if ( ! Locale.isAvailableUILocale(this.uiLocaleId) )
			this.uiLocaleId = 1415342;

		// Basic and extended info are keyed on both locales, while the code page follows the UI
		// locale only.
		basicLocaleInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(this, this.formatLocaleId, this.uiLocaleId);
		extendedLocaleInfo = Locale.s_localeInfoFactory.getExtendedLocaleInfo(this, this.formatLocaleId, this.uiLocaleId);
		codePage = Locale.getCodePage(this.uiLocaleId);

		metric = basicLocaleInfo.m_bMetric;

		// Obtain the resource for this group object.
		RscBase resources = com.f1j.util.pvt.Resources.getResources(this, getUILocaleId());

		// Decimal separator from the basic locale info.
		decimalSeparator = basicLocaleInfo.m_ctDecimalSeparator;

		stringComparator = Locale.s_localeInfoFactory.getStringComparator(this, this.formatLocaleId, this.uiLocaleId);

		// Set up the weight table for strings.
		weightTable = WeightTable.getInstance(this, getUILocaleId());

		defaultDateFormat = resources.getCachedFormat(weightTable, 39);
		defaultNumberFormat = resources.getCachedFormat(weightTable, 38);

	} // Group

	/**	Create a group with specified locales
	* @param uiLocale Java Locale object identifying message resource locale
	* (Basic and Extended)
	*/
	public Group(java.util.Locale uiLocale)
	{
		// Both variant and format locale are passed as 0, so the format locale becomes the
		// default.
		this(Locale.makeLocaleID(uiLocale.getLanguage(), uiLocale.getCountry(), (short) 0));
	}

	/**	Create a group with specified locales
	* @param uiLocale Java Locale object identifying message resource locale
	* @param formatLocale Java Locale object identifying format locale
	* (Basic and Extended)
	*/
	public Group(java.util.Locale uiLocale, java.util.Locale formatLocale)
	{
		this(Locale.makeLocaleID(uiLocale.getLanguage(), uiLocale.getCountry(), (short) 0),
			Locale.makeLocaleID(formatLocale.getLanguage(), formatLocale.getCountry(), (short) 0));
	}

	/**
	* Add a locale observer as an observer of this Group.
	*/
	public synchronized void register(LocaleObserver observer)
	{
		super.attach(observer);
		observer.setGroup(this);
	} // register

	public final void addLocaleObj(LocaleObj obj)
	{
		localeCache.add(obj);
	}

	private static void pushGroup(Group group)
	{
		synchronized (listLock)
		{
			group.nextGroup = groupList;
			groupList = group;
		}
	}

	/**
	* Format a number using a specified decimal precision.
	* @param number Number to be formatted.
	* @param precision Number of significant digits
	* for non-scientific notation or number of digits after the
	* decimal point for scientific notation.
	* @param buffer Result text.
	* @param decimalSeparator Character for decimal separator (".").
	*/
	public void formatNumber(double number, int precision, TextBuffer buffer, CharCell decimalSeparator)
	{
		// formatDigits is a single DoubleDigits per group, shared by every format call, with no
		// synchronization here.
		formatDigits.format(number, precision, buffer, decimalSeparator);
	} // formatNumber

	/**
	* Format a number using a specified decimal precision.
	* @param number Number to be formatted.
	* @param buffer Result text.
	* @param decimalSeparator Character for decimal separator (".").
	*/
	public void formatNumber(double number, TextBuffer buffer, CharCell decimalSeparator)
	{
		formatDigits.format(number, buffer, decimalSeparator);
	} // formatNumber

	// Format Digits
	private DoubleDigits formatDigits = new DoubleDigits();

	/**
	* Check if a thread is waiting on the lock.
	* If so, throw an InterruptedException.
	*/
	public void checkInterrupted() throws InterruptedException
	{
		// Any waiting thread makes this throw, which lets long work done by the lock owner give
		// way.
		if ( waitingThreads > 0 )
			throw new InterruptedException();
	} // checkInterrupted

	/**
	* Clear the pools of unused token cursors.
	*/
	public void clearPools()
	{
		stringPool = null;
		pool = null;
	} // clearPools

	/**
	* Get a descriptive string for the engine object.
	*/
	public String getDescription()
	{
		if (description == null)
			description = Resources.getResources(this, getUILocaleId()).getString(166);
		return description;
	} // getDescription

	/**
	* return this Group's BasicLocaleInfo instance.
	*/
	public final BasicLocaleInfo getBasicLocaleInfo()
	{
		return basicLocaleInfo;
	}

	/**
	* returns this Group's code page.
	*/
	public final short getCodePage()
	{
		return codePage;
	}

	/**
	* Return this Group's ExtendedLocaleInfo instance.
	*/
	public final ExtendedLocaleInfo getExtendedLocaleInfo()
	{
		return extendedLocaleInfo;
	}

	/**
	* Return this locale's format locale id.
	*/
	public final int getFormatLocaleId()
	{
		return formatLocaleId;
	}

	/**
	* Return the locale info object or null.
	*/
	public final LocaleObj getLocaleObj(int localeRscGroup, int nResourceID, int localeID)
	{
		return localeCache.find(localeRscGroup, nResourceID, localeID);
	}

	/**
	* Obtain a lock on the engine object. The lock is also acquired is this
	* instance is owned by the current Thread.
	*/
	public void getLock()
	{
		acquire(Thread.currentThread());
	} // getLock


	/**
	* Obtain a lock on the engine object. The lock is also acquired is this
	* instance is owned by the specified object.
	*/
	public void acquire(Object owner)
	{
		// Re-entry by the current owner only bumps the nesting count, without entering the
		// monitor.
		if (owner == this.owner)
		{
			lockCount++;
		}
		else
		{
			// Loops until the lock is free. wait(0) has no timeout, and an interrupt is swallowed
			// so the thread simply checks again. acquire therefore never returns without the lock.
			for (;;)
			{
				synchronized (this)
				{
					if (this.owner != null)
					{
						try
						{
							waitingThreads++;
							long time = 0;
							wait(time);
						}
						catch (InterruptedException e)
						{
						}
						finally
						{
							// Decremented in finally, so checkInterrupted stops counting this
							// thread however the wait ends.
							waitingThreads--;
						}
					}
					else
					{
						// A fresh acquisition always starts the nesting count at 1.
						this.owner = owner;
						this.lockCount = 1;
						return;
					}
				}
			}
		} // locking an unlocked engine
	} // acquire

	/**
	* Obtain the current group name.
	*/
	public String getGroupName()
	{
		return groupName;
	} // getGroupName

	/**	Allocates a token cursor from this group. If no cursor is available,
		a new one is created.
		@return allocated cursor. */
	public TokenCursor allocate()
	{
		// Pops the head of the free list. savedCursor is cleared so the returned cursor stays
		// unlinked from the pool.
		TokenCursor cursor = pool;
		if (cursor != null)
		{
			pool = cursor.savedCursor;
			cursor.savedCursor = null;
		}
		else
		{
			cursor = new TokenCursor(this);
		}
		return cursor;
	} // allocate

	/**	Allocates a token cursor from this group and
		resets cursor to a string buffer.
		@return allocated cursor. */
	public TokenCursor allocateFrom(TextBuffer buf)
	{
		TokenCursor cursor = allocate();
		cursor.reset(buf);
		return cursor;
	} // allocateFrom

	/**	Allocates a token cursor from this group and
		resets cursor to a string.
		@return allocated cursor. */
	public TokenCursor allocateFromString(String s)
	{
		// String cursors come from their own list, separate from the one used by allocate.
		TokenCursor cursor = stringPool;
		if (cursor != null)
		{
			stringPool = cursor.savedCursor;
			cursor.savedCursor = null;
		}
		else
		{
			cursor = new TokenCursor(this);
		}
		cursor.setText(s);
		return cursor;
	} // allocateFromString

	/**	Allocates a token cursor from this group and
		resets cursor to a char buffer.
		@return allocated cursor. */
	public TokenCursor allocateFromChars(char[] chars, int offset, int length)
	{
		TokenCursor cursor = allocate();
		cursor.setChars(chars, offset, length);
		return cursor;
	} // allocateFromChars

	/**	Allocates a token cursor from this group and
		resets cursor from source cursor.
		@return allocated cursor. */
	public TokenCursor allocateCopy(TokenCursor source)
	{
		TokenCursor cursor = allocate();
		cursor.copyFrom(source);
		return cursor;
	} // allocateCopy

	/**	Load a class instance onto the engine. The class instances are
		cached and will be reused for subsequent calls.

		@return The cached class instance of the specified class.
		@throws Error an error converted from an exception/
    */
	public Object loadInstance(String classPackageName)
	{
		Class clazz = null;
		Object classInstance = null;
		try
		{
			// Resolved before the cache lookup, so the name is resolved on every call, even on a
			// cache hit. Any failure, including one from the constructor, becomes an Error
			// carrying the class or the name.
			clazz = Class.forName(classPackageName);
			if (classInstances == null)
			{
				classInstances = new Hashtable();
			}
			classInstance = classInstances.get(clazz);
			if (classInstance == null)
			{
				classInstances.put(clazz, classInstance = clazz.newInstance());
			}
		}
		catch (Throwable t)
		{
			throw new Error(clazz != null ? clazz.toString() : classPackageName);
		}
		return classInstance;
	} // loadInstance


	/**	Return threadPool associated with this group
	 *
	 * @return threadPool associated with the group
	 */
	public ThreadPool getThreadPool()
	{
	  return threadPool;
	} // getThreadPool


	/**
	* Return this Group's UI locale id.
    */
	public final int getUILocaleId()
	{
		return uiLocaleId;
	}

	/**
	* Return a name used to represent the default user.
	*/
	public String getUserName()
	{
		if (userName == null)
		{
			// Looked up once. A missing property is replaced and cached like any other name.
			userName = System.getProperty("user.name");
			if (userName == null)
				userName = "";
		}
		return userName;
	}

	/**
	* return the weight table associated with this group.
	*/
	public final WeightTable getWeightTable()
	{
		return weightTable;
	}

	/**	Specifies if the lock is owned by the current thread.
		@return true if the lock is owner by the current thread. */
	public boolean isCurrentThreadOwner()
	{
		return (owner == Thread.currentThread());
	}

	/**
	* Specifies if the lock is owned by the specified object.
	* @return true if the lock is owner by the specified object.
	*/
	public boolean isOwner(Object owner)
	{
		return (this.owner == owner);
	} // isOwner

	// Format a double into a cleared text buffer
	public void formatNumberFresh(double nNumber, TextBuffer text, CharCell decimalSeparator)
	{
		text.clear();
		formatDigits.format(nNumber, text, decimalSeparator);
	} // formatNumberFresh

	/**	Release the token cursor back into the pool based on type.
		@return VOID. */
	public void release(TokenCursor cursor)
	{
		// A cursor returns to the list it will be reallocated from. Text-owning cursors go to
		// stringPool; the others go to pool with chars dropped, so the pool holds no reference to
		// caller arrays.
		if (cursor.textOwned)
		{
			cursor.savedCursor = stringPool;
			stringPool = cursor;
		}
		else
		{
			cursor.chars = null;
			cursor.savedCursor = pool;
			pool = cursor;
		}
	} // release

	/**
	* Release a lock on the engine object. If this instance is
	* multiply-locked then update the nesting count. Otherwise
	* set the state to unlocked and notify any waiting threads.
	*/
	public void unlock()
	{
		releaseLock(Thread.currentThread());
	} // unlock

	public void releaseLock(Object owner)
	{
		// The owner is not checked, so every call drops one nesting level. At zero the lock is
		// freed and one waiter is woken, which then re-checks owner in its acquire loop.
		if (--lockCount == 0)
		{
			synchronized (this)
			{
				this.owner = null;
				if (waitingThreads != 0)
					notify();
			}
		}
	} // releaseLock

	/**
	* Remove a locale observer from the list of observers of this
	* Group.
	*/
	public synchronized void unregister(LocaleObserver observer)
	{
		observer.setGroup(null);
		super.detach(observer);

		// A named group left with no observers is removed from the named list.
		if (super.refCount == 0 && groupName != null)
		{
			removeGroup(this);
		}

	} // unregister

	private static void removeGroup(Group group)
	{
		synchronized (listLock)
		{
			// The group must be in the list. The walk finds its predecessor and unlinks the group.
			if (groupList != group)
			{
				Group list = groupList;
				while (list.nextGroup != group)
					list = list.nextGroup;
				list.nextGroup = group.nextGroup;
			}
			else
				groupList = group.nextGroup;
			group.nextGroup = null;
		}
	} // removeGroup


	/**
	* Acquires a number of locks on the engine for the current thread.
	*/
	public void acquireCount(int locks)
	{
		if (locks > 0)
		{
			acquire(Thread.currentThread());
			// Examples: on a free group, locks 3 leaves the count at 3; for an owner already at 2
			// it gives 5. Zero or a negative count does nothing.
			this.lockCount += locks - 1;
		}
	}

	/**	Acquires lock on this group and in addition sets the number of
	* locks requested.
	* @param owner Object identifying the lock owner.
	* @param locks Number of locks to hold. */
	public void acquireWithCount(Object owner, int locks)
	{
		if (locks > 0)
		{
			acquire(owner);
			this.lockCount += locks - 1;
		}
	} // acquireWithCount

	/**	Set the brief description of the group.
		@param description the description of the group. */
	public void setDescription(String description)
	{
		this.description = description;
	} // setDescription

	public final void setCodePage(short codePage)
	{
		this.codePage = codePage;
	}

	/**	Find a group, or create a new group if the name is not known to an
		existing group.
		@param name The engine name associated to the group to locate.
		@param observer The observer to move to the located group.
		@return The located or created group. @throws F1Exception. */
	public Group findOrCreateGroup(String name, LocaleObserver observer) throws F1Exception
	{
		// Captured before the lock is yielded, since yieldLock clears owner.
		Object owner = this.owner;
		Group foundGroup = this;

		// An empty name is treated as no name.
		if (name != null && name.length() == 0)
			name = null;

		if (name != null)
		{
			synchronized (listLock)
			{
				foundGroup = groupList;
				for (;;)
				{
					if (foundGroup == null)
					{
						// The group name wasn't found.  Use this group if it
						// has only one observer, or create a new one.
						if (super.refCount == 1)
						{
							// When the name is unknown, this group is reused if it has a single
							// observer; otherwise a new named group is created. pushGroup runs
							// only when this group has no name yet, since a named group is already
							// listed.
							foundGroup = this;
							// Add group if not already in list
							if (groupName == null)
								pushGroup(this);
							groupName = name;
						}
						else
						{
							foundGroup = new Group();
							pushGroup(foundGroup);
							foundGroup.groupName = name;
						}
						break;
					} // no group found

					// Every listed group has a name, because each is named right after pushGroup
					// under the same lock.
					if (foundGroup.groupName.equals(name))
						break;	// group found

					foundGroup = foundGroup.nextGroup;
				} // inner for
			} // sync
		}
		else if (groupName != null)
		{
			// If we're being reset to a default name, separate
			// from the named group list, unless we had only one
			// observer (which we'll leave with this group as its
			// owner).
			synchronized (listLock)
			{
				// When going back to unnamed, a sole observer keeps this group, which leaves the
				// list. Otherwise the observer moves to a fresh unnamed Group that is never
				// listed.
				if (super.refCount == 1)
				{
					groupName = null;
					removeGroup(this);
				}
				else
					foundGroup = new Group();
			} // sync
		}

		// Moving the observer carries the lock depth across. Suppose the owner holds this group 2
		// deep. acquire sets the found group to 1, and yieldLock frees this group and returns 2.
		// acquireWithCount then raises the found group to 1+1+1 = 3, and the final unlock leaves
		// 2, the depth held before.
		if (foundGroup != this)
		{
			// Acquire the found group and move this observer over to it.
			foundGroup.acquire(owner);
			try
			{
				unregister(observer);
				foundGroup.acquireWithCount(owner, yieldLock());
				foundGroup.register(observer);
			}
			finally {foundGroup.unlock();}
		}
		return foundGroup;
	} // findOrCreateGroup

	/**	Sets a name used to represent the default user.
		@param name the user name to be set. */
	public void setUserName(String name)
	{
		userName = name;
	} // setUserName

	/**	Remove all locks on the group and return the number of locks held.
		@return The number of locks held prior to the yield lock call. */
	public int yieldLock()
	{
		return yieldLockFor(Thread.currentThread());
	} // yieldLock

	/**	Remove all locks on the group held by a particular object and return the number of locks held.
		@param owner The object attempting to yield all locks that it owns.
		@return The number of locks held prior to the yield lock call. */
	public int yieldLockFor(Object owner)
	{
		// Returns 0 and changes nothing when the owner does not hold the lock.
		int locks = 0;
		if (isOwner(owner))
		{
			locks = lockCount;
			// Forcing the count to 1 makes the single releaseLock free the lock and wake a waiter.
			lockCount = 1;
			releaseLock(owner);
		}
		return locks;
	} // yieldLockFor

	/** Allocated threadpool for this engine
	*/
	public void initThreadPool()
	{
		if (threadPool == null)
		{
			// Double-checked: the unsynchronized test skips listLock once the pool exists, and the
			// second test stops two groups from both creating it.
			if (sharedPool == null)
			{
				// Create single instance of shared pool.
				synchronized (listLock)
				{
					if (sharedPool == null)
						sharedPool = new ThreadPool(1, 64);
				}
			}
			threadPool = sharedPool;
		}
	} // initThreadPool


} // class Group
