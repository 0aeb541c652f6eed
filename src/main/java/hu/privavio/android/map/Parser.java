/*
 * Declares one operation that builds and returns a Route.
 */
package hu.privavio.android.map;

public interface Parser {

    public Route parse();
}
