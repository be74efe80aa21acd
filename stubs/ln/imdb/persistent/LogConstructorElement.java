/* Stand-in of the ln.imdb runtime, which is not this project's: only what enhanced classes, the example and the tests use. */
package ln.imdb.persistent;

public class LogConstructorElement {
}
