package com.quavifen.errors.http.server;

import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.UncheckedException;

/**
 * Raised when a request took longer than allowed (HTTP 504).
 */
public class GatewayTimeout extends UncheckedException {

    public GatewayTimeout(ErrorDetails errorDetails) {
        super(errorDetails);
    }
}
