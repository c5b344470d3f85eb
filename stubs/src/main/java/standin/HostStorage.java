/*
 * Stand-in for the SLEE container's replicated storage facility: storages kept in memory and shared
 * by every host in this JVM, which is how they reach a fail-over node. Only what the
 * ReplicatedStorage interfaces offer: retrieving and removing entries.
 */
package standin;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageFacility;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class HostStorage implements ReplicatedStorageFacility {
    private static final Map<String, Map<ByteBuffer, byte[]>> STORAGES = new ConcurrentHashMap<>();

    public ReplicatedStorage getReplicatedStorage(String name) {
        Map<ByteBuffer, byte[]> entries = STORAGES.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
        return key -> {
            ByteBuffer k = ByteBuffer.wrap(key.getData().clone());
            byte[] value = entries.get(k);
            return value == null ? null : new ReplicatedStorage.Entry() {
                public byte[] getValue() {
                    return value;
                }

                public void remove() {
                    entries.remove(k, value);
                }
            };
        };
    }
}
