package de.zaldevex.telco.voip.api.calls;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** List of incoming call items.
 * <p>This list contains all items of incoming calls for one client. It is realized
 * as a Vector. If newer items arrive than the list can hold older items get lost.
 * The actual playback state of the IncomingCallItems is completely irrelevant for this
 * list.</p>
 *
 * @see IncomingCallData
 */
public class IncomingCallHistory {
	private static final Log log = LogFactory.getLog(IncomingCallHistory.class);
	/** Maximum number of items this list can hold */
	private final int maxSize;
	/** The data container child items get stored to */
	private Vector calls;
	/** Position in the call history*/
	private int cursor;
	/** Counter for the unique ids handed to added calls */
	private int callCounter;
	/** List of listeners waiting for updates on this History */
	private Vector listeners;	
//    ------------------------------------------------------------------------------    
	
    /** Constructor for the class IncomingCallHistory
     *  Sets default values for the id counter, the cursor and the maximum size
     * @param size maximum number of calls this list can hold
     */    
    public IncomingCallHistory(int size)
	{
		// Ids start at zero so that getIndex can derive a position as callCounter - callId - 1.
		this.callCounter = 0;
		this.maxSize = size;
		this.calls = new Vector();
		this.cursor = 0;		
		this.listeners = new Vector();
	}
    
//    ------------------------------------------------------------------------------ 
	
	/** returns the current size limitation of this history
	 * 
	 * @return maximum number of call this list can hold
	 */
	public int getMaxSize() {
		return maxSize;
	}
	
//    ------------------------------------------------------------------------------ 
	
	/** adds a new call item to the existing ones
	 * <p>The new item gets added to the front of the local list of calls. If the
	 * list grows beyond its maximum size the oldest call is removed.</p>
	 * 
	 * @param data
	 */
	public void addCall(IncomingCallData data) 
	{
		// The evicted item is only remembered under the lock; its removal, listener calls and
		// dispose happen after the lock is released.
		IncomingCallData toBeRemoved = null;
		
		synchronized (calls) 
		{
			// Ids rise in insertion order and the newest item sits at index 0. After ids 0 to 4
			// the list is [4,3,2,1,0], so id 2 is at 5 - 2 - 1 = 2.
			data.callId = callCounter; // unique id
			++callCounter; // counter raise
			calls.insertElementAt(data, 0); // added to Vector
			// The list briefly holds maxSize + 1 items, and the oldest is the last one. With
			// maxSize 3, the fourth add gives size 4 and index 3 is evicted.
			if (calls.size() > maxSize) 
			{
				// new call size larger than actual size of old list
				// so, we gonna remove the oldest during this add procedure
				toBeRemoved = (IncomingCallData) calls.elementAt(calls.size() - 1);
			}
			// The list is never empty here, so the clamp yields an index of at least 0.
			if (cursor >= calls.size()) 
			{
				// keep the cursor inside the list
				cursor = calls.size() - 1; 
			}
		}
		this.notifyCallAdded(data);
		// removeCall ignores a null item, so this does nothing when no eviction was needed.
		this.removeCall(toBeRemoved);
	}
	
//	 ------------------------------------------------------------------------------ 
	
	/** removes a call item from the list
	 * <p>Searches for the call to be removed and calls removeCall with
	 * the position the call is located at inside the Vector. If the call is
	 * not found inside the Vector nothing gets removed from the list.</p>
	 * 
	 * @param toBeRemoved
	 */
	public void removeCall(IncomingCallData toBeRemoved)
	{
		if(toBeRemoved == null) 
		{
			// nothing to remove
			return;
		}
		// If the item is not found, -1 is passed on. removeElementAt then throws, the exception is
		// logged, and nothing else happens.
		int position = -1;
		synchronized (calls)
		{
		
		for (int i = 0; i < calls.size(); ++i) 
		{
			// we now gonna search for the call-item we have to remove
			IncomingCallData element = (IncomingCallData) calls.elementAt(i);
			// The first element that equals the given item wins. Later duplicates stay in the
			// list.
			if ((element != null) && (element.equals(toBeRemoved))) {
				position = i;
				break;
			}
		}
		this.removeCall(toBeRemoved, position);
		}
	}

//	 ------------------------------------------------------------------------------ 
	
	/** removes the call item from the list
	 * <p>Additionally notifies every registered listener. </p>
	 * 
	 * @param toBeRemoved
	 * @param position
	 */
	public void removeCall(IncomingCallData toBeRemoved, int position) 
	{
		if (toBeRemoved != null) 
		{      
			try 
			{
				calls.removeElementAt(position);
			}
			// the position may be invalid, i.e. when the call was not found
			// or the list changed after the position was computed
			catch(ArrayIndexOutOfBoundsException e) 
			{
				log.error("tried to remove a call which was not in list", e);
				return;
			}
			// This runs only if the removal above succeeded.
			notifyCallRemoved(toBeRemoved); // notifies all Listeners
			toBeRemoved.dispose(); // releases the call data
		}
	}
	
//	 ------------------------------------------------------------------------------ 
	
	/** notifies all listeners that a call has been removed
	 * <p>Listeners are called directly in the same thread, where the call was 
	 * removed.</p>
	 *  
	 * @param toBeRemoved
	 */
	private void notifyCallRemoved(IncomingCallData toBeRemoved) 
	{
    	// This runs on the thread that changed the list. From clear() it runs while the calls lock
    	// is held.
    	for (int i = 0; i< listeners.size(); ++i) 
    	{
    		((IncomingCallHistoryListener) listeners.elementAt(i)).onCallRemoved(toBeRemoved);
    	}
	}
	
//	 ------------------------------------------------------------------------------ 
	
