package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class GeoGroupActivityReportTO implements NoObfuscate, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so never part of the serialized form; each JVM has its own logger.
	 */
	private static final transient Log log = LogFactory.getLog(GeoGroupActivityReportTO.class);

	/**
	 * report start time.
	 */
	public long reportDateFrom = 0;

	/**
	 * report end time.
	 */
	public long reportDateUntil = 0;

	/**
	 * customer id
	 */
	public int customerId = 0;

	/**
	 * customer name
	 */
	public String customerName = "";

	/**
	 * user data, key = userId (Integer), value = UserTO
	 */
	public Hashtable userData = null;

	/**
	 * group data, key = groupId (Integer), value = GroupTO
	 */
	public Hashtable groupData = null;

	/**
	 * status data, key = statusId (Integer), value = StatusTO
	 */
	public Hashtable statusData = null;

	/**
	 * key = groupId, value = Vector of GeoActivityTO data for this group.
	 */
	public Hashtable groupGeoActivity = null;

	/**
	 * number of activity entries.
	 */
	public int noEntries = 0;

	/**
	 * The summary over all groups of all group-counters.
	 */
	public int sumOfCounters = 0;

	/**
	 * contains number of all counters per group.
	 * key of hash table contains group-id as Integer.
	 */
	public Hashtable sumOfCountersPerGroup = null;


	/**
	 * Not serialized. A deserialized report holds 0 here, not -1, because field initializers are
	 * not run again when a Serializable object is read back.
	 */
	public transient int confirmedStatusId = -1;


	// internal cache
	private Hashtable groupIdStatusIdToCount = null;


	///////////////////////////////////////////////////////////////
	// fake values, used instead of the report data when fakeValues is requested
	///////////////////////////////////////////////////////////////

	// contains cached fake values, and will consists of groupIdStatsId objects as keys, and Integer objects as count values
	public Hashtable groupIdStatusIdToCountFake = null;

	// contains cached fake values, and will consists of int(groupId) as keys, and Integer objects as count values
	public Hashtable sumOfCountersPerGroupFake = null;


	/**
	 * Leaves every table null, including the fake ones. postProcessing must run before any call
	 * with fakeValues true, and before fakeGroupStatusCount or deFakeGroupStatusCount, because
	 * those read the fake tables.
	 */
	public GeoGroupActivityReportTO(long reportDateFrom, long reportDateUntil, int customerId, String customerName) {
		this.reportDateFrom = reportDateFrom;
		this.reportDateUntil = reportDateUntil;
		this.customerId = customerId;
		this.customerName = customerName;

		this.groupGeoActivity = null;
		this.userData = null;
		this.groupData = null;
		this.statusData = null;
		this.sumOfCountersPerGroup = null;

		groupIdStatusIdToCount = null;

		// FAKE
		this.groupIdStatusIdToCountFake = null;
		this.sumOfCountersPerGroupFake = null;
	}


	/**
	 * create internal data structures and count some sums
	 */
	public void postProcessing() {
		// Must run after groupGeoActivity is filled. It replaces the cache and both fake tables
		// with new empty ones, so fake values set earlier are dropped and the cache is rebuilt
		// rather than added to.
		log.info("report post processing started");

		groupIdStatusIdToCount = new Hashtable();

		// init fake-table too
		groupIdStatusIdToCountFake = new Hashtable();

		// init fake-table too
		sumOfCountersPerGroupFake = new Hashtable();

		computeGroupIdStatusIdToCountMap();

		log.info("report post processing completed");
	}



	/**
	 * @param groupId - the id of the group you want to check
	 * @param fakeValues - true, if fake values should be checked first
	 * @return true, if in reported data (or fake data) do exists data for that group-id
	 * 				 false, if not (also if report was not filled yet)
	 */
	public boolean containsGroup(int groupId, boolean fakeValues) {

		// The fake summary is checked first, so a group with no real activity can still be
		// reported. groupId is boxed to Integer to match the Integer keys.
		if (fakeValues && this.sumOfCountersPerGroupFake.containsKey(groupId)) {
			return true;
		}

		if (this.groupGeoActivity == null) {
			return false;
		}

		return this.groupGeoActivity.containsKey(groupId);
	}



	/**
	 * returns the counter sum of a group relative to the average group activity,
	 * capped at 1. If a fake value exists and fakeValues is set, that raw value is returned.
	 */
	public double getGroupActivityIndex(int groupId, boolean fakeValues) {

		double normalized = 0.;
		Integer sumOfCount = null;
		int avgGroupActiv = -1;

		// A fake value is returned as it is, without dividing by the average and without the cap
		// at 1.
		if (fakeValues) {
			sumOfCount = (Integer)this.sumOfCountersPerGroupFake.get(new Integer(groupId));

			if (sumOfCount != null) {
				return sumOfCount.intValue();
			}
		}

		if (this.sumOfCountersPerGroup != null) {
			sumOfCount = (Integer)this.sumOfCountersPerGroup.get(new Integer(groupId));
		}

		if (sumOfCount == null) {
			return 0.;
		}

		// The average is an integer division: 10 counters over 4 groups gives 2. With
		// sumOfCounters 300 over 3 groups the average is 100, so a group sum of 50 gives 0.5 and
		// 250 gives 1.0 after the cap. An average of 0 yields 0 instead of dividing by zero.
		avgGroupActiv = this.getAverageGroupActivity();
		if( avgGroupActiv == 0 ) normalized = 0.;
		else normalized = (double)sumOfCount.intValue() / (double)avgGroupActiv;

		normalized = Math.min( normalized, 1.0 );

		return normalized;
	}



	/**
	 * returns the average activity count of all groups found in the report
	 */
	public int getAverageGroupActivity() {

		// compute and return only if there are groups in this report
		if (this.groupGeoActivity == null || this.groupGeoActivity.isEmpty()) {
			return 0;
		}

		// the length of groupGeoActivity Hashtable is the number of groups stored there.
		return (this.sumOfCounters / this.groupGeoActivity.size());
	}



	/**
	 * Iterates over all group-status entries and counts all points of that state and that group.
	 * @param groupId - the id of the group which to count all the points
	 * @param statusId - the status-identifier which points should counted
	 * @return 0, if no points exist for that state and group
	 *  others, is the count of points
	 */
	public int getGroupStatusCountNonCashed(int groupId, int statusId) {

		// Scans the group's vector on every call and adds the count of each entry with a matching
		// status, so repeated entries for one status are summed. Fake values are not consulted.
		int sum = 0;

		if (this.groupGeoActivity == null) {
			return 0;
		}

		if (this.groupGeoActivity.containsKey(groupId)) {
			Vector vector = (Vector)this.groupGeoActivity.get(groupId);

			for (int i = 0; i < vector.size(); i++) {

				GeoActivityTO actTO = (GeoActivityTO)vector.elementAt(i);

				if (statusId == actTO.statusId) {
					sum += actTO.count;
				}
			}

		} else {
			// No data might exist -> return 0
			return 0;
		}

		return sum;
	}



	/**
	 * INTERNAL use only -> put fake values for the count of points for that state on that group
	 *
	 * CAUTION: will also set the sumOfCountersPerGroupFake of that group to the given count,
	 * overriding any previous value.
	 *
	 * @param groupId -> unique id of the group
	 * @param statusId -> the group-status
	 * @param count -> the count of points on that group and that state
	 */
	public void fakeGroupStatusCount(int groupId, int statusId, int count) {

		// Needs postProcessing first. The group summary becomes this single count, so if two
		// statuses of one group are faked, only the last count remains as the group's fake sum.
		groupIdStatusIdToCountFake.put(new GroupIdStatusId(groupId, statusId), count);

		// and overwrite summary too
		sumOfCountersPerGroupFake.put(groupId, count);
	}



	/**
	 * INTERNAL use only -> removes the fake values for the count of points for that state on that group
	 *
	 * CAUTION: will also remove the sumOfCountersPerGroupFake of that group.
	 *
	 * @param groupId -> unique id of the group
	 * @param statusId -> the group-status
	 */
	public void deFakeGroupStatusCount(int groupId, int statusId) {

		// Removes the group's fake summary even while other statuses of that group are still
		// faked. containsGroup and getGroupActivityIndex then use real data for the group.
		groupIdStatusIdToCountFake.remove(new GroupIdStatusId(groupId, statusId));

		// and remove summary too
		sumOfCountersPerGroupFake.remove(groupId);
	}



	/**
	 * @param groupId - the id of the group which to count all the points
	 * @param statusId - the status-identifier which points should counted
	 * @param fakeValues - set to true, if fake-values should be used instead of real activity report values where set
	 * @return 0, if no points exist for that state and group
	 *  others, is the count of points
	 */
	public int getGroupStatusCount(int groupId, int statusId, boolean fakeValues) {

		// FAKE
		if( fakeValues ) {
			Integer fakeInt = (Integer)this.groupIdStatusIdToCountFake.get( new GroupIdStatusId(groupId, statusId) );
			if(fakeInt != null) {
				return fakeInt.intValue();
			}
		}

		// Null only before postProcessing. Afterwards a missing key means no activity and yields
		// 0.
		if( this.groupIdStatusIdToCount == null ) {

			log.warn("No Cache for <GroupId><StatusId> -> count availiable, use non cache method");

			return this.getGroupStatusCountNonCashed(groupId, statusId);
		}

		Integer sum = (Integer)this.groupIdStatusIdToCount.get(new GroupIdStatusId(groupId, statusId));

		if (sum == null) {
			return 0;
		}

		return sum.intValue();
	}




	/**
	 * group activity vector collects more than one status-id for one group,
	 * so in this case this method sums all status-counts over all found status-ids of a group,
	 * to get the final count of a specific status for a fixed group(id).
	 *
	 * POST-CONDITION: this method will fill internal cache, so be aware of the usage :)
	 */
	private void computeGroupIdStatusIdToCountMap() {

		// Adds into the existing table without clearing it, so it relies on postProcessing having
		// just created an empty one; a second run on the same table would double every count.
		// Example: group 7 with entries (status 2, count 3), (status 2, count 4) and (status 5,
		// count 1) yields (7,2)=7 and (7,5)=1.
		if (this.groupIdStatusIdToCount == null) {
			this.groupIdStatusIdToCount = new Hashtable();
		}

		if (this.groupGeoActivity == null) {
			return;
		}

		Enumeration groupIdKeys = this.groupGeoActivity.keys();

		// step 1: over all groups
		while (groupIdKeys.hasMoreElements()) {

			Integer groupId = (Integer)groupIdKeys.nextElement();

			if (groupId == null) {
				continue;
			}

			Vector geoActivAll = (Vector)this.groupGeoActivity.get(groupId);
			Enumeration vectorElements = geoActivAll.elements();

			// step 2: over all status-ids that have entries for that group
			while (vectorElements.hasMoreElements()) {

				GeoActivityTO actTO = (GeoActivityTO)vectorElements.nextElement();

				// find current status-id in table with group and status id.
				GroupIdStatusId uniqueKey = new GroupIdStatusId(groupId.intValue(), actTO.statusId);
				Integer item = (Integer)this.groupIdStatusIdToCount.get(uniqueKey);

				if (item == null) {
					// new value
					this.groupIdStatusIdToCount.put(uniqueKey, actTO.count);

				} else {
					// sum over count of that state and stored sum
					this.groupIdStatusIdToCount.put(uniqueKey, (actTO.count + item.intValue()));
				}
			}
		}
	}



	/*
	 *
	 * classes
	 */
	/**
	 * only for internal use
	 */
	class GroupIdStatusId implements Serializable {
		/**
		 * Non-static inner class, so every key refers to its enclosing report, and that report is
		 * serialized along with the key.
		 */
		private static final long serialVersionUID = 1L;

		// all fields
		private int groupId = -1;
		private int statusId = -1;

		public GroupIdStatusId(int groupId, int statusId) {
			super();

			this.groupId = groupId;
			this.statusId = statusId;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof GroupIdStatusId)) {
				return false;
			}

			GroupIdStatusId cmp = (GroupIdStatusId)obj;

			if ( (cmp.groupId == this.groupId) && (cmp.statusId == this.statusId) ) {
				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {
			// Group id goes in the upper 16 bits and status id in the lower: groupId 1 with
			// statusId 2 gives 65538. Status ids above 65535 or below 0 spill into the group bits
			// and cause collisions. equals still compares both fields, so lookups stay correct.
			int ret = (this.groupId << 16) | this.statusId;

			return ret;
		}
	}



	/*
	 *
	 * (internal) methods
	 */
	private boolean checkForFakes(Hashtable checkGroupIdStatusIdToCountCopy) {
		// Returns true only when every entry of the given map equals the count scanned from real
		// data; an empty map gives true. Values must be Integer.
		Enumeration enumKeys = checkGroupIdStatusIdToCountCopy.keys();

		while (enumKeys.hasMoreElements()) {

			GroupIdStatusId key = (GroupIdStatusId)enumKeys.nextElement();
			Integer count = (Integer)checkGroupIdStatusIdToCountCopy.get(key);

			if (this.getGroupStatusCountNonCashed(key.groupId, key.statusId) != count.intValue()) {
				return false;
			}
		}

		return true;
	}



	/*
	 *
	 * toString
	 */
	@Override
	public String toString() {

		// Weekday and month names follow the default locale and time zone; 'um' is literal text.
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("EEEE', 'dd. MMMM yyyy 'um' HH:mm:ss");
		StringBuffer buffer = new StringBuffer();

		// format(Object) treats the long fields as epoch milliseconds.
		buffer.append(
			"report: from "
			+ sdf.format( this.reportDateFrom )
			+ " until "
			+ sdf.format( this.reportDateUntil )
			+ " for customer " + this.customerName + "(" + this.customerId + ")"
			+ "\n");

		int groupGeoActivKeyCount = 0;
		if (this.groupGeoActivity != null) {
			groupGeoActivKeyCount = this.groupGeoActivity.size();
		}

		buffer.append("- - - GroupGeoActivity - - - keys=" + groupGeoActivKeyCount + "\n");
		// Counters, groups, users and states are written only when at least one group has
		// activity.
		if (groupGeoActivKeyCount > 0) {

			int counter = 0;

			Enumeration keys = this.groupGeoActivity.keys();
			while (keys.hasMoreElements()) {
				Integer groupId = (Integer)keys.nextElement();

				Enumeration values = ((Vector)this.groupGeoActivity.get(groupId)).elements();
				while (values.hasMoreElements()) {
					counter++;

					GeoActivityTO geoActiv = (GeoActivityTO)values.nextElement();
					buffer.append(
						"groupId="
						+ groupId.intValue()
						+ " -> "
						+ geoActiv
						+ "\n");
				}
			}

			buffer.append("VALUES=" + counter + "\n");

			buffer.append("ACTIVITIES=" + this.noEntries + "\n");
			buffer.append("SUM OF ALL COUNTERS="+this.sumOfCounters+"\n");

			buffer.append("COUNTERS PER GROUP:\n");
			int keyLength = 0;
			// Each table may be null; keys then stays null and the loop is skipped.
			keys = null;
			if (this.sumOfCountersPerGroup != null) {
				keys = this.sumOfCountersPerGroup.keys();
			}
			while (keys != null && keys.hasMoreElements()) {
				keyLength++;

				Integer groupId = (Integer)keys.nextElement();

				buffer.append(
					"groupId="
						+ groupId.intValue()
						+ " -> "
						+ ((Integer)this.sumOfCountersPerGroup.get(groupId)).intValue()
						+ "\n");
			}
			buffer.append("VALUES=" + keyLength + "\n");

			keyLength = 0;
			buffer.append("GROUPS:\n");
			keys = null;
			if (this.groupData != null) {
				keys = this.groupData.keys();
			}
			while (keys != null && keys.hasMoreElements()) {
				keyLength++;

				Integer groupId = (Integer)keys.nextElement();

				buffer.append(
					"groupId="
						+ groupId.intValue()
						+ " -> "
						+ ((GroupTO)this.groupData.get(groupId)).toString()
						+ "\n");
			}
			buffer.append("VALUES=" + keyLength + "\n");

			keyLength = 0;
			buffer.append("USERS:\n");
			keys = null;
			if (this.userData != null) {
				keys = this.userData.keys();
			}
			while (keys != null && keys.hasMoreElements()) {
				keyLength++;

				Integer userId = (Integer)keys.nextElement();

				buffer.append(
					"userId="
						+ userId.intValue()
						+ " -> "
						+ ((UserTO)this.userData.get(userId)).toString()
						+ "\n");
			}
			buffer.append("VALUES=" + keyLength + "\n");

			keyLength = 0;
			buffer.append("STATES:\n");
			keys = null;
			if (this.statusData != null) {
				keys = this.statusData.keys();
			}
			while (keys != null && keys.hasMoreElements()) {
				keyLength++;

				Integer statId = (Integer)keys.nextElement();

				buffer.append(
					"stateId="
						+ statId.intValue()
						+ " -> "
						+ ((StatusTO)this.statusData.get(statId)).getName()
						+ "\n");
			}
			buffer.append("VALUES=" + keyLength);
		}

		return buffer.toString();
	}
}
