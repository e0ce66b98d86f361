package de.zaldevex.telco.voip.api.calls;

/** get informed on changes of an IncomingCallHistory
 * <p>IncomingCallHistoryListener can be added to an instance of IncomingCallHistory
 * by the public method supplied by class IncomingCallHistory
 * </p>
 */
public interface IncomingCallHistoryListener {

	/**	called when a call item has been removed from the list
	 * 
	 * @param callData The data of the removed item.
	 */
	public void onCallRemoved(IncomingCallData callData);
	
	/** called when a call item is added to the list
	 * 
	 * @param call The added call item.
	 */
	public void onCallAdded(IncomingCallData call);

}
