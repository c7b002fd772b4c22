package com.quavifen.message.flow.stats;

/**
 * Gives each message the record of its executed steps.
 */
public class MessageFlowStatsService {

    public MessageExecutionStats getMessageExecutionStats() {
        return new MessageExecutionStats();
    }
}
