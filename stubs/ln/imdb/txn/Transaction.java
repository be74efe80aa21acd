/* Stand-in of the ln.imdb runtime, which is not this project's: only what enhanced classes, the example and the tests use. */
package ln.imdb.txn;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;

/**
 * One transaction for all threads, which keeps the swapped values in memory.
 */
public class Transaction {
    private static final Transaction CURRENT = new Transaction();

    private final Map<DefaultPersistentObject, Map<Integer, Data>> swapData = new WeakHashMap<>();

    public static Transaction current() {
        return CURRENT;
    }

    public synchronized Data readSwapData(DefaultPersistentObject object, int index) {
        return swapData.getOrDefault(object, Map.of()).get(index);
    }

    public synchronized void writeSwapData(DefaultPersistentObject object, int index, Data data) {
        swapData.computeIfAbsent(object, o -> new HashMap<>()).put(index, data);
    }
}
