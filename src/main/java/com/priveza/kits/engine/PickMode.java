package com.priveza.kits.engine;

/**
 * How a LootNode rolls: ALL rolls every entry by its chance, PICK_N picks pickCount entries.
 */
public enum PickMode {
    ALL,
    PICK_N
}
