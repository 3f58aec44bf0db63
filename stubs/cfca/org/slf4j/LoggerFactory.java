/*
 * Stand-in for the outside crypto library's bundled logging API (stubs/, see README): hands
 * every call on to SLF4J.
 */
package cfca.org.slf4j;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
	}
}
