/* Stand-in of the ln.imdb runtime, which is not this project's: only what enhanced classes, the example and the tests use. */
package ln.imdb.persistent;

import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * The superclass of enhanced persistent classes. It has no managed fields: the enhanced subclasses
 * override the field accessors.
 */
public class DefaultPersistentObject implements PersistentObject {
    private static final DefaultPersistentObjectChangeManager CHANGE_MANAGER = new DefaultPersistentObjectChangeManager();

    public DefaultPersistentObject() {
    }

    public DefaultPersistentObject(LogConstructorElement element) {
    }

    public DefaultPersistentObject(InstanceConstructorElement element) {
    }

    public DefaultPersistentObjectChangeManager _ln_getChangeManager(Transaction transaction) {
        return CHANGE_MANAGER;
    }

    public int _ln_getFieldCount() {
        return 0;
    }

    public Object _ln_getFieldValue(int index) {
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object value) {
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * The runtime registers the domain id of a new DomainIdentifiable here; the stand-in has no
     * domain ids.
     */
    public void handleDomainID() {
    }
}
