/*
 * Callback contract for async work: execute, post-process, and pass key-value parameters.
 */
package co.mimezo.AndroidPhone;

public interface NiAsyncTask {
	abstract void PostExecute();

	abstract Object asyncExecute();

	abstract Object getParam(String key);

	abstract void setParam(String key, Object value);
}
