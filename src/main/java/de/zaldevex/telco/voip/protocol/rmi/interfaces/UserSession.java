package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Interface, welche die Nutzung des Systems fuer einen Benutzer ermoeglicht.
 */
public interface UserSession
{
	/**
	 * Returns a list with all endpoint plugins plugged to this user
	 * @return List of the user endpoint plugins
	 * @throws PTTRemoteException 
	 */
	public List<PluginTO> getClientPlugins() throws PTTRemoteException;
	
	/**
	 * Acquires list of assigned rights for this user
	 * @return List of right codes
	 * @throws PTTRemoteException 
	 */
	public Set<Integer> getRightCodes() throws PTTRemoteException;
	
	
    /**
     * Request a recording replay.
     * @param recordingID for which replay session id is requested
     * @param callID of the actual call
     * @return the replay id, which is used during playback
     * @throws PTTRemoteException
     */
    public int requestReplay(int recordingID, long callID) throws PTTRemoteException;
    
    
    /**
     * Performs a search for calls
     * @param typeArray Array of call types to return
     * @param resultCount maximum number of found calls to return
     * @param from start of the search period
     * @param to end of the search period
     * @return List of CallDataTO's containing the requested data about the calls
     * @throws PTTRemoteException 
     */
    List<CallDataTO> searchCalls(int person, int status, int statement, int[] typeArray, int resultCount, Date from, Date to) throws PTTRemoteException;
    
    
    /**
     * Performs a search for chat messages
     * @param typeArray Array of chat types to return
     * @param from2 start of the search period
     * @param to end of the search period
     * @throws PTTRemoteException 
     */
    int searchChats(int from, int how, int rcpt, int[] typeArray, int contentKey, Date from2, Date to) throws PTTRemoteException;
}
