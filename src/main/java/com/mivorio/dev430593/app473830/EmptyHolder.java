/*
 * Final class with no members, declaring nothing and holding no state.
 */
package com.mivorio.dev430593.app473830;

public final class EmptyHolder {

}
