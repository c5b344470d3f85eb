/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.rhino.facilities.replicatedstorage;

public interface ReplicatedStorage {
    Entry retrieve(Key key) throws ReplicatedStorageException;

    Entry create(Key key, byte[] value) throws ReplicatedStorageException;

    interface Key {
        byte[] getData();
    }

    interface Entry {
        byte[] getValue();

        void setValue(byte[] value) throws ReplicatedStorageException;

        void remove() throws ReplicatedStorageException;
    }
}
