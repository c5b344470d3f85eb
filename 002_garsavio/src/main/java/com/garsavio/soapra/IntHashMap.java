package com.garsavio.soapra;

import java.lang.reflect.Array;

/**
 * Provides a hashtable-based mapping from int value keys to
 * an object reference value.
 */
public final class IntHashMap
{
    /**
     * Implements a single entry in the table, that is a mapping
     * from a key to a value.
     */
    private static final class HashEntry
    {

        /**
         * Constructs a new mapping from the key to the value.
         * Initialize in use to true.
         */
        HashEntry(int key, Object value)
        {
            this.key = key;
            this.inUse = true;
            this.value = value;
        }

        @Override
        public String toString()
        {
            // Unused entries print wrapped in asterisks.
            String stringValue = null;
            if(inUse)
            {
                stringValue = Integer.toString(key);
            }
            else
            {
                stringValue = "*" + Integer.toString(key) + "*";
            }

            return stringValue;
        }

        int key;
        boolean inUse;
        Object value;
        HashEntry next;
    } // end of HashEntry class


    /**
     * Constructs a new HashTable with a default size  
     */
    public IntHashMap()
    {
        this(DEFAULT_CAPACITY);
    }
    
    /**
     * Constructs a new HashTable with a custom size  
     */
    public IntHashMap(int size)
    {
        // size must be at least 1, because every lookup takes the key modulo the table length.
        mArray = newTable(size);
    }

    /**
     * Adds a new mapping to this table.
     * @param key the key to store
     * @param value the value to store
     */
    public void put(int key, Object value)
    {
        // The chain is walked until the first unused entry or the tail. An unused entry is
        // refilled in place instead of allocating.
        int index = Math.abs(key) % mArray.length;
        HashEntry newEntry = null;
        HashEntry entry = mArray[index];

        // An existing live mapping for the key has its value replaced.
        for(HashEntry existing = entry; existing != null; existing = existing.next)
        {
            if(existing.inUse && existing.key == key)
            {
                existing.value = value;
                return;
            }
        }

        if(entry == null)
        {
            newEntry = obtainEntry(key, value);

            //add to beginning
            mArray[index] = newEntry;
        }
        else
        {
            //if entry not null then there is a collision
            //so walk down linked list until we get to the end

            HashEntry endOfList = null;
            HashEntry curEntry = entry;
            
            // Keep looking for an unused entry to recycle.
            while(curEntry.inUse && curEntry.next != null)
            {
                curEntry = curEntry.next;
            }
            endOfList = curEntry;

            //If we reach an entry that is not in use, reuse it
            if(endOfList.inUse == false)
            {
                endOfList.key = key;
                endOfList.value = value;
                endOfList.inUse = true;
            }
            else
            {
                newEntry = obtainEntry(key, value);
            
                //add to end of list
                endOfList.next = newEntry;
            }
        }

        //if twice mCurrentSize is greater than size of mArray,
        //then call rehash()
        mCurrentSize++;
        // The table grows once entries exceed half its slots. For example, with the default 11,
        // the sixth put gives 12 > 11 and grows it to nextPrime(22) = 23.
        if((mCurrentSize * 2) > mArray.length)
        {
            rehash();
        }
    }

    /**
     * Increase size of hashtable to prevent clustering.
     * The hash positions of all existing values is recalculated.
     */
    private void rehash()
    {

        //save old reference
        HashEntry[] oldArray = mArray;

        //resize array to next prime number
        mArray = newTable(nextPrime((2 * oldArray.length)));

        // The count is rebuilt from live entries only, and unused ones are moved to the free list.
        mCurrentSize = 0;

        //for each HashEntry on old array, add to current
        //mArray
        for(int i = 0; i < oldArray.length; i++)
        {
            HashEntry entry = oldArray[i];
            HashEntry next = null;

            while(entry != null)
            {
                //save reference to next object
                next = entry.next;

                if(entry.inUse)
                {
                    int index = Math.abs(entry.key) % mArray.length;
                    // Live entries are prepended to their new bucket, so chain order is not
                    // preserved.
                    entry.next = mArray[index];
                    mArray[index] = entry;
                    mCurrentSize++;
                }
                else
                {
                    recycleEntry(entry);
                }

                entry = next;
            }
        }
    }

    /**
     * Removes a mapping from this table.
     * @param key the key whose mapping is to be removed
     * @return The mapping that was removed or null if no mapping existed.
     */
    public Object remove(int key)
    {
        int index = Math.abs(key) % mArray.length;
        HashEntry entry = mArray[index];

        while(entry != null)
        {
            if(entry.inUse && entry.key == key)
            {
                mCurrentSize--;
                Object obj = entry.value;
                // The entry is marked unused rather than unlinked, leaving it for reuse by put or
                // removal at the next rehash.
                entry.inUse = false;
                entry.value = null;
                return obj;
            }
            entry = entry.next;
        }
        return null;
    }

    /**
     * Returns the value this mapping maps the given key to.
     * @param key The key whose associated value is to be returned.
     * @return The value for the given key or null if no mapping is found.
     */
    public Object get(int key)
    {
        int index = Math.abs(key) % mArray.length;
        HashEntry entry = mArray[index];
        while(entry != null)
        {
            if(entry.inUse && entry.key == key)
            {
                return entry.value;
            }
            entry = entry.next;
        }
        return null;
    }

