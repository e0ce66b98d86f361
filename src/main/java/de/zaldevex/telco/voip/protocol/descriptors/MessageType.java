/*
 * Holds a type and subtype pair as a value with no setters. Construction rejects a type of 0 or
 * less and a negative subtype. equals and hashCode compare both numbers, and isAllSubtypes reports
 * whether the subtype is 0.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

/**
 * Type/subType identifier for messages types.
 * 
 */
public class MessageType {
    private int type;

    private int subType;

    public MessageType(final int aType, final int aSubType) {
        super();
        if (aType <= 0) {
            throw new IllegalArgumentException("invalid type");
        }
        if (aSubType < 0) {
            throw new IllegalArgumentException("invalid subtype");
        }
        this.type = aType;
        this.subType = aSubType;
    }

    public int getSubType() {
        return this.subType;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        // Folds in the subtype and then the type with prime 31. Type 2, subtype 3 gives 31*1+3 =
        // 34, then 31*34+2 = 1056, consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.subType;
        result = prime * result + this.type;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a MessageType, even with the
        // same numbers.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MessageType other = (MessageType) obj;
        if (this.subType != other.subType) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        return true;
    }

    public boolean isAllSubtypes() {
        return this.subType == 0;
    }

    @Override
    public String toString() {
        return this.type + "." + this.subType;
    }
}
