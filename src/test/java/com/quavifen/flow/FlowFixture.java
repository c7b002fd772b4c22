/*
 * Builds what a message needs to run in tests: a service locator holding debug, metrics, trace and
 * flow-stats services, a FlowProcessorImpl whose per-state decision trees tests extend with append
 * and gotoState, and message contexts bound to an HTTP connection. A test appends nodes first,
 * then calls newMessage, which hands the message to the processor. Step lets a lambda act as a
 * named policy with a chosen strategy. All messages from one fixture share its services and trees.
 */
package com.quavifen.flow;

import com.quavifen.debug.DebugService;
import com.quavifen.decisiontree.DecisionTree;
import com.quavifen.decisiontree.EvaluationStrategy;
import com.quavifen.distributed.trace.DistributedTraceService;
import com.quavifen.expressions.Expression;
import com.quavifen.flow.evaluation.RootContext;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.Strategy;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.execution.spi.StrategySelector;
import com.quavifen.flow.execution.util.Goto;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.flow.message.MessageContextImpl;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.message.flow.stats.MessageFlowStatsService;
import com.quavifen.server.metrics.NamedExecution;
import com.quavifen.server.metrics.service.ServerMetricsService;
import com.quavifen.transport.ResolvedInetSocketAddress;
import com.quavifen.transport.stub.HttpConnection;
import com.quavifen.transport.stub.HttpTransportMessage;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

/**
 * What a host does for the tests: the services, a flow processor whose state trees a test fills,
 * and message contexts over the stand-in transport.
 */
public class FlowFixture {

    /**
     * Each message context is built over this locator, so all messages from one fixture share
     * these service instances, metrics included.
     */
    public final ServiceLocator services = new ServiceLocator();
    public final DebugService debugService = new DebugService();
    public final ServerMetricsService metricsService = new ServerMetricsService();
    public final DistributedTraceService traceService;
    public final FlowProcessorImpl processor = new FlowProcessorImpl();
    /**
     * Root of the processor's per-state trees; append and gotoState look trees up here by state.
     */
    public final RootContext root = processor.getRootContext();

    public FlowFixture() {
        // Default trace service, with both constructor flags false.
        this(new DistributedTraceService(false, false));
    }

    public FlowFixture(DistributedTraceService traceService) {
        this.traceService = traceService;
        services.register(DebugService.class, debugService);
        services.register(ServerMetricsService.class, metricsService);
        services.register(DistributedTraceService.class, traceService);
        // The flow-stats service is kept in no field, so tests reach it only through the locator.
        services.register(MessageFlowStatsService.class, new MessageFlowStatsService());
    }

    /** Appends a node with the condition (null: always) and value to the state's tree. */
    public DecisionTree append(FlowState state, Expression condition, Object value) {
        // Adds a child to the tree of that state; later appends become later children.
        return append(root.getTree(state), condition, value);
    }

    public static DecisionTree append(DecisionTree parent, Expression condition, Object value) {
        // The node name is the parent's name plus the value's toString, which for a Step is its
        // name; every node gets EvaluationStrategy.ALL.
        DecisionTree node = new DecisionTree(parent.getName() + "." + value, condition, value, EvaluationStrategy.ALL);
        parent.appendChildTree(node);
        return node;
    }

    public Goto gotoState(FlowState state) {
        // The jump targets the tree object of this fixture's root, so it must come from the same
        // fixture whose processor runs the message.
        return new Goto(root.getTree(state));
    }

    /**
     * The client side has a resolved host name, IP and port 40123, the server side port 8080; a
     * non-null subject principal is what client.* certificate fields are read from.
     */
    public static HttpConnection connection(Executor executor, String subjectPrincipal) {
        return new HttpConnection(new ResolvedInetSocketAddress("client.example", "10.1.2.3", 40123),
                new InetSocketAddress("127.0.0.1", 8080), executor, subjectPrincipal);
    }

    /** A message context for the request, its flow created at REQ_START but not yet run. */
    public MessageContextImpl newMessage(String verb, String uri) {
        // Runnable::run makes the connection run its tasks on the calling thread; the null
        // principal gives a plain connection with no SSL subject.
        return newMessage(new HttpTransportMessage(verb, uri), connection(Runnable::run, null));
    }

    public MessageContextImpl newMessage(HttpTransportMessage request, HttpConnection client) {
        MessageContextImpl messageContext = new MessageContextImpl(services);
        // Random message id, so each context gets its own.
        messageContext.setReadOnlyCopy("messageid", UUID.randomUUID().toString());
        messageContext.setClientConnection(client);
        messageContext.setRequestMessage(messageContext.createMessage(request));
        // Attaches the message flow that a test later resumes.
        processor.process(messageContext);
        return messageContext;
    }

    /** A named step (a policy) with the given strategy, doing what its body does. */
    public static class Step implements Execution, NamedExecution, StrategySelector {
        private final String name;
        private final Strategy strategy;
        /**
         * The body does the work and may return a result or throw, which is how tests make a
         * policy succeed or fail.
         */
        private final BiFunction<MessageContext, ExecutionContext, ExecutionResult> body;

        public Step(String name, Strategy strategy, BiFunction<MessageContext, ExecutionContext, ExecutionResult> body) {
            this.name = name;
            this.strategy = strategy;
            this.body = body;
        }

        @Override
        public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
            return body.apply(messageContext, executionContext);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            // Fixed type; fault reporting joins it with the step name, for example TestStep/Quota.
            return "TestStep";
        }

        @Override
        public boolean isAsync() {
            // Only Async reports true; Sync and MustBeSync both report false.
            return strategy == Strategy.Async;
        }

        @Override
        public Strategy getStrategy() {
            return strategy;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
