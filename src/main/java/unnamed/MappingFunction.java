/*
 * Implements Function with two behaviors chosen by kind. Kind 0 treats the input as a String and
 * passes it to a remote call through the proxy in arg. Any other kind wraps the input in a
 * FeatureWrapper.
 */
package unnamed;

import android.os.RemoteException;

import java.util.function.Function;

public final class MappingFunction implements Function {
    public final int kind;
    public Object arg;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    public final Object apply(Object input) {
        switch (this.kind) {
            case 0: {
                Object inputStr = (String) input;
                RemoteServiceProxy receiver = (RemoteServiceProxy) this.arg;
                receiver.getClass();
                try {
                    // A RemoteException whose cause is an UnsupportedOperationException rethrows
                    // that cause unchanged. Every other RemoteException is wrapped in
                    // RemoteCallException, so callers see only unchecked exceptions.
                    return ServiceCalls.call(receiver, (String) inputStr);
                } catch (RemoteException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof UnsupportedOperationException) {
                        throw (UnsupportedOperationException) cause;
                    }
                    throw new RemoteCallException(e);
                }
            }
            default: {
                Object inputFx = (ExtensionFeature) input;
                ExtensionFeature domain = (ExtensionFeature) this.arg;
                // arg must be non-null here even though only the input is wrapped, because
                // getClass throws on null.
                domain.getClass();
                return new FeatureWrapper((ExtensionFeature) inputFx);
            }
        }
    }
}
