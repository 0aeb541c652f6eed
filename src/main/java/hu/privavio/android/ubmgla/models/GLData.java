/*
 * Base type for filterable items, each giving a filter key string and a display title.
 */
package hu.privavio.android.ubmgla.models;

public abstract class GLData {

    public abstract String getFilterString();
    public abstract String getFilterTitle();
    
}
