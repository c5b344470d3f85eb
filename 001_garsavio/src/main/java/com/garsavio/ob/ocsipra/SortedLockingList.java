/*
 * Keeps values ordered by the comparator in TwoLockQueue's linked nodes between the head and tail
 * sentinels. It uses hand-over-hand locking: a thread locks the next node before releasing the one
 * it holds, so threads can work on different parts of the list at once. contains and remove stop
 * as soon as they meet a value greater than the argument.
 */
package com.garsavio.ob.ocsipra;

import java.util.Comparator;

public class SortedLockingList<V> extends TwoLockQueue<V> {

    protected final Comparator<? super V> comparator;

    public SortedLockingList(Comparator<? super V> comparator) {
        this.comparator = comparator;
    }


    public Handle<V> insert(V x) {
        if (x == null) throw new NullPointerException();
        Node pred = head;
        pred.lock();
        try {
            // Stops at the first node not less than x, so a new value goes before existing equal
            // ones. In 1,3,3, inserting 3 places it between 1 and the first 3.
            for (Node p = pred.next; p != tail && comparator.compare(p.value, x) < 0; p = p.next) {
                p.lock();          // Crab lock next
                pred.unlock();     // Unlock pred
                pred = p;          // p was from pred
            }
            
            Node node = new Node(x);
            Node succ = pred.next;
            // The successor, which may be the tail, is locked too, so its prev link changes only
            // while both neighbours are held.
            succ.lock();
            try {
                node.prev = pred;
                pred.next = node;
                node.next = succ;
                succ.prev = node;
            }
            finally {
                succ.unlock();
            }
            // Incremented while pred is still locked, after the links are complete.
            count.incrementAndGet();
            return node;
        }
        finally {
            pred.unlock();
        }
    }

    public boolean contains(Object x) {
        Node pred = head;
        pred.lock();
        try {
            for (Node p = pred.next; p != tail; ) {
                // The unchecked cast means a wrong argument type surfaces as a ClassCastException
                // from the comparator.
                int cmp = comparator.compare(p.value, (V)x);
                if (cmp > 0)
                    return false;
                 if (cmp == 0)
                     return true;

                p.lock();          // Crab lock next
                pred.unlock();     // Unlock pred
                pred = p;          // p was from pred
                p = p.next;
            }
            return false;
        }
        finally {
            pred.unlock();
        }
    }

    public boolean remove(Object x) {
        Node pred = head;
        pred.lock();
        try {
            for (Node p = pred.next; p != tail; ) {
                int cmp = comparator.compare(p.value, (V)x);
                if (cmp > 0)
                    return false;
                 // With duplicates, only the first equal node is unlinked.
                 if (cmp == 0) {
                     // found the node to remove
                    p.lock();
                    try {
                        Node succ = p.next;
                        // pred, p and succ are all held while the links change, so no thread
                        // holding any of them sees a half-unlinked node.
                        succ.lock();
                        try {
                             pred.next = succ;
                             succ.prev = pred;
                             // Marks p as unlinked; its own next and prev are left as they were.
                             p.removed = true;
                        }
                        finally {
                            succ.unlock();
                        }
                    }
                    finally {
                        p.unlock();
                    }
                    count.decrementAndGet();
                    return true;
                 }

                p.lock();          // Crab lock next
                pred.unlock();     // Unlock pred
                pred = p;          // p was from pred
                p = p.next;
            }
            return false;
        }
        finally {
            pred.unlock();
        }
    }
}
