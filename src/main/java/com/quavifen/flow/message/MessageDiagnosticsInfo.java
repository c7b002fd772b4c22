/*
 * Records per-message timing and the history of processing steps. The constructor starts a
 * stopwatch and captures a wall-clock start time. addNewExecution pushes a step record and marks
 * it pending; executionCompleted and appendExecutionData then act on the top of the stack, but
 * only while a step is pending. executionCompleted stamps the end time, status and completion flag
 * and clears the pending marker, so each step must be opened before it is closed; a close without
 * an open logs warnings with the current stack trace and changes nothing. processAllDuration
 * computes each step's duration and the overall elapsed time, which toString reports.
 */
package com.quavifen.flow.message;

import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

/**
 * A diagnostics info container class which has all info regarding the request processing.
 */
public class MessageDiagnosticsInfo {

    private static final Logger logger = LoggerFactory.getLogger(MessageDiagnosticsInfo.class);

    private final String messageId;
    /**
     * Records accumulate in start order, but completion and thread updates always touch the most
     * recent one via peek. If two steps are opened before either completes, only the second
     * receives an end time, and the next completion call finds no pending step.
     */
    private final Stack<ExecutionInfo> executionInfoStack=new Stack<>();
    /**
     * The monotonic stopwatch supplies executionTime, while startTime and endTime are wall-clock
     * instants kept for display.
     */
    private final Stopwatch stopwatch;
    private final Instant startTime;
    private Instant endTime;
    private Duration executionTime;
    /**
     * Set only by addNewExecution and cleared only by executionCompleted, so it is non-null
     * exactly while a step is open; it guards both mutators, and only its name is ever read.
     */
    private PendingExecution pendingExecution;

    public MessageDiagnosticsInfo(String messageId) {
        this.stopwatch = Stopwatch.createStarted();
        this.startTime = Instant.now();
        this.messageId = messageId;
    }

    public void addNewExecution(String name, String threadName, String caller) {
        executionInfoStack.push(new ExecutionInfo(name, Instant.now(), threadName, caller));
        pendingExecution = new PendingExecution(name);
    }

    public void executionCompleted(String threadName, boolean status, String caller) {
        // A null marker means no step is open, either because none was added or because the last
        // one was already completed.
        if (pendingExecution == null) {
            logger.atWarning().log("caller is %s Step completed without pending step something went wrong for message id %s. " +
                    "current data %s current step data is %s", caller, messageId, this,
                    executionInfoStack.isEmpty() ? null : executionInfoStack.peek());
            // The full current stack trace is logged so the code path that closed an unopened step
            // can be identified from the logs.
            logger.atWarning().log("stacktrace is %s",
                    Arrays.stream(Thread.currentThread().getStackTrace()).map(StackTraceElement::toString).collect(
                            Collectors.toList()));
            return;
        }
        // The marker is only set right after a push, so the stack has at least one element here.
        ExecutionInfo stepWiseInfo = executionInfoStack.peek();
        stepWiseInfo.setEndTime(Instant.now());
        stepWiseInfo.setSuccessfulExecution(status);
        stepWiseInfo.setStepCompleted(true);
        stepWiseInfo.updateThreadName(threadName, caller);
        // Clearing the marker makes a second completion call for the same step take the warning
        // path instead of overwriting the recorded end time and status.
        pendingExecution = null;
    }

    /**
     * Adds another thread and caller entry to the open step without closing it, using the same
     * guard as executionCompleted.
     */
    public void appendExecutionData(String threadName, String caller) {
        if (pendingExecution == null) {
            logger.atWarning().log("caller is %s Step completed without pending step something went wrong for message id %s. " +
                    "current data %s current step data is %s", caller, messageId, this,
                    executionInfoStack.isEmpty() ? null : executionInfoStack.peek());
            logger.atWarning().log("stacktrace is %s",
                    Arrays.stream(Thread.currentThread().getStackTrace()).map(StackTraceElement::toString).collect(
                            Collectors.toList()));
            return;
        }
        ExecutionInfo stepWiseInfo = executionInfoStack.peek();
        stepWiseInfo.updateThreadName(threadName, caller);
    }

