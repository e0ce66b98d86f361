/*
 * Serializable group value that keeps id, name and type both in its own fields and in a private
 * GroupDescriptor. Each setter writes the field and the descriptor together so the two agree, and
 * equals and hashCode use only the group id.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.Serializable;

public class GroupTO implements Serializable {
	private static final long serialVersionUID = -1458213970498093271L;
	private int type = -1;
	private GroupDescriptor descriptor = new GroupDescriptor();
	private String name;
	private int groupId;

	public GroupTO( GroupDescriptor descriptor ) {
		super();
		this.name = descriptor.getGroupName();
		this.groupId = descriptor.getGroupId();
		this.type = descriptor.getType();

		this.descriptor.update(descriptor);
	}

	public GroupTO() {
		// Takes id, name and type from a fresh GroupDescriptor.
		this(new GroupDescriptor());
	}

	public GroupDescriptor getDescriptor() {
		return this.descriptor;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId( int groupId ) {
		this.groupId = groupId;
		this.descriptor.setGroupId(groupId);
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
		this.descriptor.setGroupName(name);
	}

	public int getType() {
		return this.type;
	}

	public void setType( int type ) {
		this.type = type;
		this.descriptor.setType(type);
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id counts, matching equals: id 5 gives 31 + 5 = 36.
		result = prime * result + groupId;
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means a subclass instance never equals a GroupTO with the same id.
		if (getClass() != obj.getClass())
			return false;
		GroupTO other = (GroupTO)obj;
		if (groupId != other.groupId)
			return false;
		return true;
	}


}
