/*
 * Declares no methods, so a class can implement it without adding any code.
 */
package app.sdk.bridge;

public interface LoginListener {
}
