/* Stand-in of the ln.imdb runtime, which is not this project's: only what enhanced classes, the example and the tests use. */
package ln.imdb.persistent;

import ln.imdb.txn.Transaction;

/**
 * Reads and writes the fields of a persistent object straight through its field accessors.
 */
public class DefaultPersistentObjectChangeManager {
    public Object getFieldValue(DefaultPersistentObject object, int index, Transaction transaction) {
        return object._ln_getFieldValue(index);
    }

    public void setFieldValue(DefaultPersistentObject object, int index, Object value, Transaction transaction) {
        object._ln_setFieldValue(index, value);
    }
}
