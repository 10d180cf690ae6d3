/*
 * An empty final class with no fields, constructors or methods declared.
 */
package co.belrabex.hyperkyc;

public final class PlaceholderHolder2 {
}
