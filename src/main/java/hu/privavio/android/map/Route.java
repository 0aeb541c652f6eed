package hu.privavio.android.map;

/**
 * The result of a Parser.
 */
public class Route {
}
