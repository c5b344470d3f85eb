package com.garsavio.ob.ocsipra;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Concurrent collection kept as a doubly linked list with a lock per node. Values are inserted at the front, and
 * the handle returned on insertion allows the entry to be removed later.
 */
public class TwoLockQueue<V> extends AbstractCollection<V> {

    public interface Handle<V> {
        /**
         * Get the value of the entry.
         *
         * @return the value
         */
        public V getValue();

        /**
         * Remove the entry.
         *
         * @return true if the entry was in the queue and has been removed, otherwise false.
         */
        public boolean remove();

        /**
         * Check whether the node has been removed ({@link #remove()} or
         * {@code java.util.Collection.remove()}).
         *
         * @return true if the node has been removed.
         */
        public boolean isRemoved();
    }

    /**
     * Each node is its own lock. Locks are always taken in list order, from head towards tail, so
     * two threads can never wait on each other in a cycle.
     */
    protected class Node extends ReentrantLock implements Handle<V> {
        protected final V value;
        protected Node next;
        protected Node prev;
        protected boolean removed; // protected by lock

        Node(V value) {
            this.value = value;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public boolean remove() {
            return unlink(this);
        }

        @Override
        public boolean isRemoved() {
            return removed;
        }
    }

    /**
     * Head and tail are sentinels that are never unlinked. Because of that, every real node always
     * has non-null prev and next links.
     */
    public TwoLockQueue() {
        head.next = tail;
        tail.prev = head;
    }

    @Override
    public boolean add(V value) {
        insert(value);
        return true;
    }

    @Override
    public Iterator<V> iterator() {
        return new NodeIterator();
    }

    /**
     * Walks hand-over-hand and skips nodes that are marked removed. Changes made during the walk
     * may or may not be seen.
     */
    protected class NodeIterator implements Iterator<V> {
        private Node current;
        private Node lastReturned;

        NodeIterator() {
            head.lock();
            try {
                current = head.next;
                lastReturned = null;
            } finally {
                head.unlock();
            }
        }

        @Override
        public boolean hasNext() {
            return current != tail;
        }

        /**
         * The value is taken before locking; it is final, so this is allowed. A node removed after
         * hasNext() is still returned once.
         */
        @Override
        public V next() {
            if (current == tail) throw new NoSuchElementException();
            V value = current.value;
            lastReturned = current;
            current.lock();
            try {
                /*
                 * Slide over to next node. Need to re-check for last
                 * node, since the current node may have been removed
                 * after we returned it.
                 */
                Node p;
                for (; ; ) {
                    p = current.next;
                    // The next node is locked before the current one is released, so the link
                    // being followed cannot be cut mid-step. After the loop only p is held, and
                    // the finally block releases it.
                    p.lock();
                    current.unlock();
                    if (p == tail || !p.removed) break;
                    current = p;
                }
                current = p;
            } finally {
                current.unlock();
            }
            return value;
        }

        @Override
        public void remove() {
            if (lastReturned == null) throw new IllegalStateException();
            lastReturned.remove();
            lastReturned = null;
        }
    }

    /**
     * Current number of elements
     */
    protected final AtomicInteger count = new AtomicInteger();

    /**
     * Head of linked list.
     * Invariant: head.value == null
     * Invariant: head.next connects to the beginning of the queue (or equals tail if queue is empty)
     */
    protected final Node head = new Node(null);

    /**
     * Tail of linked list.
     * Invariant: tail.prev connects to the end of the queue (or equals head if queue is empty)
     * Invariant: tail.value == null
     */
    protected final Node tail = new Node(null);

    /**
     * Inserts the specified value at the front of this queue.
     * As the queue is unbounded, this method will never block.
     *
     * @throws NullPointerException if the specified value is null
     */
    public Handle<V> insert(V value) {
        // Nulls are rejected because contains() and remove(Object) call value.equals() on every
        // real node.
        if (value == null) throw new NullPointerException();
        head.lock();
        try {
            Node first = head.next;
            // Both neighbours of the insertion point are locked, head before first.
            first.lock();
            try {
                Node node = new Node(value);
                node.next = first;
                first.prev = node;
                head.next = node;
                node.prev = head;
                count.incrementAndGet();

                return node;
            } finally {
                first.unlock();
            }
        } finally {
            head.unlock();
        }
    }

