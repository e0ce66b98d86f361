package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Remote administration of users. User data, group membership and rights are stored separately:
 * createUser and updateUser store only the user data, so group and rights assignments must follow
 * through addGroups, deleteGroups and setRights. getAllUsers includes deactivated users.
 * getAllowedUsers is limited to users sharing a group with the acting user, and the
 * getAllAllowedGroupUsers variants to the groups and users the acting user may see. Every method
 * declares PTTRemoteException for failures in the remote layer and AccessDeniedException for
 * missing rights of the acting user. The getWaypoints variant without resultCount is deprecated
 * and returns all positions in the period, while the other one caps how many are returned.
 */
public interface UserEditor
{

    /**
     * Liefert alle Benutzer des Systems als UserTO Objekt. (inklusive deaktivierte Benutzer)
     * @return List<UserTO> with all system users
     * @throws PTTRemoteException 
     * @throws AccessDeniedException Sollte der ausführende Benutzer das Berechtigungs-Recht nicht haben, wird eine AccessDeniedException geworfen
     */
    List<UserTO> getAllUsers() throws PTTRemoteException, AccessDeniedException;

    
    /**
     * Liefert alle Benutzer des Systems als UserTO Objekt. (inklusive deaktivierte Benutzer)
     * @param customerId Kunde zu dem die Benutzer liegen sollen
	 * @return List<UserTO> with all system users
     * @throws PTTRemoteException 
     * @throws AccessDeniedException Sollte der ausführende Benutzer das Berechtigungs-Recht nicht haben, wird eine AccessDeniedException geworfen
     */
    List<UserTO> getAllUsers(int customerId) throws PTTRemoteException, AccessDeniedException;

	/**
     * Liefert alle Benutzer, die in einer Gruppe mit dem ausfuehrenden Benutzer liegen.
     * @return List<UserTO> with all allowed users
     * @throws AccessDeniedException thrown when acting user has no privilege for this operation
     * @throws PTTRemoteException 
     */
    List<UserTO> getAllowedUsers() throws PTTRemoteException, AccessDeniedException;
    

    /**
     * Returns a HashMap with all allowed groups of the acting user and all allowed users of each group.
     * @return HashMap<GroupTO, List<UserTO>>
     * @throws AccessDeniedException thrown when acting user has no privilege for this operation
     * @throws PTTRemoteException 
     */
    HashMap<GroupTO, List<UserTO>> getAllAllowedGroupUsers() throws AccessDeniedException, PTTRemoteException;

