/*
 * Stand-in (stubs/) of the Cast framework's Session: the base type of a session with the stand-in
 * Cast device (CastSession is the only kind).
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
}
