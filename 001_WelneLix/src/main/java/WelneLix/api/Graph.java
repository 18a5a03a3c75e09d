/*
 * Base for a graph whose run method does nothing unless overridden.
 */
package WelneLix.api;

public abstract class Graph {
	public void run() {};
}
