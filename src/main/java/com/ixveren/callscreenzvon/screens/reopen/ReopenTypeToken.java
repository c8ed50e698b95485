/*
 * A type reference that lets the DI container look up KeyStorage.
 */
package com.ixveren.callscreenzvon.screens.reopen;

import com.ixveren.callscreenzvon.data.repository.KeyStorage;

import org.kodein.type.TypeReference;

public final class ReopenTypeToken extends TypeReference<KeyStorage> {
}
