/*
 * Sorts client entries and groups for display. compare(Object, Object) delegates only when both
 * arguments are ClientData or both are MyGroup, and otherwise returns 0. In each typed overload a
 * null argument sorts before a non-null one. The client and group orders depend on
 * PTTClient.getInstance() for the current user's id.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.text.Collator;
import java.util.Comparator;

public class PTTDataComparator implements Comparator<Object> {
	/**
	 * Order: the current user first, then entries with a status id above 0 before those at 0 or
	 * below, then alias by the default-locale Collator, then descriptor userId ascending. For
	 * example, status 3 against status 0 gives -1 before any names are compared.
	 */
	public int compare(ClientData arg0, ClientData arg1) {
		Collator collator = Collator.getInstance();
		if (arg0 == null && arg1 == null) {
			return 0;
		}
		if (arg0 == null) {
			return -1;
		}
		if (arg1 == null) {
			return 1;
		}

		if (arg0.getUserId() == PTTClient.getInstance().getUserId()) {
			return -1;
		}
		if (arg1.getUserId() == PTTClient.getInstance().getUserId()) {
			return 1;
		}
		if (arg0.getStatusId() <= 0 && arg1.getStatusId() > 0) {
			return 1;
		} else if (arg0.getStatusId() > 0 && arg1.getStatusId() <= 0) {
			return -1;
		}

		int nameCompare = collator.compare(arg0.getAlias(), arg1.getAlias());
		if (nameCompare != 0) {
			return nameCompare;
		} else if (arg0.getDescriptor().userId < arg1.getDescriptor().userId) {
			return -1;
		} else if (arg0.getDescriptor().userId == arg1.getDescriptor().userId) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * A favourite flag that differs overrides the getCompareValue result, because it is checked
	 * last and overwrites i. For example, a favourite with compare value 5 against a non-favourite
	 * with value 2 sets i to 1, then -1, and returns -1. When both checks tie, group names are
	 * compared with the Collator.
	 */
	public int compare(MyGroup arg0, MyGroup arg1) {
		// Favoriten nach oben, dann sortieren nach order.
		Collator collator = Collator.getInstance();
		if (arg0 == null && arg1 == null) {
			return 0;
		}
		if (arg0 == null) {
			return -1;
		}
		if (arg1 == null) {
			return 1;
		}
		int i = 0;
		int me = PTTClient.getInstance().getUserId();
		if (arg0.getCompareValue(me) > arg1.getCompareValue(me)) {
			i = 1;
		}
		if (arg0.getCompareValue(me) < arg1.getCompareValue(me)) {
			i = -1;
		}
		if (arg0.settings.isFavourite() && !arg1.settings.isFavourite()) {
			i = -1;
		}
		if (!arg0.settings.isFavourite()&& arg1.settings.isFavourite())
		{
			i = 1;
		}
		if (i != 0) {
			return i;
		}
		return collator.compare(arg0.group.getGroupName(),arg1.group.getGroupName());
	}

	/**
	 * Case-insensitive through lower-casing and a plain compareTo, not a Collator; nulls sort
	 * first.
	 */
	public int compare(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return 0;
		}
		if (s1 == null) {
			return -1;
		}
		if (s2 == null) {
			return 1;
		}
		return s1.toLowerCase().compareTo(s2.toLowerCase());
	}

	/**
	 * Orders by alias, ignoring case, then by user id ascending; both nulls give 0.
	 */
	public int compare(UserTO arg0, UserTO arg1) {
		if (arg0 == null && arg1 == null) {
			return 0;
		}
		if (arg0 == null) {
			return -1;
		}
		if (arg1 == null) {
			return 1;
		}
		int i = compare(arg0.getAlias(), arg1.getAlias());
		if (i != 0) {
			return i;
		} else if (arg0.getUserId() < arg1.getUserId()) {
			return -1;
		} else if (arg0.getUserId() == arg1.getUserId()) {
			return 0;
		} else {
			return 1;
		}
	}
	@Override
	public int compare(Object o1, Object o2) {
		if (o1 instanceof ClientData && o2 instanceof ClientData) {
			return compare((ClientData) o1, (ClientData) o2);
		} else if (o1 instanceof MyGroup && o2 instanceof MyGroup) {
			return compare((MyGroup) o1, (MyGroup) o2);
		} else {
			return 0;// should not come here
		}
	}

}
