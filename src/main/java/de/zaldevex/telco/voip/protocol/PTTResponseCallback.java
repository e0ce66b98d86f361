/*
 * Receives the outcome of one request: either the response packet, or a failure with the request
 * id, one of the error codes 1 to 5, and a message.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public interface PTTResponseCallback extends NoObfuscate
{
	public static final int			ERROR_CODE_CANT_SEND_REQUEST		= 1;
	public static final int			ERROR_CODE_ABORT_FROM_SERVER		= 2;
	public static final int			ERROR_CODE_CANT_RECEIVE_RESPONSE	= 3;
	public static final int			ERROR_CODE_DISCONNECTED				= 4;
	public static final int			ERROR_CODE_TIMEOUT					= 5;

	void onResponseReceived(PTTPacket response);

	void onRequestFailed(int requestId, int errorCode, String errorMessage);
}
