/*
 * Runs one of three steps, chosen by kind, as a resumable task. Kind 0 gives a ClassifierHost a
 * new SessionHolder when it has none. Kind 1 hands out the current holder as a SessionHandle and
 * clears it. Both launch an EmitTask on the host's flow when the host has one. Kind 2 opens a
 * TextClassifier session for a SessionRequest. invoke builds a fresh copy through create, bound to
 * the given continuation, and runs its invokeSuspend.
 */
package unnamed;

import android.content.Context;
import android.view.textclassifier.TextClassificationContext;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;

public final class TextSessionTask extends LambdaTask implements BinaryFunction {

    /**
     * kind selects the branch in create, invoke and invokeSuspend. It also fixes the type owner is
     * cast to: ClassifierHost for 0 and 1, SessionRequest otherwise.
     */
    public final int kind;
    public final Object owner;

    public TextSessionTask(Object obj, TaskContinuation continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final TaskContinuation create(TaskContinuation continuation, Object obj) {
        // Any kind other than 0 or 1 is handled as kind 2.
        switch (this.kind) {
            case 0:
                return new TextSessionTask((ClassifierHost) this.owner, continuation, 0);
            case 1:
                return new TextSessionTask((ClassifierHost) this.owner, continuation, 1);
            default:
                return new TextSessionTask((SessionRequest) this.owner, continuation, 2);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        UnitResult unit = UnitResult.INSTANCE;
        TaskScope scope = (TaskScope) obj;
        TaskContinuation continuation = (TaskContinuation) obj2;
        switch (this.kind) {
            case 0:
                ((TextSessionTask) create(continuation, scope)).invokeSuspend(unit);
                return unit;
            case 1:
                ((TextSessionTask) create(continuation, scope)).invokeSuspend(unit);
                return unit;
            default:
                return ((TextSessionTask) create(continuation, scope)).invokeSuspend(unit);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        UnitResult unit = UnitResult.INSTANCE;
        SuspendState suspended = SuspendState.COROUTINE_SUSPENDED;

        switch (this.kind) {
            case 0: {
                // Rejects a failed resume value before any work is done; the same guard opens each
                // branch.
                ReflectionHelper.throwOnFailure(obj);
                ClassifierHost classifierHost = (ClassifierHost) this.owner;
                // An existing session is kept, so repeating kind 0 creates no second holder. The
                // new holder is stored even when there is no flow to emit on.
                if (classifierHost.session == null) {
                    SessionHolder sessionHolder = new SessionHolder();
                    SessionFlow sessionFlow = classifierHost.flow;
                    if (sessionFlow != null) {
                        Launchers.launch(classifierHost.scope(), null, new EmitTask(sessionFlow, sessionHolder, null, 0), 3);
                    }
                    classifierHost.session = sessionHolder;
                }
                break;
            }
            case 1: {
                ReflectionHelper.throwOnFailure(obj);
                ClassifierHost classifierHost = (ClassifierHost) this.owner;
                SessionHolder sessionHolder = classifierHost.session;
                if (sessionHolder != null) {
                    SessionHandle sessionHandle = new SessionHandle(sessionHolder);
                    SessionFlow sessionFlow = classifierHost.flow;
                    if (sessionFlow != null) {
                        Launchers.launch(classifierHost.scope(), null, new EmitTask(sessionFlow, sessionHandle, null, 1), 3);
                    }
                    // Clearing the field after emitting lets a later kind-0 step create a fresh
                    // holder; when no session is present, nothing is emitted.
                    classifierHost.session = null;
                }
                break;
            }
            default: {
                ReflectionHelper.throwOnFailure(obj);
                SessionRequest request = (SessionRequest) this.owner;
                Context context = request.context;
                TextViewKind viewKind = request.kind;
                Object systemService = context.getSystemService(TextClassificationManager.class);
                String widgetType;
                // The view kind's ordinal picks the widget type: 0 gives "edittext", 1 gives
                // "textview", and any other ordinal is unreachable.
                switch (viewKind.ordinal()) {
                    case 0:
                        widgetType = "edittext";
                        break;
                    case 1:
                        widgetType = "textview";
                        break;
                    default:
                        Preconditions.unreachable();
                        return null;
                }
                TextClassificationContext textClassificationContext = new TextClassificationContext.Builder(context.getPackageName(), widgetType).build();

                TextClassifier classifier = ((TextClassificationManager) systemService).createTextClassificationSession(textClassificationContext);
                // The session is both stored on the request and returned; that returned value is
                // what kind 2's invoke passes back.
                request.classifier = classifier;
                return classifier;
            }
        }

        return unit;
    }
}
