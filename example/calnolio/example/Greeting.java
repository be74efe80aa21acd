/*
 * Declares the one-method interface that Person's greeting lambdas implement, marked persistent
 * for the enhancer.
 */
package calnolio.example;

import ln.imdb.Persistent;

/**
 * A persistent functional interface: the enhancer replaces its lambdas in persistent classes by
 * generated classes.
 */
@Persistent
public interface Greeting {
    String greet(String other);
}
