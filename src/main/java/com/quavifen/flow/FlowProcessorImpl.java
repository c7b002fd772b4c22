/*
 * process gives a message context its message flow the first time it sees it, and does nothing on
 * later calls once a flow is present. The new flow shares this processor's single evaluator, which
 * is told the flow starts in the state returned by getInitialState. That method is public and can
 * be overridden to start elsewhere.
 */
package com.quavifen.flow;

import com.quavifen.flow.evaluation.FlowEvaluator;
import com.quavifen.flow.evaluation.RootContext;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;

public class FlowProcessorImpl implements FlowProcessor {
    private static final Logger logger = LoggerFactory.getLogger("MESSAGING.FLOW");
    protected final FlowEvaluator evaluator;

    public FlowProcessorImpl() {
        evaluator = new FlowEvaluator();
    }

    @Override
    public void process(MessageContext messageContext) {
        // The context must be a MessageContextImpl; any other implementation throws
        // ClassCastException.
        MessageContextImpl messageContextImpl = (MessageContextImpl)messageContext;
        if (messageContextImpl.getMessageFlow() == null) {
            initializeMessageContext(messageContextImpl);
        }
    }

    private void initializeMessageContext(MessageContextImpl messageContext) {
        MessageFlowImpl messageFlow = new MessageFlowImpl(evaluator,messageContext);
        // The flow's starting state is recorded on the shared evaluator, which is why every flow
        // must be created through this evaluator.
        evaluator.setState(messageFlow, getInitialState());
        // The guard skips building the arguments, including the message id lookup, when fine
        // logging is off.
        if (logger.atFine().isEnabled()) {
            logger.debug("Message Id:%s Created a new MessageFlow instance for the new message context in thread %s",
                    messageContext.getReadOnlyCopy("messageid"), Thread.currentThread().getName());
        }
    }
    public RootContext getRootContext() {
        return evaluator.getRootContext();
    }

    public FlowState getInitialState() {
        return FlowState.REQ_START;
    }
}
