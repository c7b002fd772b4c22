/*
 * Tests for pausing and resuming a flow. A step returns PAUSE and hands its ExecutionContextImpl
 * to the test, which resumes it in different ways: from another thread, through a resume that a
 * newer index supersedes, through submitTask, with a late fault, or on a connection's executor.
 * pauseThenEnd builds the flow, startMessage runs it up to the pause, and awaitEnd waits for the
 * END listener and returns the log. The fields are shared by these helpers and by steps running on
 * other threads, which is why the lists are copy-on-write.
 */
package com.quavifen.flow;

import com.quavifen.debug.DebugContext;
import com.quavifen.debug.DebugService;
import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.flow.FlowFixture.Step;
import com.quavifen.flow.execution.Callback;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionContextImpl;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.steps.AnalyticsStepExecutionFlowInfo;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.transport.stub.HttpTransportMessage;
import com.quavifen.util.StringUtils;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.*;

public class PauseResumeTest {

    private final FlowFixture f = new FlowFixture();
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Each pausing step adds the context it saw, so paused.get(0) is the context the test resumes.
     */
    private final List<ExecutionContextImpl> paused = new CopyOnWriteArrayList<>();
    /**
     * One-shot latch counted down by startMessage's END listener. It can wait for only one flow,
     * so runSubmitted runs each case on a fresh instance.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    /** A step that pauses the flow, leaving its execution context to whoever resumes it. */
    private Step pause(Strategy strategy) {
        return new Step("wait", strategy, (mc, ec) -> {
            log.add("wait");
            // The cast gives access to safeResume, incResumeIndex and getResumeCount.
            paused.add((ExecutionContextImpl) ec);
            return ExecutionResult.PAUSE;
        });
    }

    /** state: the paused step, a step recording "after", END; the error flow goes to END too. */
    private void pauseThenEnd(FlowState state, Step pause) {
        f.append(FlowState.REQ_START, null, f.gotoState(state));
        f.append(state, null, pause);
        f.append(state, null, new Step("after", Strategy.Sync, (mc, ec) -> { log.add("after"); return ExecutionResult.SUCCESS; }));
        f.append(state, null, f.gotoState(FlowState.END));
        // The error flow also ends in END, so a resume that adds a fault still reaches the
        // listener and logs "END:<message>".
        f.append(FlowState.ERROR, null, f.gotoState(FlowState.END));
    }

    /** A message whose flow has run up to its pause; its listener records how it ended. */
    private MessageContextImpl startMessage() {
        MessageContextImpl mc = f.newMessage("GET", "/");
        mc.getMessageFlow().getExecutionContext().addListener((m, ec) -> {
            // On the error flow the log gets the fault's exception message, for example "END:task
            // failed".
            log.add(ec.isErrorFlow() ? "END:" + ec.getFault().getException().getMessage() : "END");
            finished.countDown();
        });
        mc.getMessageFlow().resume();
        return mc;
    }

    private List<String> awaitEnd() throws InterruptedException {
        // Fails after 5 seconds instead of hanging when the flow never ends.
        assertTrue("flow did not end", finished.await(5, TimeUnit.SECONDS));
        return log;
    }

