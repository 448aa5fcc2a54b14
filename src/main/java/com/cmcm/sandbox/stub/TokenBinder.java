package com.cmcm.sandbox.stub;

import android.os.Binder;

/**
 * A binder that only serves as a unique token (a service's key in ActivityThread).
 */
public class TokenBinder extends Binder {
}
