package com.quavifen.flow.message;

/**
 * Used to receive notifications back from {@link TransportMessage#parsePayload(PayloadParseResultHandler)}.
 */
public interface PayloadParseResultHandler {

	/**
	 * Reports that the payload was parsed successfully.
	 */
	public void onSuccess();

	/**
	 * Reports that the whole payload was not received in time.
	 */
	public void onTimeout(boolean payloadParsed);

	/**
	 * Used whenever error is reported.
	 */

	public void onError(boolean payloadParsed, Exception e);

	/**
	 * Interface fields are implicitly static and final. This handler holds no state, so one shared
	 * instance serves every caller that ignores parse results.
	 */
	public static PayloadParseResultHandler NOP_RESULT_HANDLER = new PayloadParseResultHandler() {

		@Override
		public void onError(boolean payLoadParsed, Exception e) {
		}

		@Override
		public void onSuccess() {
		}

		@Override
		public void onTimeout(boolean payLoadParsed) {

		}
	};
}
