package com.cleanmaster.base.crash.util.system;

/**
 * Stand-in for the crash library's product flavours: CN for the Chinese market, OU for the rest.
 */
public enum ProductId {
    CN, OU
}
