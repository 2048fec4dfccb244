/*
 * Coroutine exception handler that, on API 26 and 27, passes a failure to the calling thread's
 * uncaught-exception pre-handler, which it reaches through reflection on Thread. handleException
 * asks findPreHandler for the method. findPreHandler does the reflective lookup once and caches
 * the outcome in a volatile field. Because the instance itself is the initial marker, a null
 * outcome can be cached too, so a missing method is not looked up again. Outside those API levels,
 * or when there is no handler, nothing happens here.
 */
package app.threading;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds this instance until the lookup has run, then the found method or null
    private volatile Object _preHandler;

    public PreHandlerExceptionHandler() {
        super(CoroutineExceptionHandler.Key);
        _preHandler = this;
    }

    private Method findPreHandler() {
        Object method = _preHandler;
        // Any value other than the marker is a cached outcome, and that outcome may be null.
        if (method != this) {
            return (Method) method;
        }
        boolean publicStatic = false;
        Object found;
        try {
            method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
            // Only a public static method qualifies, because invoke later passes a null receiver.
            if (Modifier.isPublic(((Method) method).getModifiers()) && Modifier.isStatic(((Method) method).getModifiers())) {
                publicStatic = true;
            } else
                publicStatic = false;
        }
        catch (Throwable throwable) {
            // Any lookup failure, such as the method being absent, counts as no pre-handler.
            method = null;
        }
        found = method;
        if (!publicStatic) {
            found = null;
        }
        _preHandler = found;
        return (Method) found;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable throwable) {
        int sdk = Build.VERSION.SDK_INT;
        // Only on API 26 and 27 the exception is passed to the thread's pre-handler
        if (Build.VERSION_CODES.O <= sdk && sdk < Build.VERSION_CODES.P) {
            Method method = findPreHandler();
            Object result;
            if (method != null) {
                try {
                    result = method.invoke(null, new Object[0]);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // The Kotlin interface declares no checked exceptions: the failure goes on unchecked.
                    throw new RuntimeException(e);
                }
            } else {
                result = null;
            }
            Thread.UncaughtExceptionHandler handler;
            // instanceof is false for null, so a null result also skips the call.
            if (result instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) result;
            } else {
                handler = null;
            }
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }
}
