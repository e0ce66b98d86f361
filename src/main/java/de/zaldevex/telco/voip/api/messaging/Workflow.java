/*
 * Wraps a GenericMessage as a workflow item: getters read fixed-index text and date attributes of
 * the message, and the body comes from part 1. Answer choices are parsed once from text attribute
 * 11 and cached in two parallel arrays. Each reviewer's chosen answer id is stored in text
 * attribute 12 of that reviewer's recipient info. compareTo orders workflows newest first, using
 * root id and then message id to break ties.
 */
package de.zaldevex.telco.voip.api.messaging;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class Workflow {
    /**
     * Shared empty array that getAnswerIds returns when the message has no answers attribute, so
     * callers get a non-null array without a new allocation on each call.
     */
    private static final String[] EMPTY_ANSWERS=new String[0];
    public GenericMessage message;

    public Workflow(GenericMessage message) {
        this.message = message;
    }

    public GenericMessage getMessage() {
        return message;
    }

    public int getRootId() {
        return message.getRootId();
    }

    public int getMessageId() {
        return message.getMessageId();
    }

    public String getFrom() {
        return message.getSenderAlias();
    }

    public String getTo() {
        return message.getAttributes().getRecipients();
    }

    /**
     * Each getter below reads one attribute slot by its fixed index; the index numbers must match
     * the slots that the message writer uses.
     */
    public String getTypeName() {
        return message.getAttributes().getTextParam(10);
    }

    public String getSubject() {
        return message.getAttributes().getTextParam(1);
    }

    public Date getCreatedDate() {
        return message.getAttributes().getDateParam(2);
    }

    public Date getLastChangedDate() {
        return message.getAttributes().getDateParam(3);
    }

    public String getBodyText() {
        // Part 1 holds the body text. A missing part gives an empty string, and an IOException
        // comes back as an "Error: ..." string rather than being thrown, so callers never see the
        // exception.
        try {
            GenericMessagePart part = message.getPart(1);
            if (part == null) return "";
            return part.getText();
        } catch (IOException e) {
            return "Error: " + e.getMessage();
        }
    }

    /**
     * Orders by local created date with the newest first, then by higher root id, then by higher
     * message id; for example, created times of 1000 for this and 2000 for other return 1, so this
     * sorts after other. The result is 0 only when all three values are equal.
     */
    public int compareTo(Workflow other) {
        if (this == other) {
            return 0;
        }
        Date createdDate = message.getLocalCreatedDate();
        Date otherCreatedDate = other.message.getLocalCreatedDate();
        if (createdDate.getTime() < otherCreatedDate.getTime()) {
            return 1;
        }
        if (createdDate.getTime() > otherCreatedDate.getTime()) {
            return -1;
        }
        if (getRootId() < other.getRootId()) {
            return 1;
        }
        if (getRootId() > other.getRootId()) {
            return -1;
        }
        if (getMessageId() < other.getMessageId()) {
            return 1;
        }
        if (getMessageId() > other.getMessageId()) {
            return -1;
        }
        return 0;
    }

    /**
     * A null answerIds means the answers have not been parsed yet; parseAnswers fills both arrays
     * with matching indexes.
     */
    private String[] answerIds=null;
    private String[] answerTexts=null;
    /**
     * Returns the answer ids.
     *
     * @return the answer ids, never null
     */
    public String[] getAnswerIds() {
        parseAnswers();
        return answerIds;
    }

    /**
     * Parses the answers parameter, a list of "id,text" pairs separated by ';'.
     */
    private void parseAnswers() {
        // The parse runs once, so changes made to text attribute 11 after the first call are not
        // seen.
        if (answerIds != null) return;
        String answerText = message.getAttributes().getTextParam(11);
        if (answerText == null) {
            answerIds = EMPTY_ANSWERS;
            return;
        }
        Vector id = new Vector();
        Vector label = new Vector();
        int i = 0;
        while (true) {
            if (i >= answerText.length()) {
                break;
            }
            // Example "1,Yes;2,No": the id "1" ends at the comma at 1, the text "Yes" runs to the
            // ';' at 5, and i becomes 6; the next pass gives "2" and "No" (no ';', so the end is
            // used), and i becomes 11, which stops the loop.
            int k = answerText.indexOf(',', i);
            // Trailing text without a comma is dropped. The id is everything up to the next comma,
            // even across a ';', while the text may contain commas because only ';' ends it.
            if (k == -1) {
                break;
            }
            String typeId = answerText.substring(i, k);
            k++;
            int l = answerText.indexOf(';', k);
            if (l == -1) {
                l = answerText.length();
            }
            String typeName = answerText.substring(k, l);
            id.addElement(typeId);
            label.addElement(typeName);
            i = l + 1;
        }
        answerIds = new String[id.size()];
        answerTexts = new String[label.size()];
        for (int j = 0; j < id.size(); j++) {
            answerIds[j] = id.elementAt(j).toString();
            answerTexts[j] = label.elementAt(j).toString();
        }
    }

    /**
     * Uses the same index order as getAnswerIds.
     */
    public String getAnswerText(int index) {
        parseAnswers();
        String text = answerTexts[index];
        return text;
    }

    /**
     * Linear search in which the first matching id wins when ids repeat; returns null when no id
     * matches.
     */
    public String getAnswerText(String answerId) {
        parseAnswers();
        for (int i = 0; i < answerIds.length; i++) {
            if (answerIds[i].equals(answerId)) return answerTexts[i];
        }
        return null;
    }

    /**
     * A reviewer with no recipient entry is silently ignored, so nothing is stored for them.
     */
    public void setAnswer(int reviewer, String answerId) {
        GenericMessageRecipientInfo info = message.findRecipient(reviewer);
        if (info == null) return;
        info.setTextParam(12, answerId);
    }

    /**
     * Returns null both when the reviewer is not a recipient and when they have no answer stored.
     */
    public String getAnswer(int reviewer) {
        GenericMessageRecipientInfo info = message.findRecipient(reviewer);
        if (info == null) return null;
        return info.getTextParam(12);
    }
}
