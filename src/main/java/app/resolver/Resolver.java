/*
 * Contract for turning a T into a V, with a Request available as context.
 */
package app.resolver;

import db.Request;

public interface Resolver<T, V> {

    V resolve(T value, Request<?> request);

}
