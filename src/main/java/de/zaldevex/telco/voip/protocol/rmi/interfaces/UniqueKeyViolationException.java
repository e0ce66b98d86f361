/*
 * Checked exception that records, as an int from the constants below, which unique field clashed,
 * and maps that value to a protocol error code.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;

/**
 * Diese Exception wird bei einem Unique-Key-Verstoss ausgelöst.
 * The exception attribute stores which field is not unique.
 */
public class UniqueKeyViolationException extends Exception
{
    private static final long serialVersionUID = 7153593696952104152L;
    /**
     * Stays 0 unless set by the constructor; 0 matches none of the constants.
     */
    private int fieldType = 0;
    
    // Optionen fuer fieldType, welches Feld nicht eindeutig ist
    public final static int USER_NAME = 1;
    public final static int GROUP_NAME = 2;
    public final static int IMSI = 3;
    public final static int ALIAS_NAME  = 4;
    public final static int DEVICE_NAME  = 5;
    public final static int CUSTOMER_NAME  = 6;

    public UniqueKeyViolationException(int fieldType)
    {
        this.fieldType = fieldType;
    }
    
    public int whatIsNotUnique()
    {
        return this.fieldType;
    }
    
    /**
     * Convert exception attribute to error code
     */
    public int toErrorCode()
    {
        // Each listed field maps to its own already-used error code. Any other value, including 0
        // and DEVICE_NAME, falls through to the internal-error code.
        switch (this.fieldType)
        {
            case UniqueKeyViolationException.USER_NAME: return PTTErrorCodes.ERROR_USER_NAME_ALREADY_USED;
            case UniqueKeyViolationException.GROUP_NAME: return PTTErrorCodes.ERROR_GROUP_NAME_ALREADY_USED;
            case UniqueKeyViolationException.IMSI: return PTTErrorCodes.ERROR_IMSI_ALREADY_USED;
            case UniqueKeyViolationException.ALIAS_NAME: return PTTErrorCodes.ERROR_ALIAS_ALREADY_USED;
            case UniqueKeyViolationException.CUSTOMER_NAME: return PTTErrorCodes.ERROR_CUSTOMER_NAME_ALREADY_USED;
        }
        return PTTErrorCodes.ERROR_INTERNAL_ERROR;
    }
}
