/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.rhino.facilities.replicatedstorage;

public class ReplicatedStorageException extends Exception {
    public ReplicatedStorageException(String message) {
        super(message);
    }
}
