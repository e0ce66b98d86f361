package de.zaldevex.telco.voip.api;

/** Callback interface used for asynchronous calls to the API */
public interface PTTApiCallback
{
	/** A request was not sent to the server */
	public static final int ERROR_CODE_CANT_SEND_REQUEST = 1;
	/** The server will not accept any further data from the client. */
	public static final int ERROR_CODE_ABORT_FROM_SERVER = 2;
	/** The server did not send a response for this request */
	public final static int ERROR_CODE_CANT_RECEIVE_RESPONSE = 3;
	/** The connection was disconnected before the request could be sent or answered */
	public final static int ERROR_CODE_DISCONNECTED = 4;
	/** The server did not respond within the standard timeouts */
	public final static int ERROR_CODE_TIMEOUT = 5;

	/**
	 * This callback method is called when an asynchronous request fails
	 * @param requestId The requestId sent in the last request
	 * @param errorCode The errorCode
	 * @param errorMessage The message
	 */
	public void onRequestFailed(int requestId, int errorCode, String errorMessage);
}
