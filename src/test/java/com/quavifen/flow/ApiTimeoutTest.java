/*
 * Tests API timeouts in a message flow. When the message's expiry timer has run out, a resumed
 * flow jumps to API_TIMEOUT and ends with a flow.APITimedOut fault. Only some states count as
 * timed out, a recorded fault suppresses the timeout, and expiresIn reports the time left.
 */
package com.quavifen.flow;

import com.quavifen.flow.FlowFixture.Step;
import com.quavifen.flow.execution.AsyncExecutionStrategy;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.util.APITimedOut;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.kernel.exceptions.spi.UncheckedException;
import com.quavifen.transport.timer.ExpiryTimer;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class ApiTimeoutTest {

    /**
     * Polls until the nanoTime-based deadline passes, so no test depends on a guessed sleep
     * length.
     */
    private static void awaitExpiry(MessageContextImpl mc) throws InterruptedException {
        while (!mc.getExpiry().isExpired()) {
            Thread.sleep(1);
        }
    }

    /** A step pauses, the timer expires, the resumed flow goes to API_TIMEOUT and ends with its fault. */
    @Test
    public void expiredFlowSwitchesToApiTimeoutOnResume() throws Exception {
        FlowFixture f = new FlowFixture();
        List<String> log = new CopyOnWriteArrayList<>();
        List<ExecutionContext> paused = new CopyOnWriteArrayList<>();
        f.append(FlowState.REQ_START, null, f.gotoState(FlowState.PROXY_REQ_FLOW));
        // Saves its execution context and pauses, so the flow waits until that context is resumed.
        f.append(FlowState.PROXY_REQ_FLOW, null, new Step("callout", Strategy.Async, (mc, ec) -> {
            paused.add(ec);
            return ExecutionResult.PAUSE;
        }));
        f.append(FlowState.PROXY_REQ_FLOW, null, new Step("after", Strategy.Sync, (mc, ec) -> {
            log.add("after");
            return ExecutionResult.SUCCESS;
        }));
        f.append(FlowState.API_TIMEOUT, null, APITimedOut.INSTANCE);
        f.append(FlowState.ERROR, null, f.gotoState(FlowState.END));
        MessageContextImpl mc = f.newMessage("GET", "/slow");
        CountDownLatch finished = new CountDownLatch(1);
        List<Fault> faults = new CopyOnWriteArrayList<>();
        // The listener fires when execution completes; the latch lets the test wait for that.
        mc.getMessageFlow().getExecutionContext().addListener((m, ec) -> {
            faults.addAll(ec.getFaults());
            finished.countDown();
        });
        mc.getMessageFlow().resume();
        // The flow ran up to the async step before resume returned.
        assertEquals(1, paused.size());

        mc.setExpiry(new ExpiryTimer(20)); // the host's timer, expiring while the step is pending
        awaitExpiry(mc);
        // Resumed after expiry, so "after" never runs, the flow switches to API_TIMEOUT, and its
        // APITimedOut step records the fault.
        paused.get(0).resume();
        assertTrue(finished.await(5, TimeUnit.SECONDS));

        assertEquals(List.of(), log);
        assertEquals(1, faults.size());
        assertEquals("flow.APITimedOut", ((UncheckedException) faults.get(0).getException()).getCode());
        assertEquals(FlowState.API_TIMEOUT, mc.getMessageFlow().getErrorSourceState());
    }

    /** With an expired timer the flow times out in every state but those that can't, and not in the error flow. */
    @Test
    public void onlyStatesThatCanTimeOutTimeOut() throws Exception {
        MessageContextImpl mc = new FlowFixture().newMessage("GET", "/");
        MessageFlowImpl flow = mc.getMessageFlow();
        assertFalse(flow.executionHasTimedOut()); // no timer
        // A zero timeout puts the deadline at now, and isExpired holds once nanoTime reaches it.
        mc.setExpiry(new ExpiryTimer(0));
        awaitExpiry(mc);
        // The terminal and error-handling states, plus PROXY_POST_RESP_SENT, do not report a
        // timeout.
        List<FlowState> cannot = List.of(FlowState.END, FlowState.ERROR, FlowState.ABORT, FlowState.API_TIMEOUT,
                FlowState.PROXY_POST_RESP_SENT);
        for (FlowState state : FlowState.values()) {
            flow.switchTo(state);
            assertEquals(state.name(), !cannot.contains(state), flow.executionHasTimedOut());
        }

        // an async step does not start once timed out
        flow.switchTo(FlowState.PROXY_REQ_FLOW);
        List<String> ran = new CopyOnWriteArrayList<>();
        Step step = new Step("late", Strategy.Async, (m, ec) -> { ran.add("late"); return ExecutionResult.PAUSE; });
        // Once timed out, the async strategy returns SUCCESS without running the step.
        assertSame(ExecutionResult.SUCCESS, AsyncExecutionStrategy.INSTANCE.execute(step, mc, flow.getExecutionContext()));
        assertEquals(List.of(), ran);

        // After a fault is recorded, PROXY_RESP_FLOW, which timed out above, no longer reports a
        // timeout.
        flow.getExecutionContext().addFault(Fault.newStepFault("Execution", new IllegalStateException("failed")));
        flow.switchTo(FlowState.PROXY_RESP_FLOW);
        assertFalse(flow.executionHasTimedOut());
    }

    @Test
    public void expiresInTellsTimeLeft() throws Exception {
        MessageContextImpl mc = new FlowFixture().newMessage("GET", "/");
        // -1 means no timer is set.
        assertEquals(-1, mc.expiresIn());
        mc.setExpiry(new ExpiryTimer(60_000));
        long left = mc.expiresIn();
        // Millis are truncated and some time passes after the timer starts, so the value falls
        // just under 60 000.
        assertTrue(String.valueOf(left), left > 59_000 && left <= 60_000);
        mc.setExpiry(new ExpiryTimer(0));
        awaitExpiry(mc);
        // An expired timer reports 0, not a negative value.
        assertEquals(0, mc.expiresIn());
        mc.setExpiry(null);
        assertEquals(-1, mc.expiresIn());
    }
}
