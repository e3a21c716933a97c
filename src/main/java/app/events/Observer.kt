/*
 * A generic interface with no members; implementing it requires nothing.
 */
package app.events

interface Observer<T>