    /**
     * Returns false if the node is already removed, so removing twice decrements the count only
     * once.
     */
    protected boolean unlink(final Node node) {
        for (; ; ) {
            Node p;
            node.lock();
            try {
                if (node.removed) {
                    return false;
                }
                // prev is read under the node's lock, but that lock is then released: prev must be
                // locked before node to keep list order.
                p = node.prev;
            } finally {
                node.unlock();
            }

            p.lock();
            try {
                // prev may have changed or been removed while no lock was held. The link is
                // re-checked after locking it, and the loop retries otherwise.
                if (!p.removed && p.next == node) {
                    node.lock();
                    try {
                        Node n = node.next;
                        n.lock();
                        try {
                            // disconnect this node
                            p.next = n;
                            n.prev = p;
                            node.removed = true;

                            // count is updated outside the structural change, so size() can
                            // briefly disagree with a concurrent traversal.
                            count.decrementAndGet();

                            return true;
                        } finally {
                            n.unlock();
                        }
                    } finally {
                        node.unlock();
                    }
                }
                // retry
            } finally {
                p.unlock();
            }
        }
    }

    /**
     * Gets the head of the queue.
     * Returns null immediately if the queue is empty.
     */
    public V peek() {
        head.lock();
        try {
            return head.next.value;
        } finally {
            head.unlock();
        }
    }

    /**
     * Removes the head of the queue.
     * <p>Returns null immediately if the queue is empty.
     */
    public V poll() {
        head.lock();
        try {
            Node first = head.next;
            // An empty queue has head.next == tail. The sentinel must not be unlinked.
            if (first != tail) {
                first.lock();
                try {
                    Node n = first.next;
                    n.lock();
                    try {
                        head.next = n;
                        n.prev = head;
                        first.removed = true;

                        count.decrementAndGet();

                        return first.value;
                    } finally {
                        n.unlock();
                    }
                } finally {
                    first.unlock();
                }
            }
            return null; // queue was empty
        } finally {
            head.unlock();
        }
    }

    @Override
    public int size() {
        return count.get();
    }

    @Override
    public void clear() {
        head.lock();
        try {
            Node node = head.next;
            node.lock();
            try {
                // Head stays locked throughout, so inserts wait. Each node is marked removed so
                // that a concurrent unlink() on its handle returns false.
                while (node != tail) {
                    Node n = node.next;
                    n.lock();
                    head.next = n;
                    n.prev = head;
                    node.removed = true;
                    node.unlock();
                    node = n;
                    count.decrementAndGet();
                }
            } finally {
                // When the loop ends, node is tail, which is still locked.
                node.unlock();
            }
        } finally {
            head.unlock();
        }
    }

    @Override
    public boolean contains(Object value) {
        Node prev = head;
        prev.lock();
        try {
            for (Node node = prev.next; node != tail; node = node.next) {
                // Compares before taking the node's lock. Values are final, so reading one
                // unlocked is allowed.
                if (node.value.equals(value)) return true;
                node.lock();
                prev.unlock();
                prev = node;
            }
            return false;
        } finally {
            prev.unlock();
        }
    }

    @Override
    public boolean remove(Object value) {
        Node prev = head;
        prev.lock();
        try {
            for (Node node = prev.next; node != tail; node = node.next) {
                // Removes only the first match from the front, which is the most recently inserted
                // equal value.
                if (node.value.equals(value)) {
                    node.lock();
                    try {
                        Node n = node.next;
                        n.lock();
                        try {
                            prev.next = n;
                            n.prev = prev;
                            node.removed = true;
                        } finally {
                            n.unlock();
                        }

                        count.decrementAndGet();

                        return true;
                    } finally {
                        node.unlock();
                    }
                }

                node.lock();
                prev.unlock();
                prev = node;
            }
            return false;
        } finally {
            prev.unlock();
        }
    }
}
