package com.quavifen.flow.execution.spi;

import com.quavifen.flow.execution.Strategy;

/**
 * Marks an Execution to indicate if sync and async executions should operate on the Execution.  If
 * <code>isAsync()</code> returns true execution will be treated as an async operation, otherwise
 * the execution will be treated as a synchronous operation.
 */
public interface StrategySelector {
    public boolean isAsync();

    /**
     * The shown implementation pairs isAsync returning false with Strategy.Sync.
     */
    public Strategy getStrategy();
}
