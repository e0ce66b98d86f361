package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.List;

/**
 * Every method declares AccessDeniedException as well as PTTRemoteException, so callers must
 * handle both checked exceptions.
 */
public interface CustomerEditor {

	/**Get the name of a customer
	 * @param customerId
	 * @return the name of the customer
	 */
	String getCustomerName(int customerId) throws PTTRemoteException, AccessDeniedException;

	/**Query a list of {@link CustomerTO} objects that describe the customer with id customerId.
	 * @param customerId
	 * @return list of {@link CustomerTO}
	 */
	List<CustomerTO> getAllCustomersForId(int customerId) throws PTTRemoteException, AccessDeniedException;

	/**Query a list of {@link CustomerTO} objects that describe all customers.
	 * @return list of {@link CustomerTO}
	 */
	List<CustomerTO> getAllCustomers() throws PTTRemoteException, AccessDeniedException;
	
}
