package com.quavifen.util;

/**
 * The keys of the logging context (see {@link com.quavifen.logging.mdc.MDCContext}).
 */
public enum MDCKeys {
    LOG_ORG_NAME,
    LOG_ENV_NAME,
    LOG_APP_NAME,
    LOG_APP_REVISION,
    LOG_MESSAGE_ID,
    LOG_TRACKING_ID
}
