package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.List;

/** This interface provides access to methods for device management */
public interface DeviceEditor
{
	/**creates a new device 
	 * @param device the device to create
	 * @return deviceId
	 * @throws UniqueKeyViolationException
	 */
	public int createDevice( final DeviceTO device) throws UniqueKeyViolationException, AccessDeniedException, PTTRemoteException;

	/**updates a device
	 * @param device the device to update
	 * @throws ObjectNotExistsException
	 */
	public void updateDevice (final DeviceTO device) throws ObjectNotExistsException, UniqueKeyViolationException, AccessDeniedException, PTTRemoteException ;

	/**delete the device with id id
	 * @param id
	 * @throws ObjectNotExistsException
	 */
	public void deleteDevice (final int id) throws ObjectNotExistsException, AccessDeniedException, PTTRemoteException ;
	
	/**get all devices matching unitAliasPattern
	 * @param unitAliasPattern
	 */
	public List<DeviceTO> getAllDevices( final String unitAliasPattern) throws AccessDeniedException, PTTRemoteException;
}
