package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

public interface PTTMessageConstants extends NoObfuscate
{
    /**
     * Values for the first byte in the description record, the basic message body types
     */
    int TOP_MESSAGE_ID = 1;
    int MAIL_MESSAGE_TYPE = 2;
    int CHAT_MESSAGE_TYPE = 3;
    /**
     * Same value as TOP_MESSAGE_ID, so a first byte of 1 matches both.
     */
    int WORKFLOW_MESSAGE_TYPE = 1;

    /**
     * Basic properties for mail type messages (int32)
     */
    int PARAM_SUBJECT = 1; // string
    int PARAM_CREATION_DATE = 2; // int32
    int PARAM_LAST_CHANGE_DATE = 3; // int32
    int PARAM_RECEIVE_DATE = 4; // int32
    int PARAM_READ_DATE = 5; // int32

    /**
     * workflow extensions
     */
    int PARAM_WORKFLOW_TYPE_NAME = 10; // string
    int PARAM_WORKFLOW_ANSWER_LIST = 11; // string (comma separated list of workflow answer options)
    int PARAM_WORKFLOW_ANSWER = 12; // string
    int PARAM_WORKFLOW_STATUS = 13; // int32 (status flags)

    /**
     * extension for submit errors
     */
    int PARAM_SUBMIT_ERROR = 90;

    /**
     * Subtypes for chat type messages
     */
    int DIRECT_CHAT_SUBTYPE = 1;

    int GROUP_CHAT_SUBTYPE = 2;
    /**
     * Subtype 0 stands for every chat subtype, as AUDIT_CHAT_TYPE uses it.
     */
    int ALL_SUBTYPES = 0;

    /**
     * message types for chat messages
     */
    // All chat message types
    MessageType AUDIT_CHAT_TYPE = new MessageType(CHAT_MESSAGE_TYPE, ALL_SUBTYPES);

    // Direct chat
    MessageType DIRECT_CHAT_TYPE = new MessageType(CHAT_MESSAGE_TYPE, DIRECT_CHAT_SUBTYPE);

    // Group chat
    MessageType GROUP_CHAT_TYPE = new MessageType(CHAT_MESSAGE_TYPE, GROUP_CHAT_SUBTYPE);

    /**
     * general message body
     */
    int ALL_FIELDS = 0x0F;
    int PART_TEXT_BODY = 0x01;
    int PART_FILENAME_BODY = 0x02;
    /**
     * Part codes are plain values, not bits: 0x03 equals 0x01 | 0x02, while ALL_FIELDS 0x0F has
     * the low four bits set.
     */
    int PART_FILE_BODY = 0x03;
}
