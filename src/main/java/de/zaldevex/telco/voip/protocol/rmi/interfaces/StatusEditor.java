package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

/**
 * Remote editing of the status list: read it with getStatusList, change it, then save it whole.
 * Saving fails with ConcurrentAccessException when someone else changed it in the meantime.
 */
public interface StatusEditor
{
    /**
     * Liefert ein StatusListTO Objekt mit den Status.
     * @return StatusList list of the status objects
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     */
    StatusListTO getStatusList() throws PTTRemoteException, AccessDeniedException;

    /**
     * This method saves the given status list.
     * @param statuslist the list that should be saved.
     * @return Returns the number of added, updated or deleted status objects
     * @throws ConcurrentAccessException thrown when someone else has already made a modification to the list
     * @throws PTTRemoteException thrown by RMI layer
     * @throws AccessDeniedException thrown when calling user has insufficient rights to perform this modification
     */
    int saveStatusList(StatusListTO statuslist) throws ConcurrentAccessException, PTTRemoteException, AccessDeniedException;

}