    @Test
    public void pausedFlowResumesFromAnotherThreadOnce() throws Exception {
        CountDownLatch traced = new CountDownLatch(1);
        // Counts down traced when the debug trace is complete, so the test can wait for the flow
        // resumed on another thread.
        DebugService debugService = new DebugService() {
            @Override
            public void onComplete(DebugContext debugContext) {
                super.onComplete(debugContext);
                traced.countDown();
            }
        };
        f.services.register(DebugService.class, debugService);
        // Opens session "s" to collect basic info. The context's DebugContext("s") set below
        // routes this flow's trace into it.
        debugService.openSession("s", List.of(CollectDebugInfo.BASIC), null);
        pauseThenEnd(FlowState.PROXY_REQ_FLOW, pause(Strategy.Async));
        MessageContextImpl mc = f.newMessage("GET", "/");
        mc.setReadOnlyCopy("currentstep", new AnalyticsStepExecutionFlowInfo(FlowState.PROXY_REQ_FLOW, "PreFlow", "wait", "T"));
        mc.getMessageFlow().getExecutionContext().setDebugContext(new DebugContext("s"));
        // The message is started here rather than through startMessage because the debug context
        // has to be set before resume.
        mc.getMessageFlow().getExecutionContext().addListener((m, ec) -> log.add("END"));
        mc.getMessageFlow().resume();
        // The async step paused the flow, so only "wait" was logged when resume returned.
        assertEquals(List.of("wait"), log);

        ExecutionContextImpl ec = paused.get(0);
        Object guard = new Object();
        AtomicBoolean resumed = new AtomicBoolean();
        // Resumes from a separate thread named "worker". The step records below name that thread.
        Thread worker = new Thread(() -> resumed.set(ec.safeResume(guard)), "worker");
        worker.start();
        worker.join();
        // The flow continues on the main pool, not on the worker, so the test waits for the trace
        // to complete before checking the log.
        assertTrue(traced.await(5, TimeUnit.SECONDS));
        assertTrue(resumed.get());
        // A second safeResume with the same guard returns false, and the resume count stays at 1.
        assertFalse(ec.safeResume(guard));
        assertEquals(List.of("wait", "after", "END"), log);
        assertEquals(1, ec.getResumeCount());
        // the paused step ended when the flow resumed on the main pool; the metrics got its duration
        String steps = mc.getStepExecutionData().toString();
        // The paused step's record names the resume chain: executionContext.resume on the worker,
        // then messageFlowImpl.resume on a "flow-main-" thread.
        assertTrue(steps, steps.contains("executionContext.resume, worker, messageFlowImpl.resume, flow-main-"));
        // The two completed steps are "wait" and "after".
        assertEquals(2, StringUtils.countMatches(steps, "stepCompleted=true"));
        assertTrue(ec.getMetrics().getTopNStepsInLatencyOrder(5).contains("\"wait.0\""));
        String trace = debugService.getTrace("s").get(0);
        // The trace must show Running to Paused, and after that Paused to Running.
        int pausedAt = trace.indexOf("\"From\":\"Running\",\"To\":\"Paused\"");
        assertTrue(trace, pausedAt > 0 && trace.indexOf("\"From\":\"Paused\",\"To\":\"Running\"", pausedAt) > 0);
    }

