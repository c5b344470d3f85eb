/*
 * Stand-in for the SLEE container's replicated storage facility: storages kept in memory and shared
 * by every host in this JVM, which is how they reach a fail-over node. Only what the
 * ReplicatedStorage interfaces offer: creating, retrieving, updating and removing entries, each at
 * once (no transaction holds them back).
 */
package standin;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageException;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageFacility;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class HostStorage implements ReplicatedStorageFacility {
    private static final Map<String, Map<ByteBuffer, byte[]>> STORAGES = new ConcurrentHashMap<>();

    public ReplicatedStorage getReplicatedStorage(String name) {
        Map<ByteBuffer, byte[]> entries = STORAGES.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
        return new ReplicatedStorage() {
            public Entry retrieve(Key key) {
                ByteBuffer k = ByteBuffer.wrap(key.getData().clone());
                byte[] value = entries.get(k);
                return value == null ? null : new HostEntry(entries, k, value);
            }

            public Entry create(Key key, byte[] value) {
                ByteBuffer k = ByteBuffer.wrap(key.getData().clone());
                entries.put(k, value.clone());
                return new HostEntry(entries, k, value.clone());
            }
        };
    }

    /** An entry as it was read; an update or removal applies only while nobody removed it. */
    private static final class HostEntry implements ReplicatedStorage.Entry {
        private final Map<ByteBuffer, byte[]> entries;
        private final ByteBuffer key;
        private byte[] value;

        HostEntry(Map<ByteBuffer, byte[]> entries, ByteBuffer key, byte[] value) {
            this.entries = entries;
            this.key = key;
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }

        public void setValue(byte[] value) throws ReplicatedStorageException {
            if (entries.replace(key, value.clone()) == null) throw new ReplicatedStorageException("entry was removed: " + key);
            this.value = value.clone();
        }

        public void remove() {
            entries.remove(key);
        }
    }
}
