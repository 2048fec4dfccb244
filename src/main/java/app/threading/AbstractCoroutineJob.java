/*
 * Abstract main-thread coroutine dispatcher that also implements Delay; subclasses must use the
 * public constructor that takes a DefaultConstructorMarker.
 */
package app.threading;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class AbstractCoroutineJob extends MainCoroutineDispatcher implements Delay {
    private AbstractCoroutineJob() {
    }

    public AbstractCoroutineJob(DefaultConstructorMarker marker) {
        this();
    }
}