    /**
     * A resume scheduled before a newer resume index was set is dropped. The index is raised right after resume()
     * took its own (at its "adding new resume task" log line), so the order does not depend on thread timing.
     */
    @Test
    public void resumeIsDroppedWhenANewerResumeIndexWasSet() throws Exception {
        pauseThenEnd(FlowState.PROXY_REQ_FLOW, pause(Strategy.Sync));
        startMessage();
        ExecutionContextImpl ec = paused.get(0);
        CountDownLatch dropped = new CountDownLatch(1);
        // Raises the "MESSAGING.FLOW" logger to FINE so the handler receives resume's log lines.
        // The old level is restored in the finally block.
        Logger flowLog = Logger.getLogger("MESSAGING.FLOW");
        Level level = flowLog.getLevel();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if ("adding new resume task".equals(record.getMessage())) {
                    // Raising the index after resume took its own makes the scheduled resume
                    // stale, so it is dropped with a "not resuming" line.
                    ec.incResumeIndex();
                } else if (String.valueOf(record.getMessage()).startsWith("not resuming")) {
                    dropped.countDown();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        flowLog.setLevel(Level.FINE);
        flowLog.addHandler(handler);
        try {
            ec.resume();
            assertTrue(dropped.await(5, TimeUnit.SECONDS));
        } finally {
            flowLog.removeHandler(handler);
            flowLog.setLevel(level);
        }
        // The dropped resume ran nothing past "wait".
        assertEquals(List.of("wait"), log);
        // This resume takes the current index, so the flow runs on to "after" and END.
        ec.resume();
        assertEquals(List.of("wait", "after", "END"), awaitEnd());
    }

    /** submitTask runs the task, then the callback, then resumes; a failing callback or task becomes the fault. */
    @Test
    public void submittedTaskResumesTheFlow() throws Exception {
        // Each case uses a fresh instance because the latch fires once and the fixture keeps the
        // steps appended to it.
        assertEquals(List.of("task", "callback:hb", "after", "END"),
                new PauseResumeTest().runSubmitted(() -> { }, (task, handback) -> { }));
        assertEquals(List.of("task", "callback:hb", "END:callback failed"),
                new PauseResumeTest().runSubmitted(() -> { }, (task, handback) -> {
                    throw new IllegalStateException("callback failed");
                }));
        // When the task throws, the callback is not run and the task's exception becomes the
        // fault.
        assertEquals(List.of("task", "END:task failed"),
                new PauseResumeTest().runSubmitted(() -> {
                    throw new IllegalStateException("task failed");
                }, (task, handback) -> { }));
    }

    private List<String> runSubmitted(Runnable work, Callback callback) throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        pauseThenEnd(FlowState.PROXY_REQ_FLOW, new Step("submit", Strategy.Sync, (mc, ec) -> {
            // Hands submitTask the task, a callback that logs its handback, and the handback "hb".
            // The step returns PAUSE so the flow waits for the task.
            ec.submitTask(() -> {
                try {
                    // Holds the task until startMessage has returned with the flow paused.
                    go.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                log.add("task");
                work.run();
            }, (task, handback) -> {
                log.add("callback:" + handback);
                callback.callback(task, handback);
            }, "hb");
            return ExecutionResult.PAUSE;
        }));
        startMessage();
        go.countDown(); // the task runs once the flow has paused
        return awaitEnd();
    }

    /** Once the post-client flow began, resume(fault) resumes without adding the fault. */
    @Test
    public void faultIsIgnoredAfterPostClientFlowBegan() throws Exception {
        pauseThenEnd(FlowState.PROXY_POST_RESP_SENT, pause(Strategy.Sync));
        startMessage();
        // The step fault comes after the flow reached PROXY_POST_RESP_SENT, so the flow goes on to
        // "after" and END rather than the error flow.
        paused.get(0).resume(Fault.newStepFault("Execution", new IllegalStateException("late failure")));
        assertEquals(List.of("wait", "after", "END"), awaitEnd());
    }

    /** resumeOnNIO runs on the client connection in the request flow, on the target connection (if any) in the response flow. */
    @Test
    public void resumeOnNioRunsOnTheConnectionOfTheFlowSide() {
        MessageContextImpl mc = f.newMessage(new HttpTransportMessage("GET", "/"),
                FlowFixture.connection(task -> { log.add("client"); task.run(); }, null));
        ExecutionContextImpl ec = mc.getMessageFlow().getExecutionContext();
        Runnable resume = () -> log.add("run");
        // Walks the cases: the request flow runs on the client connection, and the response flow
        // without a target connection also falls back to the client. Once a target is set, the
        // response flow uses it, while the request flow stays on the client.
        ec.resumeOnNIO(resume);
        mc.getMessageFlow().switchTo(FlowState.TARGET_RESP_FLOW);
        ec.resumeOnNIO(resume);
        mc.setTargetConnection(FlowFixture.connection(task -> { log.add("target"); task.run(); }, null));
        ec.resumeOnNIO(resume);
        mc.getMessageFlow().switchTo(FlowState.PROXY_REQ_FLOW);
        ec.resumeOnNIO(resume);
        assertEquals(List.of("client", "run", "client", "run", "target", "run", "client", "run"), log);
    }
}
