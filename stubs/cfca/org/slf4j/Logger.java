/*
 * Stand-in for the outside crypto library's bundled logging API (stubs/, see README): hands
 * every call on to SLF4J.
 */
package cfca.org.slf4j;

/**
 * A trailing Throwable among the arguments is logged as the exception, as SLF4J does.
 */
public final class Logger {

	private final org.slf4j.Logger delegate;

	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	public boolean isInfoEnabled() {
		return delegate.isInfoEnabled();
	}

	public void info(String format, Object... arguments) {
		delegate.info(format, arguments);
	}

	public void error(String format, Object... arguments) {
		delegate.error(format, arguments);
	}
}
