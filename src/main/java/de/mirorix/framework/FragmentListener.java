package de.mirorix.framework;

/**
 * Marks the callback interface that an activity offers to the fragments it hosts; a fragment
 * casts its context to it when attached.
 */
public interface FragmentListener {
}
