/*
 * Exception for a missing object, tagged with one of the type constants below. The type chooses
 * the label in the message and, through toErrorCode, the protocol error code sent back.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;

public class ObjectNotExistsException extends Exception {
    private static final long serialVersionUID = 100614214931905588L;

    private int objectType;
    private String message = "";

    public static final int CUSTOMER = 1;
    public static final int USER = 2;
    public static final int GROUP = 3;
    public static final int STATUS = 4;
    public static final int DEVICE = 5;
    public static final int MESSAGE = 6;

    public ObjectNotExistsException(int objectType) {
        // getTypeString is static, so it can run inside the super call before any field is set.
        super("objectType: " + getTypeString(objectType));
        this.objectType = objectType;
    }

    public ObjectNotExistsException(int objectType, String message) {
        super("objectType:" + getTypeString(objectType) + "  message:" + message);
        this.objectType = objectType;
        this.message = message;
    }

    public int getObjectType() {
        return objectType;
    }

    @Override
    public String toString() {
        // The inherited text already holds the type and message, so they appear twice in the
        // result.
        return super.toString() + " - objectType:" + getTypeString(objectType) + "  message:" + message;
    }

    /**
     * DEVICE has no case of its own, so it and any unknown type, such as 0, map to
     * ERROR_INTERNAL_ERROR.
     */
    public int toErrorCode() {
        int errorCode = 0;
        switch (objectType) {
            case MESSAGE:
                errorCode = PTTErrorCodes.ERROR_MESSAGE_NOT_FOUND;
                break;
            case CUSTOMER:
                errorCode = PTTErrorCodes.ERROR_CUSTOMER_NOT_FOUND;
                break;
            case USER:
                errorCode = PTTErrorCodes.ERROR_USER_NOT_FOUND;
                break;
            case GROUP:
                errorCode = PTTErrorCodes.ERROR_GROUP_NOT_FOUND;
                break;
            case STATUS:
                errorCode = PTTErrorCodes.ERROR_STATUS_NOT_FOUND;
                break;
            default:
                errorCode = PTTErrorCodes.ERROR_INTERNAL_ERROR;
        }
        return errorCode;
    }

    /**
     * DEVICE and unknown types get an empty label: new ObjectNotExistsException(5) has the message
     * "objectType: ".
     */
    private static String getTypeString(int objectType) {
        switch (objectType) {
            case CUSTOMER:
                return "CUSTOMER";
            case USER:
                return "USER";
            case GROUP:
                return "GROUP";
            case STATUS:
                return "STATUS";
            case MESSAGE:
                return "MESSAGE";
            default:
                return "";
        }
    }

}
