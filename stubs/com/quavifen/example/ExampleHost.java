/*
 * Example: does the host's part (the message processor that loads this engine, which can't be had
 * here) for one message, with the stand-in HTTP transport of com.quavifen.transport.stub.
 *
 * Usage: ExampleHost <port> <verb> <uri> [header=value ...]
 * Runs the request through a proxy request flow with a debug session attached, prints the response
 * or error message and the debug trace, then serves MessageFlowApi on 127.0.0.1:<port> until stopped.
 */
package com.quavifen.example;

import com.quavifen.debug.DebugContext;
import com.quavifen.debug.DebugService;
import com.quavifen.debug.actions.CollectDebugInfo;
import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.decisiontree.EvaluationStrategy;
import com.quavifen.distributed.trace.DistributedTraceService;
import com.quavifen.expressions.EqualsExpression;
import com.quavifen.expressions.Expression;
import com.quavifen.expressions.VariableExpression;
import com.quavifen.flow.FlowProcessorImpl;
import com.quavifen.flow.FlowState;
import com.quavifen.flow.SystemInfo;
import com.quavifen.flow.api.MessageFlowApi;
import com.quavifen.flow.debug.actions.CollectVariableAccess;
import com.quavifen.flow.debug.actions.GetMessage;
import com.quavifen.flow.evaluation.RootContext;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.execution.spi.StrategySelector;
import com.quavifen.flow.execution.util.Goto;
import com.quavifen.flow.execution.util.RaiseFault;
import com.quavifen.flow.message.Message;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.hybrid.runtime.bindings.HybridRuntimeBindings;
import com.quavifen.kernel.exceptions.spi.ErrorCategory;
import com.quavifen.kernel.exceptions.spi.ErrorComponent;
import com.quavifen.kernel.exceptions.spi.ErrorDetails;
import com.quavifen.kernel.exceptions.spi.FaultFlag;
import com.quavifen.kernel.exceptions.spi.Severity;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.message.flow.stats.MessageFlowStatsService;
import com.quavifen.messaging.config.beans.DebugMaskDataConfigurationBean;
import com.quavifen.server.metrics.service.ServerMetricsService;
import com.quavifen.transport.ResolvedInetSocketAddress;
import com.quavifen.transport.stub.HttpConnection;
import com.quavifen.transport.stub.HttpTransportMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class ExampleHost {

    private static final String SESSION = "example";

    /** The proxy's own step: answers with what it reads from the request's flow variables. */
    static class WriteResponse implements Execution, StrategySelector {
        @Override
        public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
            messageContext.setResponseMessage(messageContext.createMessage(new HttpTransportMessage(200, "OK")));
            messageContext.setVariable("response.header.Content-Type", "text/plain");
            messageContext.setVariable("response.content", "Hello " + messageContext.getVariable("request.queryparam.name")
                    + ", you sent " + messageContext.getVariable("request.verb") + " " + messageContext.getVariable("request.path") + "\n");
            return ExecutionResult.SUCCESS;
        }

        @Override
        public boolean isAsync() {
            return false;
        }

        @Override
        public Strategy getStrategy() {
            return Strategy.Sync;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ExampleHost <port> <verb> <uri> [header=value ...]");
            System.exit(2);
        }
        ServiceLocator services = new ServiceLocator();
        DebugService debugService = new DebugService();
        services.register(DebugService.class, debugService);
        services.register(ServerMetricsService.class, new ServerMetricsService());
        services.register(DistributedTraceService.class, new DistributedTraceService(false, false));
        services.register(MessageFlowStatsService.class, new MessageFlowStatsService());
        SystemInfo.INSTANCE.setHybridRuntimeBindings(new HybridRuntimeBindings());

        // REQ_START -> PROXY_REQ_FLOW: RaiseFault when the X-Fail header is "true", WriteResponse -> END; ERROR -> END
        FlowProcessorImpl processor = new FlowProcessorImpl();
        RootContext root = processor.getRootContext();
        append(root, FlowState.REQ_START, null, new Goto(root.getTree(FlowState.PROXY_REQ_FLOW)));
        append(root, FlowState.PROXY_REQ_FLOW, new EqualsExpression(new VariableExpression("request.header.X-Fail"), "true"),
                new RaiseFault(new ErrorDetails("example.FailRequested", Severity.NONE, ErrorComponent.FLOW_EXECUTION,
                        ErrorCategory.FLOW_ERROR, FaultFlag.NO)));
        append(root, FlowState.PROXY_REQ_FLOW, null, new WriteResponse());
        append(root, FlowState.PROXY_REQ_FLOW, null, new Goto(root.getTree(FlowState.END)));
        append(root, FlowState.ERROR, null, new Goto(root.getTree(FlowState.END)));

        // the request, from the command line
        HttpTransportMessage request = new HttpTransportMessage(args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] header = args[i].split("=", 2);
            request.setHeader(header[0], header.length > 1 ? header[1] : "");
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpConnection client = new HttpConnection(
                new ResolvedInetSocketAddress(loopback.getHostName(), loopback.getHostAddress(), 40000),
                new InetSocketAddress(loopback, Integer.parseInt(args[0])), Executors.newSingleThreadExecutor(), null);
        client.received(request.getContentSize(), System.currentTimeMillis());

        MessageContextImpl messageContext = new MessageContextImpl(services);
        messageContext.setReadOnlyCopy("messageid", UUID.randomUUID().toString());
        messageContext.setClientConnection(client);
        messageContext.setRequestMessage(messageContext.createMessage(request));
        processor.process(messageContext);

        // a debug session that masks the Authorization header and the apikey query parameter
        debugService.openSession(SESSION, List.of(CollectDebugInfo.BASIC, GetMessage.INSTANCE, CollectVariableAccess.INSTANCE),
                new DebugMaskDataConfigurationBean(List.of("request.header.Authorization", "request.queryparam.apikey"),
                        List.of(), List.of(), List.of()));
        messageContext.getMessageFlow().getExecutionContext().setDebugContext(new DebugContext(SESSION));

        CountDownLatch finished = new CountDownLatch(1);
        messageContext.getMessageFlow().getExecutionContext().addListener((mc, ec) -> {
            Message answer = ec.isErrorFlow() ? mc.getErrorMessage() : mc.getResponseMessage();
            System.out.println(ec.isErrorFlow() ? "== error message ==" : "== response ==");
            System.out.println(answer.getTransportMessage());
            finished.countDown();
        });
        messageContext.getMessageFlow().resume();
        finished.await();
        System.out.println("== debug trace ==");
        debugService.getTrace(SESSION).forEach(System.out::println);

        MessageFlowApi api = new MessageFlowApi();
        api.start(new InetSocketAddress(loopback, Integer.parseInt(args[0])));
        System.out.println("== serving GET http://" + loopback.getHostAddress() + ":" + args[0]
                + MessageFlowApi.BASE_PATH + MessageFlowApi.ACTIVE + " (Ctrl-C stops) ==");
        Thread.currentThread().join();
    }

    private static void append(RootContext root, FlowState state, Expression condition, Object value) {
        root.getTree(state).appendChildTree(new DecisionTree(state + "." + value, condition, value, EvaluationStrategy.ALL));
    }
}
