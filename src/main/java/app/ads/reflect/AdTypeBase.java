/*
 * Empty abstract base type declaring no fields or methods.
 */
package app.ads.reflect;

public abstract class AdTypeBase {
}
