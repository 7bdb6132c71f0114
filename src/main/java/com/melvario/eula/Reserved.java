/*
 * Public final class with no fields or methods.
 */
package com.melvario.eula;

public final class Reserved {
}
