package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.List;
import java.util.Map;

/**
 * Every method declares PTTRemoteException, so each call must handle remote failure.
 * deleteGroupAndSwitchActives does not declare ForeignKeyViolationException, unlike deleteGroup.
 * getAllowedGroups and getDefaultGroup do not declare AccessDeniedException. getGeoGroups takes
 * latitude before longitude, while GeoGroupTO stores longitude first. updateGroup locates the
 * group by the groupId inside groupTO, so that id cannot be changed through it.
 */
public interface GroupEditor {

	/**
	 * creates a group
	 *
	 * @param groupTO
	 * @return
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws UniqueKeyViolationException
	 * @throws DataFieldFormatException
	 */
	public int createGroup(GroupTO groupTO)
		throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException, DataFieldFormatException;



	/**
	 * deletes a group
	 *
	 * @param groupId
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 * @throws ForeignKeyViolationException
	 */
	public void deleteGroup ( int groupId )
		throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, ForeignKeyViolationException;



	/**
	 * deletes a group and switches its usages to another group
	 *
	 * @param oldGroupId
	 * @param newGroupId
	 *
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 */
	public void deleteGroupAndSwitchActives( int oldGroupId, int newGroupId )
			throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;



	/**
	 * returns all groups
	 *
	 * @return
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 */
	public List<GroupTO> getAllGroups()
		throws PTTRemoteException, AccessDeniedException;


	/**
	 * Overload of getAllGroups taking a group type, with the same exceptions as the no-argument
	 * form.
	 */
	public List<GroupTO> getAllGroups( int groupType )
			throws PTTRemoteException, AccessDeniedException;


	/**
	 * get all groups allowed for the current user
	 * @return
	 * @throws PTTRemoteException
	 */
	public List<GroupTO> getAllowedGroups()
		throws PTTRemoteException;



	/**
	 * get the default group
	 * @return
	 * @throws PTTRemoteException
	 */
	public GroupTO getDefaultGroup()
		throws PTTRemoteException;



	/**
	 * delivers all geo-groups for a given coordinate area
	 *
	 * @param topLeftCornerLat
	 * @param topLeftCornerLon
	 * @param bottomRightCornerLat
	 * @param bottomRightCornerLon
	 *
	 * @return Map of GeoGroupTO objects, with Integer keys (groupId)
	 *
	 * @throws AccessDeniedException
	 * @throws PTTRemoteException
	 */
	public Map<Integer, GeoGroupTO> getGeoGroups(
		double topLeftCornerLat,
		double topLeftCornerLon,
		double bottomRightCornerLat,
		double bottomRightCornerLon)

		throws AccessDeniedException, PTTRemoteException;





	/**
	 * This method delivers the geo group activity data
	 */
	public GeoGroupActivityReportTO getGeoGroupsActivity(GeoGroupActivityRequestTO requestTO)
		throws PTTRemoteException, AccessDeniedException;




	/**
	 * get one group, based on its unique id
	 *
	 * @param groupId
	 * @return
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 */
	public GroupTO getGroup(int groupId)
		throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;



	/**
	 * get polygon for a given group
	 * @param groupId
	 * @return
	 * @throws AccessDeniedException
	 * @throws PTTRemoteException
	 * @throws ObjectNotExistsException
	 */
	public GeoGroupTO getGroupPolygon( int groupId )
			throws AccessDeniedException, PTTRemoteException, ObjectNotExistsException;



	/**
	 * set one polygon for a given group
	 * @param groupId -> Index-Parameter
	 * @param latitudes -> double array for latitudes
	 * @param longitudes -> double array for longitudes
	 * @throws AccessDeniedException
	 * @throws PTTRemoteException
	 * @throws ObjectNotExistsException
	 */
	public void setGeoGroupPolygon(int groupId, double[] latitudes, double[] longitudes) throws AccessDeniedException, PTTRemoteException, ObjectNotExistsException;


	/**
	 * Update the changeable fields of a group.
	 *
	 * @param groupTO -> groupId used to search for that group.
	 *
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 * @throws UniqueKeyViolationException
	 * @throws DataFieldFormatException
	 */
	public void updateGroup(GroupTO groupTO)
		throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException;



}
