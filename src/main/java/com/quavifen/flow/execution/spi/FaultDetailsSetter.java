/*
 * Single-method contract taking both contexts and a Throwable to set fault details.
 */
package com.quavifen.flow.execution.spi;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.message.MessageContext;

public interface FaultDetailsSetter {
    public void setFaultDetails(MessageContext messageContext, ExecutionContext executionContext, Throwable th);

}
