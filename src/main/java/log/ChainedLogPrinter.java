/*
 * Base for printers that pass each line on to an optional next printer.
 */
package log;

public abstract class ChainedLogPrinter implements LogPrinter {

	protected LogPrinter next;
}
