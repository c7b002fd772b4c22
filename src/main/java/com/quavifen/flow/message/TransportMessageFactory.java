package com.quavifen.flow.message;

import com.quavifen.flow.Fault;

/**
 * Creates transport specific messages for a {@link MessageContext}.
 */
public interface TransportMessageFactory {

	/**
	 * @param messageContext
	 * @return Objects of request specific class.
	 */
	public TransportMessage createRequest(MessageContext messageContext);

	/**
	 * @param messageContext
	 * @return Objects of response specific class.
	 */
	public TransportMessage createResponse(MessageContext messageContext);

	/**
	 * Populates the error message as the response corresponding to the provided
	 * fault and message context.
	 *
	 * @param messageContext
	 *            Context for the original request.
	 * @param fault
	 */
	public void populateErrorMessage(MessageContext messageContext, Fault fault);
}
