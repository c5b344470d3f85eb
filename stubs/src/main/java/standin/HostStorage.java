/*
 * Stand-in for the SLEE container's replicated storage facility: storages kept in memory and shared
 * by every host in this JVM, which is how they reach a fail-over node. Only what the
 * ReplicatedStorage interfaces offer: creating, retrieving, updating and removing entries. Writes
 * apply at once; as in a container's storage, a transaction that creates or retrieves an entry
 * holds it until the transaction ends, and another transaction waits for it (at most LOCK_WAIT).
 */
package standin;

import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorage;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageException;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageFacility;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.slee.transaction.SleeTransactionManager;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

final class HostStorage implements ReplicatedStorageFacility {
    private static final long LOCK_WAIT = 10000;
    private static final Map<String, Map<ByteBuffer, byte[]>> STORAGES = new ConcurrentHashMap<>();
    /** The transaction that holds each entry, of any storage and host. */
    private static final Map<Held, Transaction> HOLDERS = new HashMap<>();

    private record Held(String storage, ByteBuffer key) {
    }

    private final SleeTransactionManager transactions;

    HostStorage(SleeTransactionManager transactions) {
        this.transactions = transactions;
    }

    public ReplicatedStorage getReplicatedStorage(String name) {
        Map<ByteBuffer, byte[]> entries = STORAGES.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
        return new ReplicatedStorage() {
            public Entry retrieve(Key key) throws ReplicatedStorageException {
                ByteBuffer k = ByteBuffer.wrap(key.getData().clone());
                hold(new Held(name, k));
                byte[] value = entries.get(k);
                return value == null ? null : new HostEntry(entries, k, value);
            }

            public Entry create(Key key, byte[] value) throws ReplicatedStorageException {
                ByteBuffer k = ByteBuffer.wrap(key.getData().clone());
                hold(new Held(name, k));
                entries.put(k, value.clone());
                return new HostEntry(entries, k, value.clone());
            }
        };
    }

    /** Holds the entry for the current transaction, if there is one, once no other holds it. */
    private void hold(Held k) throws ReplicatedStorageException {
        Transaction tx;
        try {
            tx = transactions.getTransaction();
        } catch (Exception e) {
            throw new ReplicatedStorageException("no transaction state: " + e);
        }
        if (tx == null) return;
        boolean first;
        synchronized (HOLDERS) {
            long end = System.currentTimeMillis() + LOCK_WAIT;
            for (Transaction holder; (holder = HOLDERS.get(k)) != null && holder != tx;) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new ReplicatedStorageException("entry held by another transaction");
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ReplicatedStorageException("interrupted waiting for an entry");
                }
            }
            first = !HOLDERS.containsValue(tx);
            HOLDERS.put(k, tx);
        }
        if (first) {
            try {
                tx.registerSynchronization(new Synchronization() {
                    public void beforeCompletion() {
                    }

                    public void afterCompletion(int status) {
                        synchronized (HOLDERS) {
                            HOLDERS.values().removeIf(holder -> holder == tx);
                            HOLDERS.notifyAll();
                        }
                    }
                });
            } catch (Exception e) {
                synchronized (HOLDERS) {
                    HOLDERS.remove(k, tx);
                    HOLDERS.notifyAll();
                }
                throw new ReplicatedStorageException("transaction cannot hold the entry: " + e);
            }
        }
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
