/*
 * Accepts state only with the same version and a revision no older than the committed one; equal
 * revisions pass.
 */
package app.braveren;

public final class StateVersionPolicy {
    public static boolean canAccept(long incomingVersion, long committedVersion,
                                    long incomingRevision, long committedRevision) {
        return incomingVersion == committedVersion && incomingRevision >= committedRevision;
    }
}
