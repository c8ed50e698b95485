package com.ixveren.callscreenzvon.screens.reopen;

import com.ixveren.callscreenzvon.repository.PreferenceStore;

import j.a.a.a0;

/**
 * Instances go into the keyStorage lookup in ReopenActivity's constructor.
 */
public final class ReopenTypeToken extends a0<PreferenceStore> {
}
