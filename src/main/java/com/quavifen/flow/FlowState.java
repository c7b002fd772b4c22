/*
 * Lists the stages a message passes through from request start to end, together with error,
 * timeout, abort and other special states. canTimeOut tells whether a state is still subject to a
 * timeout.
 */
package com.quavifen.flow;

public enum FlowState {
        REQ_START,
        REQ_HEADERS_PARSED,
        REQ_PAYLOAD_PARSED,
        PROXY_REQ_FLOW,
        TARGET_REQ_FLOW,
        REQ_SENT,
        RESP_START,
        TARGET_RESP_FLOW,
        PROXY_RESP_FLOW,
        RESP_SENT,
        END,
        ERROR,
        API_TIMEOUT,
        ABORT,
        PROXY_POST_RESP_SENT,
        SHARED_FLOW,
        DEBUG_SESSION;

        /**
         * Returns false only for END, ERROR, ABORT, API_TIMEOUT and PROXY_POST_RESP_SENT, so any
         * newly added constant can time out by default. A null argument throws
         * NullPointerException.
         */
        public static boolean canTimeOut(FlowState pipelinestate) {
            switch (pipelinestate) {
                case END:
                case ERROR:
                case ABORT:
                case API_TIMEOUT:
                case PROXY_POST_RESP_SENT:
                    return false;
                default:
                    return true;
            }
        }
}
