/* Stand-in of the ln.imdb runtime, which is not this project's: only what enhanced classes, the example and the tests use. */
package ln.base_collection;

public @interface IMDBOption {
    boolean makePersistent() default true;

    boolean ignore() default false;

    boolean createdManually() default false;
}
