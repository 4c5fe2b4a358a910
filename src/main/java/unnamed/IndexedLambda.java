/*
 * Packs many small function bodies into one ValueMapper; the constructor fixes an integer label,
 * and invokeSuspend uses that label to choose which body runs on its argument. A caller must set
 * captured before invoking, because each body casts captured and the argument to the types it
 * expects; a value of the wrong type fails with ClassCastException. Most bodies act on UI,
 * text-editing, layout or lifecycle objects and return UnitValue.INSTANCE, while others return a
 * string, Boolean, float or dispose action. A check through ExtraPrefsUI runs before any body and
 * can answer the call first.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.Log;

import com.valvidex.flipextra.ExtraPrefsUI;

import java.lang.invoke.VarHandle;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public final class IndexedLambda implements ValueMapper {
    /**
     * Chosen once at construction and never changed, so a given instance always runs the same
     * branch; labels 0 to 28 have their own branches and any other value, negative ones included,
     * falls through to the last one.
     */
    public final int label;
    /**
     * Not final and set after construction; its expected type depends entirely on label, for
     * example a BaseMap for 1 or a Context for 15.
     */
    public Object captured;

    public IndexedLambda(int label) {
        this.label = label;
    }

    // Each label selects the body of one lambda; captured holds its captured value.
    @Override
    public final Object invokeSuspend(Object arg) {
        // A non-null answer here is returned for every label before the branch is chosen, so that
        // check can replace any body below; a null answer lets the normal dispatch run.
        Boolean virtualEntry = ExtraPrefsUI.checkVirtualMenu(arg);
        if (virtualEntry != null) return virtualEntry;
        var obj = arg;
        var i = label;
        if (i == 0) {
            // Printing the collection itself by value would recurse back into the collection's own
            // string form, so a self-reference is shown as a fixed marker instead.
            obj = (obj == (BaseCollection) captured ? "(this Collection)" : String.valueOf(obj));
        } else if (i == 1) {
            Map.Entry entry = (Map.Entry) obj;
            BaseMap map = (BaseMap) captured;
            entry.getClass();
            // Key and value are checked separately, so an entry holding the map as both key and
            // value prints "(this Map)=(this Map)".
            StringBuilder append = new StringBuilder().append(entry.getKey() == map ? "(this Map)" : String.valueOf(entry.getKey())).append('=');
            obj = entry.getValue() != map ? String.valueOf(entry.getValue()) : "(this Map)";
            obj = append.append(obj).toString();
        } else if (i == 2) {
            HostNode hostNode = (HostNode) captured;
            NodeEvent nodeEvent = (NodeEvent) obj;
            hostNode.target.update(nodeEvent, CompositionLocals.resolve(hostNode, LocalKeys.current));
            obj = UnitValue.INSTANCE;
        } else if (i == 3) {
            PositionSource positionSource = (PositionSource) captured;
            SemanticsReceiver receiver = (SemanticsReceiver) obj;
            receiver.set(HandleInfoKeys.HANDLE_INFO, new HandleInfo(HandleType.Cursor, positionSource.currentPosition(), HandleAnchor.Middle, true));
            obj = UnitValue.INSTANCE;
        } else if (i == 4) {
            LayoutDir layoutDir = (LayoutDir) captured;
            LayerScope layerScope = (LayerScope) obj;
            layerScope.getClass();
            // A horizontal scale of -1 mirrors the layer for right-to-left layout; every other
            // direction keeps the normal scale of 1.
            float f = layoutDir == LayoutDir.Rtl ? -1.0f : 1.0f;
            layerScope.setScaleX(f);
            obj = UnitValue.INSTANCE;
        } else if (i == 5) {
            Activatable activatable = (Activatable) captured;
            EffectScope effectScope = (EffectScope) obj;
            activatable.setActive(true);
            // The returned disposer keeps a reference to the same object that was just activated,
            // so disposing later can act on it.
            obj = new EffectDisposer();
            ((EffectDisposer) obj).target = activatable;
            // The fence keeps the store to target ordered before the later stores that hand the
            // disposer out, so another thread never sees it without its target.
            VarHandle.storeStoreFence();
        } else if (i == 6) {
            DisposableSource disposableSource = (DisposableSource) captured;
            DisposeScope disposeScope = (DisposeScope) obj;
            // The integer passed to DisposeAction works like label here, choosing the action's
            // behaviour; labels 10 and 11 use the same pattern with other codes and other captured
            // sources.
            DisposeAction action = new DisposeAction(4);
            action.target = disposableSource;
            VarHandle.storeStoreFence();
            obj = action;
        } else if (i == 7) {
            Invalidatable invalidatable = (Invalidatable) captured;
            LayoutEvent layoutEvent = (LayoutEvent) obj;
            invalidatable.invalidate();
            obj = UnitValue.INSTANCE;
        } else if (i == 8) {
            TextEditCommand current = (TextEditCommand) captured;
            TextEditCommand command = (TextEditCommand) obj;
            // Marks the command that is the same object as captured with " > " and pads every
            // other one with three spaces, so a list of these lines stays aligned.
            String marker = current == command ? " > " : "   ";
            String description;
            if (command instanceof CommitTextEdit) {
                StringBuilder builder = new StringBuilder("CommitTextCommand(text.length=");
                CommitTextEdit commitEdit = (CommitTextEdit) command;
                builder.append(commitEdit.content.text.length()).append(", newCursorPosition=");
                i = commitEdit.newCursorPosition;
                description = StringUtils.appendAndBuild(builder, i, ')');
            } else if (command instanceof SetComposingTextEdit) {
                StringBuilder builder = new StringBuilder("SetComposingTextCommand(text.length=");
                SetComposingTextEdit composingEdit = (SetComposingTextEdit) command;
                builder.append(composingEdit.content.text.length()).append(", newCursorPosition=");
                i = composingEdit.newCursorPosition;
                description = StringUtils.appendAndBuild(builder, i, ')');
            } else if (command instanceof DeleteSurroundingEdit) {
                description = ((DeleteSurroundingEdit) command).toString();
            } else if (command instanceof DeleteCodePointsEdit) {
                description = ((DeleteCodePointsEdit) command).toString();
            } else if (command instanceof ComposingRegionEdit) {
                description = ((ComposingRegionEdit) command).toString();
            } else if (command instanceof SelectionEdit) {
                description = ((SelectionEdit) command).toString();
            } else if (command instanceof FinishComposingEdit) {
                description = "FinishComposingTextCommand()";
            } else if (command instanceof DeleteAllEdit) {
                description = "DeleteAllCommand()";
            } else {
                // Commands of no known type fall back to their class's simple name, with a
                // placeholder when that name is null.
                String b = ClassRefs.of(command.getClass()).simpleName();
                description = "Unknown EditCommand: ".concat(b == null ? "{anonymous EditCommand}" : b);
            }
            obj = marker.concat(description);
        } else if (i == 9) {
            FontResolver fontResolver = (FontResolver) captured;
            FontRequest fontRequest = (FontRequest) obj;
            FontWeightSpec weight = fontRequest.weight;
            i = fontRequest.style;
            var synthesis = fontRequest.synthesis;
            var cacheKey = fontRequest.cacheKey;
            // Requests a font with the same weight, style, synthesis and cache key but a null
            // first argument, and returns only the value field of the resolved result.
            obj = fontResolver.resolve(new FontRequest(null, weight, i, synthesis, cacheKey)).value;
        } else if (i == 10) {
            LifecycleSource lifecycleSource = (LifecycleSource) captured;
            DisposeScope disposeScope2 = (DisposeScope) obj;
            DisposeAction action2 = new DisposeAction(7);
            action2.target = lifecycleSource;
            VarHandle.storeStoreFence();
            obj = action2;
        } else if (i == 11) {
            TrackedSource trackedSource = (TrackedSource) captured;
            DisposeScope disposeScope3 = (DisposeScope) obj;
            DisposeAction action3 = new DisposeAction(9);
            action3.target = trackedSource;
            VarHandle.storeStoreFence();
            obj = action3;
        } else if (i == 12) {
            DragScrollController controller = (DragScrollController) captured;
            // The drag delta arrives with the opposite sign from the one the controller uses, and
            // the result is negated back before returning.
            float floatValue = -(Float) obj;
            // A delta pointing where the controller cannot scroll is dropped to zero without
            // touching any state, so the caller sees nothing consumed. With the sign flipped, a
            // negative value scrolls forward and a positive one backward.
            if ((floatValue < 0.0f && !controller.canScrollForward()) || (floatValue > 0.0f && !controller.canScrollBackward())) {
                floatValue = 0.0f;
            } else {
                // Pending scroll must be within half a pixel on entry, because leftover pending
                // from an earlier drag would be counted twice.
                if (!(Math.abs(controller.pendingScroll) <= 0.5f)) {
                    StateChecks.illegalState("entered drag with non-zero pending scroll");
                }
                controller.dragging = true;
                float pending = controller.pendingScroll;
                float pendingSum = floatValue + pending;
                controller.pendingScroll = pendingSum;
                // Only a whole-pixel move is applied: for example, a pending sum of -2.3 rounds to
                // a delta of -2. Anything within half a pixel just waits in pendingScroll for the
                // next call.
                if (Math.abs(pendingSum) > 0.5f) {
                    i = Math.round(pendingSum);
                    // Tries to shift the existing measure result by the delta without a new layout
                    // pass; a null result means the shift cannot be done this way.
                    MeasureResult measureResult = ((MeasureResult) controller.layoutInfo.getValue()).copyWithScrollDelta(i, !controller.hasLookahead);
                    MeasureResult applied = measureResult;
                    if (measureResult != null) {
                        MeasureResult approach = controller.approachLayoutInfo;
                        if (approach != null) {
                            MeasureResult approachResult = approach.copyWithScrollDelta(i, true);
                            if (approachResult != null) {
                                controller.approachLayoutInfo = approachResult;
                            } else {
                                // If the approach layout cannot be shifted too, the main result is
                                // discarded as well, so the two are never left out of step.
                                applied = null;
                            }
                        }
                    }
                    if (applied != null) {
                        controller.applyMeasureResult(applied, controller.hasLookahead, true);
                        controller.remeasureTrigger.setValue(UnitValue.INSTANCE);
                        // The amount reported is pendingSum minus what is still pending
                        // afterwards, meaning the part the layout actually took up.
                        controller.notifyScrolled(pendingSum - controller.pendingScroll, applied);
                    } else {
                        // When shifting fails, a full remeasure is forced and listeners are told
                        // using the current layout info instead of a shifted copy.
                        Remeasurement remeasurement = controller.remeasurement;
                        if (remeasurement != null) {
                            remeasurement.forceRemeasure();
                        }
                        controller.notifyScrolled(f3 - controller.pendingScroll, controller.currentLayoutInfo());
                    }
                }
                // A pending amount still above half a pixel was not taken up; it is taken off the
                // returned value and reset, so the caller knows that part of the drag was not
                // used.
                if (!(Math.abs(controller.pendingScroll) <= 0.5f)) {
                    floatValue -= controller.pendingScroll;
                    controller.pendingScroll = 0.0f;
                }
            }
            obj = -floatValue;
        } else if (i == 13) {
            FilterFunction filter = (FilterFunction) captured;
            // A null filter accepts every value; label 27 does the same with a filter read from a
            // holder object.
            obj = filter != null ? filter.apply(obj) : Boolean.TRUE;
        } else if (i == 14) {
            LayerShape layerShape = (LayerShape) captured;
            LayerScope layerScope2 = (LayerScope) obj;
            layerScope2.getClass();
            layerScope2.setShape(layerShape);
            layerScope2.setClip(true);
            obj = UnitValue.INSTANCE;
        } else if (i == 15) {
            Context context = (Context) captured;
            DisposeScope disposeScope4 = (DisposeScope) obj;
            disposeScope4.getClass();
            // The named preferences are deleted on every call, while the registration below runs
            // only once per process because of the initialized flag.
            context.deleteSharedPreferences("mixflipmod");
            if (!XposedServiceState.initialized) {
                XposedServiceState.initialized = true;
                ServiceListener serviceListener = new ServiceListener();
                HashSet hashSet = ServiceRegistry.pendingServices;
                // Holding the set's lock while installing the listener means any service added
                // concurrently waits until the pending set has been drained.
                synchronized (hashSet) {
                    ServiceRegistry.listener = serviceListener;
                    if (!hashSet.isEmpty()) {
                        Iterator it2 = hashSet.iterator();
                        while (it2.hasNext()) {
                            try {
                                ServiceRecord serviceRecord = (ServiceRecord) it2.next();
                                IBinder iBinder = ((BinderService) serviceRecord.service).binder;
                                ServiceDeathRecipient deathRecipient = new ServiceDeathRecipient(1);
                                deathRecipient.target = serviceRecord;
                                VarHandle.storeStoreFence();
                                // Each binder gets a death recipient tied to its record before the
                                // listener hears about the binding.
                                iBinder.linkToDeath(deathRecipient, 0);
                                ServiceRegistry.listener.getClass();
                                ServiceListener.onServiceBound(serviceRecord);
                            } catch (Throwable t) {
                                Log.e("XposedServiceHelper", "registerListener", t);
                                it2.remove();
                            }
                        }
                        ServiceRegistry.pendingServices.clear();
                    }
                }
            }
            obj = new ScopeResult(2);
        } else if (i == 16) {
            PackageManager packageManager = (PackageManager) captured;
            AppEntry appEntry = (AppEntry) obj;
            appEntry.getClass();
            String packageName = appEntry.packageName;
            boolean present = false;
            // The "android" package counts as present without a lookup; any other name is present
            // only if getApplicationInfo returns without throwing.
            if (!packageName.equals("android")) {
                Object applicationInfo;
                try {
                    applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                } catch (Throwable t) {
                    applicationInfo = Utils.createFailure(t);
                }
                if (!(applicationInfo instanceof ResultFailure)) present = true;
            } else {
                present = true;
            }
            obj = present ? Boolean.TRUE : Boolean.FALSE;
        } else if (i == 17) {
            Cancellable cancellable = (Cancellable) captured;
            DisposeEvent disposeEvent = (DisposeEvent) obj;
            cancellable.cancel();
            obj = UnitValue.INSTANCE;
        } else if (i == 18) {
            PendingResult pendingResult = (PendingResult) captured;
            Throwable th3 = (Throwable) obj;
            pendingResult.resume(null);
            obj = UnitValue.INSTANCE;
        } else if (i == 19) {
            var captured2 = captured;
            String name = (String) obj;
            name.getClass();
            // Looks up the named element by reflection and reads its paint field; a missing
            // element, field or typeface leaves the matching part of the output as null.
            Object object = Utils.callMethod(captured2, "findElement", new Object[]{name});
            Object paintField = object != null ? Utils.getFieldValue(object, "mPaint") : null;
            Paint paint = paintField instanceof Paint ? (Paint) paintField : null;
            Boolean fakeBold = paint != null ? Boolean.valueOf(paint.isFakeBoldText()) : null;
            Integer weight = null;
            if (paint != null) {
                Typeface typeface = paint.getTypeface();
                if (typeface != null) {
                    weight = typeface.getWeight();
                }
            }
            // For example an element whose paint has fake bold off and a 700-weight typeface gives
            // "name:fakeBold=false,weight=700".
            obj = name + ":fakeBold=" + fakeBold + ",weight=" + weight;
        } else if (i == 20) {
            ((ValueHolder) captured).state.setValue((StateValue) obj);
            obj = UnitValue.INSTANCE;
        } else if (i == 21) {
            OffsetSpec offsetSpec = (OffsetSpec) captured;
            LayerScope layerScope3 = (LayerScope) obj;
            layerScope3.getClass();
            boolean vertical = offsetSpec.vertical;
            float offset = offsetSpec.offset;
            if (vertical) {
                layerScope3.setTranslationY(offset);
            } else {
                layerScope3.setTranslationX(offset);
            }
            layerScope3.setClip(true);
            obj = UnitValue.INSTANCE;
        } else if (i == 22) {
            NodeCollector nodeCollector = (NodeCollector) captured;
            TraversableNode traversableNode = (TraversableNode) obj;
            traversableNode.getClass();
            LayoutElement layoutElement = ((LayoutNodeTraversable) traversableNode).layoutElement;
            var list2 = (List) nodeCollector.collected;
            if (list2 != null) {
                list2.add(layoutElement);
            } else {
                // The list is created on first use only, so collected stays null until a node is
                // found.
                list2 = Lists.mutableListOf(new LayoutElement[]{layoutElement});
            }
            nodeCollector.collected = list2;
            // Skipping the subtree means descendants of a collected node are never visited, so
            // only the outermost matching nodes are gathered.
            obj = TraversalAction.SkipSubtreeAndContinueTraversal;
        } else if (i == 23) {
            AnimationTarget animationTarget = (AnimationTarget) captured;
            AnimatedValue animatedValue = (AnimatedValue) obj;
            animatedValue.getClass();
            // Copies the animated value's current float into the target's progress each time the
            // animation calls back.
            animationTarget.progress.set(((Number) animatedValue.getValue()).floatValue());
            obj = UnitValue.INSTANCE;
        } else if (i == 24) {
            ResumableTask resumableTask = (ResumableTask) captured;
            resumableTask.resume(obj);
            return UnitValue.INSTANCE;
        } else if (i == 25) {
            RecomposeScheduler scheduler = (RecomposeScheduler) captured;
            Throwable th4 = (Throwable) obj;
            // The completed job's throwable becomes the cause, so whatever inspects the shutdown
            // can trace why the effect job ended.
            CancellationException cancellationException = new CancellationException("Recomposer effect job completed");
            cancellationException.initCause(th4);
            // Reading runnerJob and changing the state are done under the same lock, so nothing
            // else can see a half-made shutdown.
            synchronized (scheduler.stateLock) {
                WorkJob runnerJob = scheduler.runnerJob;
                if (runnerJob != null) {
                    scheduler.stateFlow.setValue(SchedulerState.ShuttingDown);
                    runnerJob.cancel(cancellationException);
                    scheduler.workContinuation = null;
                    CompletionHandler completionHandler = new CompletionHandler(1);
                    completionHandler.receiver = scheduler;
                    completionHandler.argument = th4;
                    VarHandle.storeStoreFence();
                    runnerJob.invokeOnCompletion(completionHandler);
                } else {
                    // With no runner job, nothing is left to cancel; the scheduler is marked shut
                    // down directly and the cancellation kept as its close cause.
                    scheduler.closeCause = cancellationException;
                    scheduler.stateFlow.setValue(SchedulerState.ShutDown);
                }
            }
            obj = UnitValue.INSTANCE;
        } else if (i == 26) {
            EditCommandSink editCommandSink = (EditCommandSink) captured;
            editCommandSink.apply((TextEditCommand) obj);
            obj = UnitValue.INSTANCE;
        } else if (i == 27) {
            FilterFunction filter2 = ((FilterHolder) captured).filter;
            obj = filter2 != null ? filter2.apply(obj) : Boolean.TRUE;
        } else if (i == 28) {
            ScrollAccumulator accumulator = (ScrollAccumulator) captured;
            float floatValue2 = (Float) obj;
            IntValueState position = accumulator.position;
            // The remainder left from earlier calls is added back, so fractional moves add up over
            // calls instead of being lost.
            float target = position.getIntValue() + floatValue2 + accumulator.remainder;
            // For example, position 10, input 1.3, remainder 0.2 and maximum 20 give target =
            // 11.5, which is within range.
            float clamped = Utils.coerceIn(target, 0.0f, accumulator.maxPosition.getIntValue());
            boolean withinRange = false;
            if (target == clamped) {
                withinRange = true;
            }
            float delta = clamped - position.getIntValue();
            // Continuing that example, delta = 1.5 rounds to 2, position becomes 12 and remainder
            // becomes -0.5, and the full 1.3 is returned as consumed.
            i = Math.round(delta);
            position.setIntValue(position.getIntValue() + i);
            accumulator.remainder = delta - i;
            if (!withinRange) {
                // When clamping moved the target, only the distance up to the bound counts; with
                // position 10, input 2.7, remainder 0.2 and maximum 12, the result is 2.
                floatValue2 = delta;
            }
            obj = floatValue2;
        } else {
            ValueTransformer transformer = (ValueTransformer) captured;
            PackedValue packedValue = (PackedValue) obj;
            // Unpacks the argument, transforms it together with the transformer's origin and
            // extent, and boxes the outcome again.
            obj = PackedValue.box(transformer.transform(transformer.origin, packedValue.value, transformer.extent));
        }
        return obj;
    }
}
