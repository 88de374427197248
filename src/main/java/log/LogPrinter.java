package log;

public interface LogPrinter {

	/**
	 * LogController passes the formatted line as message, the module name as tag, and the caller's
	 * raw text as rawMessage.
	 */
	void print(String message, int level, String tag, String rawMessage);
}