    /**
     * @param key Key to search for in table
     * @return true if key is in table, false otherwise
     */
    public boolean containsKey(int key)
    {
        int index = Math.abs(key) % mArray.length;
        HashEntry entry = mArray[index];
        while(entry != null)
        {
            if(entry.inUse && entry.key == key)
            {
                return true;
            }
            entry = entry.next;
        }
        return false;
   }

   /**
    * Removes all mappings from this table.
    */
    public void clear()
    {
        mCurrentSize = 0;
        for(int i = 0; i < mArray.length; i++)
        {
            HashEntry entry = mArray[i];
            HashEntry next = null;

            while(entry != null)
            {
                next = entry.next;
                // Every entry, live or not, goes to the free list for reuse by later puts.
                recycleEntry(entry);
                entry = next;
            }

            mArray[i] = null;
        }
    }

    /**
     * Returns an int array containing the keys of this table.
     * The order of the keys is undefined, except that the
     * ordering is consistent (provided no changes to the table
     * are made).
     *
     * @return int[] an array consisting of the keys in this
     *         table. May be of zero length.
     */
    public int[] keys()
    {
        int[] keys = new int[mCurrentSize];
        int count = 0;
        // Scanning stops early once all live keys are found.
        for(int i = 0; (count < mCurrentSize) && (i < mArray.length); i++)
        {
            HashEntry entry = mArray[i];
            while(entry != null)
            {
                if(entry.inUse)
                {
                    keys[count++] = entry.key;
                }
                entry = entry.next;
            }
        }
        return keys;
    }

    /**
     * Returns an array containing the values of the mappings
     * stored in this table.
     *
     * @return Object[] the values stored in this table.
     *  May be of zero length.
     */
    public Object[] values()
    {
        return values(new Object[mCurrentSize]);
    }

    public Object[] values(Object[] array)
    {
      // A too-small array is replaced by a new one of the same component type. In a larger array,
      // slots past the live count are left untouched.
      if (array.length < mCurrentSize)
      {
        array = (Object[])Array.newInstance(array.getClass().getComponentType(), mCurrentSize);
      }

        int count = 0;
        for(int i = 0; (count < mCurrentSize) && (i < mArray.length); i++)
        {
            HashEntry entry = mArray[i];
            while(entry != null)
            {
                if(entry.inUse)
                {
                    array[count++] = entry.value;
                }
                entry = entry.next;
            }
        }
        return array;
    }

    /**
     * Returns the number of entries in this table.
     */
    public final int size()
    {
        return mCurrentSize;
    }

    /**
     * Tests if this table is empty.
     * @return boolean true if this table has no entries, false if it does.
     */
    public final boolean isEmpty()
    {
        return (mCurrentSize == 0);
    }

    @Override
    public final String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("mCurrentSize = ").append(mCurrentSize).append(".");

        if(mArray == null)
        {
            buffer.append(" mArray is null.");
        }
        else
        {
            for(int i = 0; i < mArray.length; i++)
            {
                HashEntry entry = mArray[i];
                if(entry != null)
                {
                    buffer.append("[").append(i).append("] ");
                }
                while(entry != null)
                {
                    buffer.append(entry).append(" ");
                    entry = entry.next;
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Obtain an HashEntry object. If object on free list,
     * remove it and return it. If the free list is empty,
     * create a new object.
     */
    private final HashEntry obtainEntry(int key, Object value)
    {
       HashEntry entry = null;

       // Entries come from the free list when possible, and every field is reset so nothing leaks
       // from earlier use.
       if(mFreeList == null)
       {
           entry = new HashEntry(key, value);
       }
       else
       {
            //else use one from list
            entry = mFreeList;
            mFreeList = mFreeList.next;
            entry.key = key;
            entry.value = value;
            entry.inUse = true;
            entry.next = null;
       }
       return entry;
    }

    /**
     * Return a HashEntry to free list for reuse. Free
     * list is single linked through next field.
     */
    private final void recycleEntry(HashEntry entry)
    {
        entry.value = null;
        entry.next = mFreeList;
        mFreeList = entry;
    }

    /**
     * Forms new array of hashentries
     * @param size Size of new array
     */
    private final HashEntry[] newTable(int size)
    {
        return new HashEntry[size];
    }

    /**
     * Given num, this will find next prime number
     * @param num Number to start search with
     * @return next prime greater than or equal to num.
     */
    private final static int nextPrime(int num)
    {
        //if even increment it to odd
        if((num % 2) == 0)
        {
            // From an odd start, only odd candidates are tried. For example, 22 becomes 23, which
            // is prime.
            num += 1;
        }
        while(isPrime(num) == false)
        {
            num += 2;
        }
        return num;
    }

    /**
     * Determine if num is prime
     * @param num Number to check
     * @return true if this number is prime, false otherwise
     */
    private final static boolean isPrime(int num)
    {
        if((num == 2) || (num == 3))
        {
            return true;
        }
        else if(num == 1 || (num % 2) == 0)
        {
            return false;
        }

        int i = 3;
        // Trial division by odd divisors up to the square root of num.
        while((i * i) <= num)
        {
            if((num % i) == 0)
            {
                return false;
            }
            i += 2;
        }
        return true;
    }

    //The number of elements in this table
    private int mCurrentSize = 0;

    private HashEntry[] mArray = null;
    private HashEntry mFreeList = null;

    //Initial array size
    private static final int DEFAULT_CAPACITY = 11;

    private final static boolean DEBUG = false;
}
