/*
 * Collects the wrapped flow by forwarding it to a ForwardingCollector that shares a value holder,
 * which starts as the UNSET sentinel, with the downstream collector.
 */
package unnamed;

public final class FlowDelegate implements CollectableFlow {
    public CollectableFlow delegate;

    @Override
    public Object collect(Transformer flowCollector, SuspendCallback continuation) {
        ValueRef output = new ValueRef(0);
        output.value = FlowSentinels.UNSET;
        CollectableFlow inputFlow = this.delegate;

        ForwardingCollector transformedFlow = new ForwardingCollector(0);
        transformedFlow.lastValueRef = output;
        transformedFlow.downstream = flowCollector;

        Object result = inputFlow.collect(transformedFlow, continuation);
        // The suspension marker is passed through so the caller can suspend. Any other result is
        // replaced by Unit.
        return result == CoroutineMarkers.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }
}
