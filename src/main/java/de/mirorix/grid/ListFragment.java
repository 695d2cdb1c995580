package de.mirorix.grid;

/**
 * The navigation menu in list layout (see {@link EditableMenuFragment}).
 */
public class ListFragment extends EditableMenuFragment
{
}
