package braritec.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Per fare callback di un oggetto generico con string x parametro.
 */
public class CallbackInvoker {

	private final String methodName;

	private final Object target;

	/**
	 * Costruttore.
	 * 
	 * @param target
	 *            oggetto su cui invocare il metodo
	 * @param name
	 *            nome del metodo
	 */
	public CallbackInvoker(final Object target, final String name) {
		methodName = name;
		this.target = target;
	}

	/**
	 * Esegue una callback.
	 * 
	 * @return stringa di output
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String invoke() {
		// Errors come back as text, never thrown; exceptions raised by the target arrive wrapped
		// in InvocationTargetException.
		try {
			final Class clazz = target.getClass();
			// getMethod finds only public methods with no arguments, inherited ones included;
			// their return value is discarded.
			final Method method = clazz.getMethod(methodName);
			method.invoke(target);

			return "FP: OK.";
		} catch (final NoSuchMethodException e) {
			return "Errore finalizzazione No Method: " + e.getMessage();
		} catch (final IllegalAccessException e) {
			return "Illegal access ex " + e.getMessage();
		} catch (final InvocationTargetException e) {
			return "invocation target excelpio " + e.getMessage();
		}
	}
}
