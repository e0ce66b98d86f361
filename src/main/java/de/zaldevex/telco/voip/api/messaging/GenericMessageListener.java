package de.zaldevex.telco.voip.api.messaging;

/**
 * Callbacks a handler's listeners receive for message changes, arrivals, deletions and reloads.
 */
public interface GenericMessageListener {

    public void onMessageCreatedOrChanged(GenericMessage message, boolean remote);

    public void onMessageArrived(GenericMessage newMessage);

    public void onMessageDeleted(GenericMessage parent, boolean complete);

    /**
     * inform that handler was loaded new or reset loaded
     */
    public void onControllerLoadOrReset();
}
