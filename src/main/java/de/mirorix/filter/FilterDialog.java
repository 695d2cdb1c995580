package de.mirorix.filter;

/**
 * A full-screen filter dialog of a list. All filter dialogs are shown under this type's name as
 * fragment tag, so only one of them is open at a time.
 */
public interface FilterDialog
{
}