	/** notifies all listeners that a new call has been added
	 * <p>Listeners are called directly in the same thread, where the call was 
	 * added.</p>
	 *  
	 * @param call
	 */
    private void notifyCallAdded(IncomingCallData call) 
    {
    	for (int i = 0; i< listeners.size(); ++i) 
    	{
    		((IncomingCallHistoryListener) listeners.elementAt(i)).onCallAdded(call);
    	}
    }
	
//	------------------------------------------------------------------------------    
	
    /** returns the number of items currently stored inside the list
     * @return the number of items currently stored in /calls/
     */
    public int getCount()
    {
    	synchronized (calls) 
    	{
    		return calls.size();
    	}
    }

//  ------------------------------------------------------------------------------   
    
    /** Accessor function that returns the Item element at a given array position
     * @return IncomingCallItem stored at /pos/ in the data container /calls/
     * */
    public IncomingCallData getCall(int pos) 
    {
   		synchronized (calls) 
   		{
        	return (IncomingCallData)calls.elementAt(pos);
    	}
    }
    
/** getNextForPlayback
 * 
 *  Returns the next call to be played, which is the most recent one.
 * @return IncomingCallItem or null if the list is empty
 */    
    public IncomingCallData getNextForPlayback()
    {
    	synchronized (calls)
    	{
    		if (calls.size() > 0) 
    		{
    			return (IncomingCallData) calls.elementAt(0);
    		}
    		else
    		{
    			return null;
    		}
    	}
    }

//  ------------------------------------------------------------------------------       
    
    /** moves position of cursor to new location
     * @param pos new location of cursor
     * @return true if new curosr position differs from old one
     * */
    public boolean moveTo(int pos) 
    {
    	synchronized(calls) 
    	{
	    	// -1 is accepted as a cursor value, unlike moveBy, which clamps to 0 first. On an
	    	// empty list pos ends up as -1.
	    	if (pos < -1) 
	    	{
	    		pos = -1;
	    	}
	    	if (pos >= calls.size()) 
	    	{
	    		pos = calls.size()-1;
	    	}
	    	
	    	int oldPosition = cursor;
	    	cursor = pos;
	    	if (pos == oldPosition) 
	    	{
	    		// cursor did not change
	    		return false;
	    	}
    	}
    	return true;
    }

//  ------------------------------------------------------------------------------         
    
    /** moves position of cursor backwards by given amount
     * @param amount distance to move
     * @return true if new cursor position differs from old one
     * */
    public boolean moveBy(int amount) 
    {
    	synchronized(calls) 
    	{
    		int oldPosition = cursor;

    		// A positive amount lowers the index, which moves toward newer items. On an empty list
    		// the cursor is clamped to 0 and then to -1.
    		cursor -= amount;
    		if (cursor < 0) 
    		{
    			cursor = 0;
    		}
    		if (cursor >= calls.size()) 
    		{
    			cursor = calls.size()-1;
    		}
    		return oldPosition != cursor;
    	}
    }

//  ------------------------------------------------------------------------------    
    
    /** calculates the index of a call in the local list from its unique id
     * @param item call to be found
     * @return index of found call, -1 if it is no longer in the list
     * */
    public synchronized int getIndex(IncomingCallData item) 
    {
    	synchronized (calls)
    	{
    	// calculates displacement of call-id
    	int ret = callCounter - item.callId - 1;
    	// The derived position is used only if it still holds the item; otherwise the list is
    	// searched, which yields -1 when the item is gone.
    	if (ret < 0 || ret >= calls.size() || calls.elementAt(ret) != item) 
    	{
    		// position does not match, search the list
    		ret = calls.indexOf(item);
    	}
    	return ret;
    	}
    }
    
//  ------------------------------------------------------------------------------         
    
    /** adds a listener to the existing ones
     * @param listener
     * */
    public void addListener(IncomingCallHistoryListener listener) 
    {
    	synchronized(listeners) 
    	{
    		// Duplicates are detected through equals, so each listener is registered once.
    		if (!listeners.contains(listener)) 
    		{
        		listeners.addElement(listener);
        	}
    	}
    }

//  ------------------------------------------------------------------------------         

    /** empties the list*/
    public void clear()
    {
    	synchronized(calls)
    	{
	    	// Every item is removed, then its listeners are notified and it is disposed, all
	    	// inside the calls lock.
	    	while (calls.size() > 0) // until empty
	    	{
	    		IncomingCallData data = (IncomingCallData) calls.elementAt(0); // gets each item
	    		this.calls.removeElementAt(0); // removes it from local list
	    		if (data != null) 
	    		{
	    			this.notifyCallRemoved(data); // notifies observers
	    		}
	    		if (data!= null)
	    		{
	    			data.dispose(); // releases the call data
	    		}
	    	}
    	}
    	// The list is empty here, so the id counter restarts at 0 and later calls reuse ids from
    	// before the clear.
    	this.callCounter = this.calls.size(); // new number of list items
    	this.cursor = 0; // set cursor to default position
    }

//   ------------------------------------------------------------------------------    
    
    /**
     * returns all calls of the callHistory
     **/
    public Vector<IncomingCallData> getAll() 
    {
    	// This returns the internal Vector itself. Changes made through it skip the lock and the
    	// listeners.
    	return this.calls;
    }
}
