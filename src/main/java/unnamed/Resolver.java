/*
 * Single-method interface that resolves an object from a ResolveScope.
 */
package unnamed;

public interface Resolver { Object resolve(ResolveScope scope); }
