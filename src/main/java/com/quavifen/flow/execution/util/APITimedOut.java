/*
 * Singleton step that never completes normally: execute always throws GatewayTimeout with
 * API_TIMED_OUT. Through StrategySelector it reports itself as synchronous, and toString gives its
 * simple class name.
 */
package com.quavifen.flow.execution.util;

import com.quavifen.errors.http.server.GatewayTimeout;
import com.quavifen.flow.ErrorCodes;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.spi.StrategySelector;
import com.quavifen.flow.internal.execution.spi.InternalExecution;
import com.quavifen.flow.message.MessageContext;

public final class APITimedOut implements InternalExecution, StrategySelector {

    public static final String ID = APITimedOut.class.getSimpleName();
    public static final APITimedOut INSTANCE = new APITimedOut();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private  APITimedOut() {

    }

    @Override
    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
        throw new GatewayTimeout(ErrorCodes.API_TIMED_OUT);
    }

    @Override
    public String toString() {
        return APITimedOut.class.getSimpleName();
    }

    @Override
    public boolean isAsync() {
        // Agrees with getStrategy below, which returns Sync.
        return false;
    }

    @Override
    public Strategy getStrategy() {
        return Strategy.Sync;
    }

}