    public PendingExecution getPendingExecution() {
        return pendingExecution;
    }


    public void messageProcessingFinished() {
        this.stopwatch.stop();
        this.endTime = Instant.now();
    }

    public String getMessageId() {
        return messageId;
    }

    public Stack<ExecutionInfo> getStepInfoStack() {
        return executionInfoStack;
    }

    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    @Override
    public String toString() {
        // Unset fields print as empty strings rather than "null", and the stack prints each step
        // through ExecutionInfo.toString.
        return "MessageDiagnosticsInfo{" +
                "messageId='" + messageId + '\'' +
                ", stepToThreadMap=" + executionInfoStack +
                ", stopwatch=" + stopwatch +
                ", startTime=" + startTime +
                ", endTime=" + (endTime == null ? "" : endTime) +
                ", executionTime=" + (executionTime == null ? "" : executionTime) +
                ", pendingExecution=" + (pendingExecution == null ? "" : pendingExecution.getName()) +
                '}';
    }

    public void processAllDuration() {
        // Steps that were never completed have no end time, so their duration stays null.
        executionInfoStack.forEach(ExecutionInfo::processDuration);
        // If messageProcessingFinished already stopped the stopwatch, this is the time up to that
        // stop; otherwise it is the time elapsed so far.
        this.executionTime = stopwatch.elapsed();
    }

    @VisibleForTesting
    static class ExecutionInfo {
        private final String step;
        private final Instant startTime;
        private Instant endTime;
        private Duration executionTime;
        private boolean successfulExecution;
        private boolean stepCompleted;
        /**
         * Entries arrive in caller, thread pairs: thread "t1" with caller "c1", then an update
         * with "t2" and "c2", gives [c1, t1, c2, t2].
         */
        private final Queue<String> threadData = new ConcurrentLinkedQueue<>();


        public ExecutionInfo(String step, Instant startTime, String executingThread, String callingMethod) {
            this.step = step;
            this.startTime = startTime;
            updateThreadName(executingThread, callingMethod);
        }

        public void updateThreadName(String executingThread, String callingMethod) {
            this.threadData.add(callingMethod);
            this.threadData.add(executingThread);
        }

        public void setEndTime(Instant endTime) {
            this.endTime = endTime;
        }

        public void processDuration() {
            if (endTime != null) {
                // For example, a start at 10:00:00.000 and an end at 10:00:00.250 give PT0.25S;
                // without an end time the duration is left untouched.
                executionTime = Duration.between(startTime, endTime);
            }
        }

        public void setSuccessfulExecution(boolean successfulExecution) {
            this.successfulExecution = successfulExecution;
        }

        public void setStepCompleted(boolean stepCompleted) {
            this.stepCompleted = stepCompleted;
        }

        public String getStep() {
            return step;
        }

        public Instant getStartTime() {
            return startTime;
        }

        public Instant getEndTime() {
            return endTime;
        }

        public Duration getExecutionTime() {
            return executionTime;
        }

        public List<String> getThreadData() {
            // Returns an immutable snapshot, so callers cannot change the live queue.
            return ImmutableList.copyOf(threadData);
        }

        public boolean isSuccessfulExecution() {
            return successfulExecution;
        }

        public boolean isStepCompleted() {
            return stepCompleted;
        }

        @Override
        public String toString() {
            return "StepWiseInfo{" +
                    "step='" + step + '\'' +
                    ", startTime=" + startTime +
                    ", endTime=" + (endTime == null ? "" : endTime) +
                    ", executionTime=" + (executionTime == null ? "" : executionTime) +
                    ", successfulExecution=" + successfulExecution +
                    ", stepCompleted=" + stepCompleted +
                    ", threadMap=" + threadData +
                    '}';
        }
    }

    /**
     * Holds only the name of the open step.
     */
    private static class PendingExecution {

        private final String name;

        public PendingExecution(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