    /**
     * Returns a HashMap with the given groups and all allowed users of each group.
     * @param groups Liste von Gruppen denen die Benutzer zugeordnet werden sollen
     * @return HashMap<GroupTO, List<UserTO>>
     * @throws AccessDeniedException thrown when acting user has no privilege for this operation
     * @throws PTTRemoteException 
     */
	HashMap<GroupTO, List<UserTO>> getAllAllowedGroupUsers(List<GroupTO> groups) throws AccessDeniedException, PTTRemoteException;
    
	
    /**
     * Liefert den speziellen Benutzer aus der Datenbank, der die angegebene ID hat
     * @param userId ID of the user that should be returned
     * @return UserTO object
     * @throws PTTRemoteException
     * @throws AccessDeniedException Sollte der ausführende Benutzer das Berechtigungs-Recht nicht haben,
     * 								wird eine AccessDeniedException geworfen
     * @throws ObjectNotExistsException 
     */
    UserTO getUser(int userId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;
    
    
    /**
     * Erstellen eines Benutzers in der Datenbank. Es werden dabei eindeutig nur die Benutzerdaten gespeichert, nicht die Rechte oder einzelnen Benutzergruppen.
     * @param aNewUser the whole object as UserTO. New ID will be generated
     * @return new generated id of the user
     */
    int createUser(UserTO aNewUser) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException;

    
    /**
     * Declares the same exceptions as createUser and returns an int, including
     * UniqueKeyViolationException when a unique field is already taken.
     */
    int importUser (UserTO userTO) throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException, ObjectNotExistsException, DataFieldFormatException;


    /**
     * Updaten aller Datenbankrelevanten Benutzerdaten. Achtung! Die Gruppen- und Rechtezuordnungen werden nicht mit gespeichert. Diese sind nur die Userdaten.
     * Dazu gibt es die Funktionen setRights, addGroups und deleteGroups
     * @param aUpdateUser Das geupdatete UserTO Objekt mit der aktuellen Userdaten
     */
    void updateUser(UserTO aUpdateUser) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException;
    
    
    /**
     * Update the actual user status id
     * @param userId user id
     * @param statusId actual status from status table
     */
    void updateUserStatus (int userId, int statusId) throws PTTRemoteException, AccessDeniedException;

    
    /**
     * Loescht einen Benutzer aus der Datenbank.
     * @param deleteUserId ID des Benutzers
     * @throws PTTRemoteException
     * @throws AccessDeniedException
     * @throws ObjectNotExistsException 
     */
    void deleteUser(int deleteUserId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;


    /**
     * Returns a list of all group users
     * @param groupId the group id
     * @return List<UserTO>
     * @throws PTTRemoteException
     * @throws AccessDeniedException Sollte der ausfuehrende Benutzer das Berechtigungs-Recht nicht haben, wird eine AccessDeniedException geworfen
     */
    List<UserTO> getGroupUsers(int groupId) throws PTTRemoteException, AccessDeniedException;


    /**
     * Liefert eine Liste von allen zu einem User zugeordneten Rechten.
     * @param id the user id
     * @return Liste von Integerwerten der entsprechenden Rechte des Benutzers
     * @throws AccessDeniedException 
     * @throws ObjectNotExistsException 
     * @throws PTTRemoteException 
     */
    Set<Integer> getUserRights(int id) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

    /**
     * Liefert eine Liste von allen zu einem User zugeordneten Benutzergruppen.
     * @param id the user id
     * @return Set<Integer>
     * @throws PTTRemoteException
     * @throws AccessDeniedException 
     * @throws ObjectNotExistsException 
     */
    Set<Integer> getUserGroups(int id) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;


    /**
     * Fuegt fuer einen bestehenden Benutzer eine Benutzergruppenzuordnung hinzu
     * @param id the user id
     * @param aAssignedGroups Liste von Gruppen, denen der Benutzer zugeordnet werden soll
     * @throws PTTRemoteException
     * @throws AccessDeniedException 
     * @throws ObjectNotExistsException 
     */
    void addGroups(int id, Set<Integer> aAssignedGroups)throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;


    /**
     * Loescht fuer einen bestehenden Benutzer eine Benutzergruppenzuordnung
     * @param id the user id
     * @param aAssignedGroups Liste von Gruppen, zu denen der Benutzer nicht mehr verbunden bleiben soll
     * @throws PTTRemoteException
     * @throws AccessDeniedException 
     * @throws ObjectNotExistsException 
     */
    void deleteGroups(int id, Set<Integer> aAssignedGroups)throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;
    

    /**
     * Speichert die Benutzer<-> Rechtezuordnung in der Datenbank
     * @param id ID of the user
     * @param rights Liste von Rechten, die dem Benutzer zugeordnet werden sollen
     * @throws PTTRemoteException
     * @throws AccessDeniedException 
     */
    void setRights(int id, Set<Integer> rights)throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;
    
   
    /**
     * Enables or disables the day licence for this user
     * @param userId ID of user
     * @param valid Can the user register for today
     * @param notBefore from Date, whenever the users day license is valid
     * @param notAfter to Date, whenever the users day license is valid
     * @throws PTTRemoteException
     * @throws AccessDeniedException 
     * @throws ObjectNotExistsException 
     */
    void setDayLicence(int userId, boolean valid, Date notBefore, Date notAfter) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

    /**
     * Returns the allowed users of the given group
     * @param groupId the group id
     * @throws PTTRemoteException 
     * @throws AccessDeniedException 
     */
    List<UserTO> getAllowedGroupUsers(int groupId) throws PTTRemoteException, AccessDeniedException;


	/** Returns list of user waypoints
	 * @param userId ID of user
     * @param resultCount Maximum number of positions to return
     * @return The user waypoints
     * @throws PTTRemoteException Error on Server
     * @throws AccessDeniedException 
     * @throws ObjectNotExistsException 
	 */
	List<WaypointTO> getWaypoints(int userId, int resultCount, Date from, Date to) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

	/** Returns list of user waypoints (unlimited)
	 * @param userId ID of user
     * @param from  Date, whenever waypoints should be returned from
     * @param to  Date, whenever waypoints should be returned to
     * @return The user waypoints
     * @throws PTTRemoteException Error on Server
     * @throws AccessDeniedException 
     * @throws ObjectNotExistsException 
	 */
    @Deprecated
    List<WaypointTO> getWaypoints(int userId, Date from, Date to) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

}
