package com.obnomex.p4p;

/**
 * A result the user picked from a search list; it is handed on with the picked article so the
 * article can be opened on its behalf.
 */
public interface SearchResult {
}
